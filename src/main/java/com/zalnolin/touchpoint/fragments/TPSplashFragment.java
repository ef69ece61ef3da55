/*
 * Shows the splash layout and decides on start whether the terms of service must be shown before
 * the main activity takes over. Online, it fetches the current terms version and compares it with
 * the one stored for this app. On any difference it fetches the terms, stores the new version and
 * presents TPTermsOfServiceFragment; otherwise it calls splashScreenDidFinish. Every path keeps
 * the splash up for at least one second from onStart. The dismiss override also calls
 * splashScreenDidFinish once the splash is dismissed.
 */
package com.zalnolin.touchpoint.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.TPApplication;
import com.zalnolin.touchpoint.net.TPProtocol;

public class TPSplashFragment extends TPFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.touchpoint_splash_screen, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Taken before any network call, so the one-second minimum includes the time spent
        // fetching.
        long startTime = System.currentTimeMillis();

        final TPMainActivity activity = (TPMainActivity) getActivity();
        if (FMSUtils.isOnline()) {
            // sleepUntil1sFrom blocks whichever thread runs these callbacks, and all UI work is
            // then posted with runOnUiThread.
            TPProtocol.fetchTermsOfServiceVersion(newVersion -> {
                if (newVersion != null) {
                    String appId = TPApplication.getInstance().getAppId();
                    String oldVersion = FMSPreferences.preferenceString(appId, "versionOfLastTermsOfService");
                    // Any difference from the stored string shows the terms, not only a newer
                    // value.
                    if (!oldVersion.equals(newVersion)) {
                        // Show the Terms of Service
                        TPProtocol.fetchTermsOfService(newVersion, () -> {
                            // The version is stored as soon as the terms are fetched, before the
                            // fragment is presented.
                            FMSPreferences.setPreferenceString(appId, "versionOfLastTermsOfService", newVersion);
                            sleepUntil1sFrom(startTime);
                            if( activity!=null )
                                activity.runOnUiThread(this::showTermsOfServiceFragment);
                        });
                    } else {
                        // Terms of service has not changed
                        sleepUntil1sFrom(startTime);
                        if( activity!=null )
                            activity.runOnUiThread(activity::splashScreenDidFinish);
                    }
                } else {
                    // No terms of service version was fetched
                    sleepUntil1sFrom(startTime);
                    if( activity!=null )
                        activity.runOnUiThread(activity::splashScreenDidFinish);
                }
            });
        }
        else {
            // Offline, the terms check is skipped entirely and only the minimum display time is
            // kept: this is the main thread, so the hand-on is posted a second later.
            if( activity!=null )
                new Handler(Looper.getMainLooper()).postDelayed(activity::splashScreenDidFinish, 1000);
        }
    }

    /**
     * Sleeps for whatever remains of one second: for example, 300 ms elapsed gives a 700 ms sleep,
     * and 1200 ms elapsed gives no sleep. An interrupt cuts the wait short.
     */
    private void sleepUntil1sFrom(long startTime) {
        long endTime = System.currentTimeMillis();
        long waitMillis = 1000 - (endTime - startTime);
        if (waitMillis>0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException ignored) {}
        }
    }

    private void showTermsOfServiceFragment() {
        present(new TPTermsOfServiceFragment(), true, null);
    }

    @Override
    protected void dismiss(boolean animated, final Runnable onFinishRunnable) {
        // splashScreenDidFinish is posted first, then the caller's own Runnable runs, if one was
        // given.
        super.dismiss(animated, () -> {
            final TPMainActivity activity = (TPMainActivity) getActivity();
            if( activity!=null )
                activity.runOnUiThread(activity::splashScreenDidFinish);
            if (onFinishRunnable != null)
                onFinishRunnable.run();
        });
    }

}
