package com.zalnolin.touchpoint;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.TPDocumentFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the app as a phone would, against a fresh server replacement: each test starts with the
 * server's data only and with no state of the app's kept from an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TPAppTestCase {
    protected ActivityController<TPMainActivity> controller;
    protected TPMainActivity activity;

    /** Where this test's server began writing in the console log (the log runs on over tests). */
    private long serverLogStart;

    @Before
    public void freshServerAndApp() throws Exception {
        forgetAppSingletons();
        serverLogStart = serverLog().length();
        LibraryServerProcess.restart();
    }

    @After
    public void stopServer() throws Exception {
        LibraryServerProcess.stop();
    }

    /** The server's terms (version 1) were accepted on an earlier run. */
    protected void termsAccepted() {
        FMSPreferences.setPreferenceString("sample-library", "versionOfLastTermsOfService", "1");
    }

    /** A user signed in on an earlier run, who accepted the server's terms (version 1). */
    protected void signedInAs(String identifier, String email) {
        FMSPreferences.setPreferenceString("fms_preferences", "Email", email);
        FMSPreferences.setPreferenceString("fms_preferences", "Id", identifier);
        FMSPreferences.setPreferenceString("fms_preferences", "Method", "password");
        termsAccepted();
    }

    /** reader@example.com, who holds the app's library. */
    protected void signedIn() {
        signedInAs("user-1", "reader@example.com");
    }

    /** Signed in, and asked about a favourite store on an earlier run (the library asks no more). */
    protected void signedInAndAsked() {
        signedIn();
        FMSPreferences.setPreferenceBoolean("sample-library", "favoriteLocationPrompt", true);
    }

    /** Signed in and asked, on the library screen once its index has loaded. */
    protected void onLibrary() {
        signedInAndAsked();
        launch();
        waitFor("the library", () -> shows("Welcome"));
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

    /** Ends the app and starts it again, as a new process does. */
    protected void restartApp() throws Exception {
        controller.pause().stop().destroy();
        forgetAppSingletons();
        launch();
    }

    /** A link tapped while the app runs: the system hands it to the single-top activity. */
    protected void open(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** The navigation controller at the activity's root (the library and the screens pushed on it). */
    protected FMSNavigationController navigation() {
        return (FMSNavigationController) activity.getRootFragment();
    }

    /** The screen the root navigation controller shows. */
    protected FMSFragment visible() {
        return navigation().getVisibleFragment();
    }

    /** The screen on top: the newest presented one, or the navigation controller's visible one. */
    protected Fragment screen() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        Fragment top = fragments.get(fragments.size() - 1);
        return top instanceof FMSNavigationController ? ((FMSNavigationController) top).getVisibleFragment() : top;
    }

    /** Opens the document of the library row and goes back to the library. */
    protected void openAndLeave(String row) {
        tap(row);
        waitFor("the document", () -> visible() instanceof TPDocumentFragment);
        activity.onBackPressed();
        later(1000);
    }

    /**
     * What the main looper's clock moves on by at each step of waitFor and runFor, as the real
     * time they sleep does: delayed posts (an alert shown 200 ms later) come due and quick-repeat
     * guards (a button that ignores a second tap within half a second) see time pass.
     */
    private static final Duration STEP = Duration.ofMillis(20);

    /** Lets the main looper and the app's threads run until the condition holds (at most 20 s). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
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
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            sleep(20);
        }
    }

    /** Lets the app's clock move on (delayed work comes due), then runs the main looper. */
    protected void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The dialogs that show, newest first. */
    private static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                shown.add(0, dialog);
        return shown;
    }

    /** The shown view whose text is exactly this, in the dialogs that show (newest first), else on the activity's screen. */
    protected TextView shownText(String text) {
        TextView found = null;
        for (Dialog dialog : shownDialogs())
            if (found == null)
                found = find(dialog.getWindow().getDecorView(), text);
        if (found == null && activity != null)
            found = find(activity.getWindow().getDecorView(), text);
        return found;
    }

    protected boolean shows(String text) {
        return shownText(text) != null;
    }

    /** Waits for the text to show, then taps it (the one that takes taps, when a title shows the same text). */
    protected void tap(String text) {
        waitFor("\"" + text + "\"", () -> shows(text));
        TextView target = null;
        for (Dialog dialog : shownDialogs())
            if (target == null)
                target = find(dialog.getWindow().getDecorView(), text, true);
        if (target == null)
            target = find(activity.getWindow().getDecorView(), text, true);
        // As a touch does: a text that takes no taps passes it to the view around it that does,
        // or to the list whose row it is in.
        View view = target != null ? target : shownText(text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            view = parent;
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shown image button of the activity's screen that shows this drawable resource. */
    protected void tapImage(int drawable) {
        // The drawable cache keeps one state per theme: the app may have loaded it with or without one.
        List<Drawable.ConstantState> states = List.of(activity.getDrawable(drawable).getConstantState(),
                activity.getResources().getDrawable(drawable, null).getConstantState());
        waitFor("image " + drawable, () -> findImage(activity.getWindow().getDecorView(), drawable, states) != null);
        findImage(activity.getWindow().getDecorView(), drawable, states).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the field: in the newest dialog that shows and holds it, else on the activity's screen. */
    protected void type(int field, String text) {
        View view = null;
        for (Dialog dialog : shownDialogs())
            if (view == null)
                view = dialog.findViewById(field);
        ((TextView) (view != null ? view : activity.findViewById(field))).setText(text);
    }

    /** Taps the item of the newest popup menu (a window of its own) whose title is this. */
    protected void tapMenuItem(String title) {
        waitFor("menu item \"" + title + "\"", () -> {
            List<View> roots = windows();
            for (int r = roots.size() - 1; r >= 0; r--) {
                ListView list = find(roots.get(r), ListView.class);
                for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                        list.performItemClick(null, i, list.getAdapter().getItemId(i));
                        return true;
                    }
                }
            }
            return false;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The root views of the windows on the screen (the activity's, dialogs', popup menus'), oldest first. */
    @SuppressWarnings("unchecked")
    protected static List<View> windows() {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            return (List<View>) views.get(global);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** What this test's server printed on its console so far: requests answered, e-mails sent. */
    protected String serverSaid() {
        try (RandomAccessFile log = new RandomAccessFile(serverLog(), "r")) {
            log.seek(serverLogStart);
            byte[] text = new byte[(int) (log.length() - serverLogStart)];
            log.readFully(text);
            return new String(text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static File serverLog() {
        return new File(new File(System.getProperty("server.classes")).getParentFile(), "server.log");
    }

    /** Posts the JSON body to a call of the server for the sample library, as the app does; the server's reply. */
    protected static String post(String call, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://localhost:8642/mobldocs/sample-library/2/en/phone/1/" + call).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A call another device of reader@example.com makes to the server (request: the call's JSON); the reply. */
    protected static String otherDevice(String call, String request) {
        return post(call, "{\"environment\": {\"identifier\": \"user-1\", \"deviceid\": \"other\"}, \"request\": "
                + request + "}");
    }

    /** Whether the server holds the document as completed by reader@example.com. */
    protected static boolean completedOnServer(String documentId) {
        return otherDevice("document-completions", "{}").contains("\"" + documentId + "\"");
    }

    protected static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    protected static ShadowLocationManager locationService() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** The phone's location service has a fix near Riverside Mall, and the app may use it. */
    protected static void phoneNearRiverside() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
        locationService().setLocationEnabled(true);
        locationService().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationService().simulateLocation(nearRiverside());
    }

    protected static Location nearRiverside() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.78);
        here.setLongitude(-73.97);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    protected String string(int resource, Object... args) {
        return activity.getString(resource, args);
    }

    private static TextView find(View view, String text) {
        return find(view, text, false);
    }

    private static TextView find(View view, String text, boolean tappable) {
        return find(view, TextView.class, found -> text.contentEquals(found.getText())
                && (!tappable || found.hasOnClickListeners()));
    }

    private static ImageView findImage(View view, int drawable, List<Drawable.ConstantState> states) {
        return find(view, ImageView.class, found -> found.hasOnClickListeners() && found.getDrawable() != null
                && (states.contains(found.getDrawable().getConstantState())
                || shadowOf(found.getDrawable()).getCreatedFromResId() == drawable));
    }

    /** The first shown view of this type under root. */
    protected static <V extends View> V find(View root, Class<V> type) {
        return find(root, type, found -> true);
    }

    private static <V extends View> V find(View root, Class<V> type, Predicate<V> matches) {
        if (!root.isShown())
            return null;
        if (type.isInstance(root) && matches.test(type.cast(root)))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type, matches);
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
    protected static void forgetAppSingletons() throws Exception {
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
                // FileProvider keeps the folders of the first test's app data; each test has its own
                {"androidx.core.content.FileProvider", "sCache"},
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
