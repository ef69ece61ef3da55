/*
 * Holds app-wide touchpoint settings (save method, base and document URIs, preferences name, last
 * launch time and mode) in one lazily created shared instance. touchpointControl() builds that
 * instance on first call and then runs the target's init hook. The private constructor sets the
 * save method to SavedCategory and leaves every other field null. The public copy constructor
 * makes a separate object that takes each field from another instance, so later setter calls on
 * the copy do not reach the shared one.
 */
package com.zalnolin.touchpoint;

import android.net.Uri;

import com.zalnolin.touchpoint.bll.BaseTargetInstance;

import java.util.Date;

public class TouchpointControl {
    private static TouchpointControl instance;
    public static TouchpointControl touchpointControl() {
        // The instance is assigned before initTouchpointControl() runs, so a call to
        // touchpointControl() from inside that hook gets this same object instead of building a
        // second one and running the hook again.
        if (instance == null) {
            instance = new TouchpointControl();
            BaseTargetInstance.getInstance().initTouchpointControl();
        }
        return instance;
    }

    /**
     * Copies field references, not the objects behind them, so the Date is shared with the source
     * and mutating it through either object affects both.
     */
    public TouchpointControl(TouchpointControl touchpointControl) {
        setBaseURL(touchpointControl.getBaseURL());
        setDocumentSaveMethod(touchpointControl.getDocumentSaveMethod());
        setBaseURL(touchpointControl.getBaseURL());
        setDocumentLocation(touchpointControl.getDocumentLocation());
        setPreferencesName(touchpointControl.getPreferencesName());
        setLastLaunch(touchpointControl.getLastLaunch());
        setTouchpointMode(touchpointControl.getTouchpointMode());
    }

    public enum DocumentSaveMethod { SavedCategory, Bookmarks }
    public enum TouchpointMode { unknown, standalone, moblComponent, mobl2Component, consumerEdition }
    private DocumentSaveMethod documentSaveMethod;
    private Uri baseURL;
    private Uri documentLocation;
    private String preferencesName;
    private Date lastLaunch;
    private TouchpointMode touchpointMode;

    private TouchpointControl() {
        documentSaveMethod = DocumentSaveMethod.SavedCategory;
    }

    public DocumentSaveMethod getDocumentSaveMethod() {
        return documentSaveMethod;
    }

    public void setDocumentSaveMethod(DocumentSaveMethod documentSaveMethod) {
        this.documentSaveMethod = documentSaveMethod;
    }

    public Uri getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(Uri baseURL) {
        this.baseURL = baseURL;
    }

    public Uri getDocumentLocation() {
        return documentLocation;
    }

    public void setDocumentLocation(Uri documentLocation) {
        this.documentLocation = documentLocation;
    }

    public String getPreferencesName() {
        return preferencesName;
    }

    public void setPreferencesName(String preferencesName) {
        this.preferencesName = preferencesName;
    }

    public Date getLastLaunch() {
        return lastLaunch;
    }

    public void setLastLaunch(Date lastLaunch) {
        this.lastLaunch = lastLaunch;
    }

    public TouchpointMode getTouchpointMode() {
        return touchpointMode;
    }

    public void setTouchpointMode(TouchpointMode touchpointMode) {
        this.touchpointMode = touchpointMode;
    }
}
