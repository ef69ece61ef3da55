package com.zalnolin.touchpoint.bll.documentlist;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.widget.ImageView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.TPStaticFeature;

/**
 * The top banner of the library: the static feature "banner-l" in landscape, "banner-p" otherwise.
 * The banner file is downloaded when missing; when the context is an activity whose layout has
 * the banner view (R.id.documentsmanager_banner), the image is shown there.
 */
public class BaseBannerController {

    public static final String kBannerPortrait = "banner-p";
    public static final String kBannerLandscape = "banner-l";

    /**
     * May be null; the application's configuration is used then, and no view is updated.
     */
    protected final Context mContext;

    public BaseBannerController(Context context) {
        mContext = context;
    }

    /**
     * Brings the top banner up to date with the current library and orientation. The view is
     * updated through the handler once the banner file is available.
     */
    public void updateFeatureTopBannerView(Handler handler) {
        DocumentFactory factory = DocumentFactory.getInstance();
        TPLibrary library = factory != null ? factory.library() : null;
        if (library == null) {
            return;
        }

        TPStaticFeature banner = library.staticFeatureWithName(bannerFeatureName());
        if (banner == null || banner.asset() == null) {
            return;
        }

        // onDone also runs at once when the file is already there.
        TPAsset asset = banner.asset();
        asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null,
                () -> handler.post(() -> showBanner(asset)), null);
    }

    /**
     * The name of the banner feature for the current orientation.
     */
    protected String bannerFeatureName() {
        Context context = mContext != null ? mContext : FMSApplication.getInstance();
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? kBannerLandscape : kBannerPortrait;
    }

    /**
     * Shows the downloaded banner in the activity's banner view, when there is one.
     */
    protected void showBanner(TPAsset asset) {
        if (!(mContext instanceof Activity) || !TPAsset.isDownloaded(asset)) {
            return;
        }
        ImageView bannerView = ((Activity) mContext).findViewById(R.id.documentsmanager_banner);
        if (bannerView != null) {
            bannerView.setImageURI(asset.localURL());
        }
    }
}
