/*
 * Application base class. It sets AQuery's network and image-cache limits, has the subclass
 * install its BaseTargetInstance, and then runs the parent's startup. After that it registers the
 * telemetry analytics consumer and reads the portrait-lock flag from resources. It answers the
 * parent's hooks with a build type, extra telemetry data, the notifications list URL and
 * push-notification app data; the foreground, background and broadcast hooks do nothing. Each
 * concrete application must implement createTargetInstance.
 */
package com.zalnolin.touchpoint.bll;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.analytics.FMSTelemetryAnalyticsConsumer;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TP;

import org.json.JSONObject;

/**
 * Represents application's entry points. Base system for default/custom implementation
 */

public abstract class TPApplication extends FMSApplication implements com.zalnolin.touchpoint.bll.ActivityLifecycleCallbacks {

    /**
     * Set once in onCreate from a boolean resource; reads before that get false.
     */
    private boolean shouldLockRotationToPortrait;
    public boolean shouldLockRotationToPortrait() {
        return shouldLockRotationToPortrait;
    }
    private int lastApplicationState;

    @Override
    public void onCreate() {
        // Allows at most 3 concurrent AQuery network requests.
        AjaxCallback.setNetworkLimit(3);
        // Caps cached icons and bitmaps at 40 each. The per-image pixel limit is 400 * 400 =
        // 160,000 and the overall limit is 2,000,000 pixels.
        BitmapAjaxCallback.setIconCacheLimit(40);
        BitmapAjaxCallback.setCacheLimit(40);
        BitmapAjaxCallback.setPixelLimit(400 * 400);
        BitmapAjaxCallback.setMaxPixelLimit(2000000);
        // Runs before super.onCreate so the build's target instance is already installed when the
        // parent's startup runs.
        createTargetInstance();
        super.onCreate();
        FMSAnalyticsManager.getInstance().register(new FMSTelemetryAnalyticsConsumer());
        shouldLockRotationToPortrait = getResources().getBoolean(R.bool.tp_lock_rotation_to_portrait);
    }

    public abstract void createTargetInstance();

    @Override
    public String getBuildType() {
        return "release";
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops AQuery's in-memory bitmap cache to free memory.
        BitmapAjaxCallback.clearCache();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
    }

    @Override
    protected void applicationDidEnterForeground() {

    }

    @Override
    protected void applicationDidEnterBackground() {

    }

    @Override
    public void registerLocalBroadcastReceivers() {

    }

    @Override
    public JSONObject getAdditionalTelemetryInformation() {
        final JSONObject additionalInfo = new JSONObject();

        try {
            // Reads DEFAULT_LOCATION_ID from the preferences named by the TouchpointControl. A
            // missing or empty value is left out, and any exception is swallowed, so the result
            // can be an empty object.
            final String defaultLocationID = FMSPreferences.preferenceString(
                    DocumentFactory.getInstance().getTouchpointControl()
                            .getPreferencesName(),
                    "DEFAULT_LOCATION_ID");
            if (!TextUtils.isEmpty(defaultLocationID))
                additionalInfo.put("preferredLoc", defaultLocationID);
        } catch (Exception e) {
            // Ignore
        }

        return additionalInfo;
    }

    @Override
    public String getNotificationsListURL() {
        // The server URL with two path segments added, "notifications" and then "list".
        return Uri.parse(TP.getServerUrlString()).buildUpon()
                .appendPath("notifications").appendPath("list")
                .build().toString();
    }

    @Override
    public JSONObject getPushNotificationAppData() {
        final JSONObject additionalInfo = new JSONObject();

        try {
            final String deviceID = FMSDevice.getSubscriptionId();
            additionalInfo.put("mobl-device-identifier", deviceID);

            String accountIdentifier = TPAuthSession.getInstance().getUser().getIdentifier();
            // An account identifier that is null or empty falls back to the device id, so the
            // field is never empty when the device id is not.
            if (accountIdentifier == null || accountIdentifier.isEmpty())
                accountIdentifier = deviceID;
            // An exception part-way through is swallowed, so the object may hold only the device
            // identifier.
            additionalInfo.put("touchpoint-account-identifier", accountIdentifier);
        } catch (Exception e) {
            // Ignore
        }

        return additionalInfo;
    }

    public static TPApplication getInstance() {
        // Casts the shared FMSApplication, so this throws ClassCastException if the running
        // application is not a TPApplication.
        return (TPApplication) FMSApplication.getInstance();
    }
}
