/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): the
 * Application base of the app. It holds the process-wide instance, reads the app id, name and
 * flavour from resources, and tracks started activities to report entering the foreground and
 * the background.
 */
package com.zalnolin.fmslib;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Base Application. The instance is set in the constructor, so {@link #getInstance()} works from
 * the moment the system creates the application, before {@link #onCreate()}.
 */
public class FMSApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /** Log tag of the app and the library. */
    public static final String APP_LOG_TAG = "FMSApplication";

    private static FMSApplication instance;

    /** Activities between onStart and onStop. */
    private int startedActivitiesCount;

    public FMSApplication() {
        instance = this;
    }

    /**
     * The application instance of this process.
     */
    public static FMSApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        registerLocalBroadcastReceivers();
    }

    /**
     * The app identifier (R.string.fms_appid): library id, preferences name and folder name.
     */
    public String getAppId() {
        return getString(R.string.fms_appid);
    }

    /**
     * The display name of the app (the manifest's application label).
     */
    public String getAppName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /**
     * The build flavour (R.string.fms_flavor), e.g. "production" or "qa".
     */
    public String getApplicationFLAVOR() {
        return getString(R.string.fms_flavor);
    }

    /**
     * The build type: "debug" for a debuggable build, otherwise "release".
     */
    public String getBuildType() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? "debug" : "release";
    }

    /**
     * Called from onCreate so that subclasses can register their local broadcast receivers.
     */
    public void registerLocalBroadcastReceivers() {
    }

    /**
     * Extra key/values kept with every telemetry entry. None by default.
     */
    public JSONObject getAdditionalTelemetryInformation() {
        return new JSONObject();
    }

    /**
     * URL of the notifications list (see FMSNotifications). None by default.
     */
    public String getNotificationsListURL() {
        return null;
    }

    /**
     * App data sent with a push-notification registration. None by default.
     */
    public JSONObject getPushNotificationAppData() {
        return new JSONObject();
    }

    /**
     * Called when the first activity starts while none was started.
     */
    protected void applicationDidEnterForeground() {
    }

    /**
     * Called when the last started activity stops.
     */
    protected void applicationDidEnterBackground() {
    }

    // region Activity lifecycle
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivitiesCount++;
        if (startedActivitiesCount == 1) {
            applicationDidEnterForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivitiesCount > 0) {
            startedActivitiesCount--;
            if (startedActivitiesCount == 0) {
                applicationDidEnterBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
    // endregion
}
