package com.zalnolin.touchpoint.bll.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolin.touchpoint.R;

/**
 * The tutorial of the PDF screen, shown over it the first time a PDF is opened. It explains how
 * to turn the pages and how to reach the page thumbnails, which stay shown while it is up.
 */
public class PdfTurtorial {

    /**
     * The PDF screen showing the tutorial.
     */
    public interface OnPdfTutorialCollback {
        /**
         * Shows the page thumbnails until hideThumbMenu is called.
         */
        void showThumbMenuWithoutTimer();

        void hideThumbMenu();
    }

    private final Context context;
    private final ViewGroup rootView;
    private final OnPdfTutorialCollback callback;
    private View tutorialView;

    /**
     * @param rootView the view group of the PDF screen the tutorial covers
     */
    public PdfTurtorial(Context context, View rootView, OnPdfTutorialCollback callback) {
        this.context = context;
        this.rootView = (ViewGroup) rootView;
        this.callback = callback;
    }

    /**
     * Shows the tutorial over the PDF screen until its close button is tapped.
     */
    public void showTutorialDialog() {
        if (tutorialView != null)
            return;

        tutorialView = LayoutInflater.from(context).inflate(R.layout.pdf_turtorial, rootView, false);

        // The thumbnails open with a two-finger double tap where the screen is multitouch and with
        // a double tap elsewhere, as on the PDF screen.
        boolean multitouch = context.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
        TextView thumbnailsText = (TextView) tutorialView.findViewById(R.id.pdf_turtorial_thumbnails);
        thumbnailsText.setText(multitouch ? R.string.pdf_turtorial_thumbnails_two_fingers : R.string.pdf_turtorial_thumbnails_double_tap);

        tutorialView.findViewById(R.id.pdf_turtorial_close).setOnClickListener(v -> hideTutorial());

        rootView.addView(tutorialView);
        callback.showThumbMenuWithoutTimer();
    }

    private void hideTutorial() {
        if (tutorialView == null)
            return;
        rootView.removeView(tutorialView);
        tutorialView = null;
        callback.hideThumbMenu();
    }
}
