/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): the
 * library's web view.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView used in the app's layouts; its users set its settings and clients.
 */
public class FMSWebView extends WebView {

    public FMSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
