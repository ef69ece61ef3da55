package com.zalnolin.touchpoint.fragments;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.touchpoint.model.TPAsset;

/**
 * Runs when the download of a media asset ends (successfully or not) and refreshes the
 * download button of the screen that started it, on the main thread.
 */
public class DownloadDocumentRunnable implements Runnable {

    private final TPAVDocumentFragment fragment;
    private final FragmentActivity activity;
    private final TPAsset asset;
    private final FMSBarButtonItem button;

    public DownloadDocumentRunnable(TPAVDocumentFragment fragment, FragmentActivity activity,
                                    TPAsset asset, FMSBarButtonItem button) {
        this.fragment = fragment;
        this.activity = activity;
        this.asset = asset;
        this.button = button;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> fragment.setDownloadStateButtons(asset, button));
    }
}
