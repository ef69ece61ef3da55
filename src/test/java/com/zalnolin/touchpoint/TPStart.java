/*
 * Starts the server replacement, launches the main activity with a launcher intent or a VIEW
 * intent on the given link, and lets it run against the server for a set number of real seconds.
 * It then draws the screen into a bitmap, saves it as a PNG beside the server log, prints the
 * shown texts of the screen and of each dialog still showing, and stops the server.
 */
package com.zalnolin.touchpoint;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolin.touchpoint.activity.TPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's host: starts the server replacement, launches TPMainActivity as a phone's launcher
 * would (or with a deep link: -Dstart.url=...), lets the main looper run for -Dstart.seconds
 * (default 6), then writes a PNG of the screen (target/start.png) and prints its visible texts and dialogs'.
 * Run: mvn -q test -Dtest=TPStart [-Dstart.url=URL]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TPStart {

    @Test
    public void start() throws Exception {
        // This returns only once the server accepts connections on its port, so the app's first
        // requests at launch find it running.
        LibraryServerProcess.restart();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String url = System.getProperty("start.url", "");
        if (!url.isEmpty())
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ActivityController<TPMainActivity> controller = Robolectric.buildActivity(TPMainActivity.class, intent).setup();
        // The property is read as whole seconds, e.g. "6" puts the end 6000 ms ahead; a non-number
        // throws NumberFormatException.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.seconds", "6"));
        while (System.currentTimeMillis() < end) {
            // Each pass runs the main looper's due work, and the real sleep gives the app's
            // background threads time to talk to the server.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View screen = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which must be above zero or
        // createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(new File(System.getProperty("server.classes")).getParentFile(), "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        printTexts(screen);
        // The shown dialogs include dismissed ones, so isShowing keeps only those on screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        LibraryServerProcess.stop();
    }

    /**
     * A view that is not shown hides its whole subtree, so the walk stops there; empty texts are
     * skipped.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
