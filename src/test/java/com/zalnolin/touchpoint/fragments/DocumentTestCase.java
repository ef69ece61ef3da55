package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.touchpoint.TPAppTestCase;

import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Document screens opened from the library as reader@example.com does it, with what the document
 * tests share: the screen shown, the document toolbar's buttons, activities started, the clock.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DocumentTestCase extends TPAppTestCase {

    /** Signed in, on the library screen once its index has loaded. */
    protected void onLibrary() {
        signedIn();
        launch();
        waitFor("the library", () -> shows("Getting started"));
    }

    /** Opens a document from the library: expands its section (unless null), then taps its row. */
    protected <T extends TPDocumentFragment> T openFromLibrary(String section, String row, Class<T> screen) {
        onLibrary();
        if (section != null)
            tapRow(section);
        tapRow(row);
        return shownScreen(screen);
    }

    protected <T> T shownScreen(Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(navigation().getVisibleFragment()));
        return screen.cast(navigation().getVisibleFragment());
    }

    protected FMSNavigationController navigation() {
        return (FMSNavigationController) activity.getRootFragment();
    }

    /** The button of the navigation toolbar that shows this icon, or null. */
    protected FMSBarButtonItem toolbarButton(int icon) {
        Bitmap wanted = picture(ContextCompat.getDrawable(activity, icon));
        for (FMSBarButtonItem item : navigation().getToolbar().getItems())
            if (item.getDrawable() != null && picture(item.getDrawable()).sameAs(wanted))
                return item;
        return null;
    }

    /** The drawable drawn at 24 x 24 pixels: two icons are the same when their pictures are. */
    protected static Bitmap picture(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        Drawable copy = drawable.getConstantState().newDrawable().mutate();
        copy.setBounds(0, 0, 24, 24);
        copy.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Taps a toolbar button (a while after the last tap: the buttons ignore quick repeats). */
    protected void tapToolbar(int icon) {
        later(1000);
        FMSBarButtonItem button = toolbarButton(icon);
        assertNotNull("toolbar button " + activity.getResources().getResourceEntryName(icon), button);
        button.getView().performClick();
        later(0);
    }

    /** Lets the app's clock move on (delayed work comes due), then runs the main looper. */
    protected void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the app to start another activity (a share chooser, a browser...). */
    protected Intent startedActivity() {
        Intent[] intent = new Intent[1];
        waitFor("an activity started", () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The first shown view of this type under root. */
    protected static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root) && root.isShown())
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
