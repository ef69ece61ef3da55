/*
 * Holds one process-wide, replaceable set of build-specific behaviours that other code reads
 * through getInstance. Unless setTargetInstance installs a subclass first, getInstance falls back
 * to an anonymous subclass that keeps every default shown here. Callers use it for feature flags,
 * for factories that build the PDF tutorial, banner and document-section controllers, and to
 * configure the shared TouchpointControl with its document folder, server URL, save method and
 * mode. A custom build overrides only the methods whose answers differ.
 */
package com.zalnolin.touchpoint.bll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.documentlist.AdvancedDocumentSectionController;
import com.zalnolin.touchpoint.bll.documentlist.BaseBannerController;
import com.zalnolin.touchpoint.bll.documentlist.BaseDocumentSectionController;
import com.zalnolin.touchpoint.bll.pdf.PdfTurtorial;
import com.zalnolin.touchpoint.model.TP;

import java.io.File;

/**
 * Class representing different functionality for custom builds
 */
public abstract class BaseTargetInstance {
    /**
     * Shared by every caller; getInstance and setTargetInstance are both synchronized on the
     * class, so reads and writes of this field do not race.
     */
    protected static BaseTargetInstance targetInstance;

    public void initTouchpointControl() {
        final File targetPath = new File(FMSFile.pathForDocuments());
        final File documentLocation = new File(targetPath, FMSApplication.getInstance().getAppId());
        // Gives each app id its own folder under the documents path; the result of mkdirs is
        // ignored, so a folder that already exists is simply reused.
        documentLocation.mkdirs();

        TouchpointControl touchpointControl = TouchpointControl.touchpointControl();
        touchpointControl.setDocumentLocation(Uri.fromFile(documentLocation));
        touchpointControl.setBaseURL(Uri.parse(TP.getServerUrlString()));
        touchpointControl.setDocumentSaveMethod(TP.getDocumentSaveMethod());
        // Every call resets the mode to unknown, whatever mode was set before.
        touchpointControl.setTouchpointMode(TouchpointControl.TouchpointMode.unknown);
    }

    public void startDocumentsActivity(Context context, Bundle callingBundle) {
        // The context must be an Activity, because it is cast and finished right after the launch.
        Intent startDocumentsIntent = new Intent(context, TPMainActivity.class);
        startDocumentsIntent.putExtras(callingBundle);
        // SINGLE_TOP reuses a TPMainActivity already on top of the task instead of stacking a
        // second one.
        startDocumentsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(startDocumentsIntent);
        ((Activity) context).finish();
    }

    public boolean isNeedToShowLibraryButton() {
        return false;
    }

    public boolean isNeedToShowPDFThumbnailsButton() {
        return true;
    }

    public boolean isNeedToShowRatingButton() {
        return true;
    }

    public PdfTurtorial createPdfTurtorial(Context context, View rootView, PdfTurtorial.OnPdfTutorialCollback callback) {
        return new PdfTurtorial(context, rootView, callback);
    }

    public BaseBannerController createBannerController(Context context) {
        return new BaseBannerController(context);
    }

    public BaseDocumentSectionController createBaseDocumentSectionController(Context context, LinearLayout container) {
        // The declared type is the base controller, but the default build always hands back the
        // advanced one.
        return new AdvancedDocumentSectionController(context, container);
    }

    public synchronized static BaseTargetInstance getInstance() {
        // The fallback is created lazily and at most once. A later setTargetInstance replaces it
        // for new callers, but references already obtained keep the old object.
        if (targetInstance == null) {
            targetInstance = new BaseTargetInstance() {};
        }
        return targetInstance;
    }

    public static synchronized void setTargetInstance(BaseTargetInstance instance) {
        targetInstance = instance;
    }

    public String getBuildType() {
        // The Application class has its own getBuildType, which is separate from this one.
        return "release";
    }

    public boolean isAnotationUsed() {
        return true;
    }

    public boolean isAllowCreateAccount() {
        return true;
    }

    public boolean isSupportSubscription() {
        return true;
    }

    public boolean isAllowPDFEditing() {
        return false;
    }
}
