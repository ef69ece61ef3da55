package com.zalnolin.touchpoint;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.activity.TPMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a phone would, against a fresh server replacement: each test starts with the
 * server's data only and with no state of the app's kept from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TPAppTestCase {
    protected ActivityController<TPMainActivity> controller;
    protected TPMainActivity activity;

    @Before
    public void freshServerAndApp() throws Exception {
        forgetAppSingletons();
        LibraryServerProcess.restart();
    }

    @After
    public void stopServer() throws Exception {
        LibraryServerProcess.stop();
    }

    /** A user signed in on an earlier run, who accepted the server's terms (version 1). */
    protected void signedInAs(String identifier, String email) {
        FMSPreferences.setPreferenceString("fms_preferences", "Email", email);
        FMSPreferences.setPreferenceString("fms_preferences", "Id", identifier);
        FMSPreferences.setPreferenceString("fms_preferences", "Method", "password");
        FMSPreferences.setPreferenceString("sample-library", "versionOfLastTermsOfService", "1");
    }

    /** reader@example.com, who holds the app's library. */
    protected void signedIn() {
        signedInAs("user-1", "reader@example.com");
    }

    protected TPMainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected TPMainActivity launch(String deepLink) {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)));
    }

    protected TPMainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(TPMainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Lets the main looper and the app's threads run until the condition holds (at most 20 s). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            sleep(20);
        }
    }

    /** Lets the main looper and the app's threads run for a while. */
    protected void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** The shown view whose text is exactly this, in the newest dialog that shows, else on the activity's screen. */
    protected TextView shownText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView found = null;
        if (dialog != null && dialog.isShowing())
            found = find(dialog.getWindow().getDecorView(), text);
        if (found == null && activity != null)
            found = find(activity.getWindow().getDecorView(), text);
        return found;
    }

    protected boolean shows(String text) {
        return shownText(text) != null;
    }

    /** Waits for the text to show, then taps it. */
    protected void tap(String text) {
        waitFor("\"" + text + "\"", () -> shows(text));
        shownText(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String string(int resource, Object... args) {
        return activity.getString(resource, args);
    }

    private static TextView find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The app keeps its session, library and caches in statics, which live on from one test to
     * the next in Robolectric's sandbox; a phone starts a new process instead.
     */
    private static void forgetAppSingletons() throws Exception {
        String[][] fields = {
                {"com.zalnolin.touchpoint.authsession.TPAuthSession", "instance"},
                {"com.zalnolin.touchpoint.TouchpointControl", "instance"},
                {"com.zalnolin.touchpoint.model.DocumentFactory", "instance"},
                {"com.zalnolin.touchpoint.model.TPIndexNode", "nodes"},
                {"com.zalnolin.touchpoint.model.TPLibraryManager", "instance"},
                {"com.zalnolin.touchpoint.model.TPDocumentCompletionTracker", "instance"},
                {"com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult", "allStoreSearchResults"},
                {"com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation", "allStoreInformation"},
                {"com.zalnolin.jreader.controls.EditToolBarManager", "instance"},
                {"com.zalnolin.jreader.editingTools.controls.CommandManagersHistory", "instance"},
        };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Collection)
                ((Collection<?>) value).clear();
            else if (value instanceof Map)
                ((Map<?, ?>) value).clear();
            else
                field.set(null, null);
        }
    }
}
