/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): what an
 * FMSDelegatingWebViewClient tells its delegate.
 */
package com.zalnolin.fmslib;

import android.webkit.WebView;

/**
 * Every method has a default, so a delegate implements only the events it wants.
 */
public interface FMSWebViewClientDelegate {

    /**
     * A page finished loading.
     */
    default void onPageFinished(FMSDelegatingWebViewClient client, WebView view, String url) {
    }

    /**
     * Loading the page failed (errorCode: a WebViewClient ERROR_* value).
     */
    default void onReceivedError(FMSDelegatingWebViewClient client, WebView view, int errorCode,
                                 String description, String failingUrl) {
    }

    /**
     * True when the delegate handled the URL itself; false lets the web view load it.
     */
    default boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view, String url) {
        return false;
    }
}
