package com.zalnolin.touchpoint.bll;

import android.app.Activity;

/**
 * The activity start and stop notifications the application follows (TPApplication), from which
 * it tells when the app goes to the foreground or the background.
 */
public interface ActivityLifecycleCallbacks {

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);
}
