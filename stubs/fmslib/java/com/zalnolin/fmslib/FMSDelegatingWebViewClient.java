/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): a
 * WebViewClient that hands its events to a delegate.
 */
package com.zalnolin.fmslib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes page-finished, load-error and URL-loading events to its FMSWebViewClientDelegate, with
 * itself as the first argument. (WebViewClient's newer error and URL callbacks end in these.)
 */
public class FMSDelegatingWebViewClient extends WebViewClient {

    private final FMSWebViewClientDelegate delegate;

    public FMSDelegatingWebViewClient(FMSWebViewClientDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        delegate.onPageFinished(this, view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        delegate.onReceivedError(this, view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return delegate.shouldOverrideUrlLoading(this, view, url);
    }
}
