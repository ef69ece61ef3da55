/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had):
 * connectivity, stream, size, colour and image helpers.
 */
package com.zalnolin.fmslib;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

/**
 * Static helpers.
 */
public final class FMSUtils {

    private FMSUtils() {
    }

    /**
     * True when the device has a connected network. Callable from any thread.
     */
    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) FMSApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it. A read failure gives the text read
     * so far (usually "").
     */
    public static String stringFromInputStream(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = inputStream) {
            FMSFile.copy(in, out);
        } catch (IOException e) {
            Log.w(FMSApplication.APP_LOG_TAG, "Could not read stream: " + e.getMessage());
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A size for people, e.g. "500 MB" or "1.5 GB": with si, units of 1000 (kB, MB, GB...);
     * otherwise units of 1024 (KB, MB, GB...).
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (Math.abs(bytes) < unit) {
            return bytes + " B";
        }
        String prefixes = si ? "kMGTPE" : "KMGTPE";
        int exponent = (int) (Math.log(Math.abs(bytes)) / Math.log(unit));
        double value = bytes / Math.pow(unit, exponent);
        return new DecimalFormat("0.#").format(value) + " " + prefixes.charAt(exponent - 1) + "B";
    }

    /**
     * Sets the drawable on the image view, tinted with the library's standard tint colour
     * (R.color.fmsTintColor).
     */
    public static void setImageWithStandardTint(ImageView imageView, int drawableRes) {
        imageView.setImageResource(drawableRes);
        imageView.setColorFilter(imageView.getContext().getResources().getColor(R.color.fmsTintColor));
    }

    /**
     * The colour of a web colour string such as "#rrggbb" (also "#aarrggbb" and colour names
     * that android.graphics.Color knows).
     */
    public static int webColor(String color) {
        return Color.parseColor(color.trim());
    }
}
