package com.zalnolin.touchpoint.fragments;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Told when the connection-error window of a media download is closed
 * (DialogHelper.showErrorWindow). Like the video screen's own connection error, it then finishes
 * the document screen, when the sender it was made for is that screen.
 */
public class ConnectionErrorHandler extends Handler {

    private final Object sender;

    /**
     * @param sender the document screen, or the object that reported the error for it
     */
    public ConnectionErrorHandler(Object sender) {
        super(Looper.getMainLooper());
        this.sender = sender;
    }

    @Override
    public void handleMessage(Message msg) {
        if (sender instanceof TPDocumentFragment) {
            ((TPDocumentFragment) sender).finish();
        }
    }
}
