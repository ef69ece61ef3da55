/*
 * Walks the start-up path from splash to sign-in, online and offline. It also checks that accepted
 * terms are not asked for again on a second launch.
 */
package com.zalnolin.touchpoint.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.fragments.TPAuthenticationFragment;
import com.zalnolin.touchpoint.fragments.TPSplashFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartUpTest extends TPAppTestCase {

    @Test
    public void firstLaunchShowsTheServersTermsOnceThenSignIn() {
        long start = System.currentTimeMillis();
        launch();
        assertTrue(activity.getRootFragment() instanceof TPSplashFragment);
        waitFor("the terms", () -> shows(string(R.string.tp_tos_accept)));
        // The terms appear no sooner than 1000 ms after launch, the time the splash stays.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        tap(string(R.string.tp_tos_accept));
        waitFor("the sign-in screen", () -> activity.getRootFragment() instanceof TPAuthenticationFragment);

        // The second launch goes straight to sign-in because the terms were accepted above.
        launch();
        waitFor("the sign-in screen", () -> activity.getRootFragment() instanceof TPAuthenticationFragment);
        assertTrue(!shows(string(R.string.tp_tos_accept)));
    }

    @Test
    public void offlineTheSplashShowsForASecondThenSignIn() {
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        launch();
        assertTrue(activity.getRootFragment() instanceof TPSplashFragment);
        // After 1000 ms offline, the splash gives way to the sign-in screen.
        later(1000);
        assertTrue(activity.getRootFragment() instanceof TPAuthenticationFragment);
    }
}
