package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.touchpoint.TPAppTestCase;

import org.robolectric.annotation.GraphicsMode;

/**
 * Document screens opened from the library as reader@example.com does it, with what the document
 * tests share: the screen shown, the document toolbar's buttons, activities started.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DocumentTestCase extends TPAppTestCase {

    /** Opens a document from the library: expands its section (unless null), then taps its row. */
    protected <T extends TPDocumentFragment> T openFromLibrary(String section, String row, Class<T> screen) {
        onLibrary();
        if (section != null)
            tap(section);
        tap(row);
        return shownScreen(screen);
    }

    protected <T> T shownScreen(Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> screen.isInstance(visible()));
        return screen.cast(visible());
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

    /** Waits for the app to start another activity (a share chooser, a browser...). */
    protected Intent startedActivity() {
        Intent[] intent = new Intent[1];
        waitFor("an activity started", () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }
}
