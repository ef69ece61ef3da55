/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): a
 * presented screen showing one web page.
 */
package com.zalnolin.fmslib.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalnolin.fmslib.R;

/**
 * Shows the page of argument "url" under a navigation bar titled with argument "title" (the page's
 * own title when there is none), with a close button. Back goes back in the page's history first.
 */
public class FMSSimpleWebBrowser extends FMSFragment {

    private FMSWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fms_web_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        String url = args != null ? args.getString("url") : null;
        String title = args != null ? args.getString("title") : null;
        webView = showPage(view, url, title, () -> dismiss(true, null));
    }

    @Override
    protected boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Fills a fms_web_page layout: the bar's title and close button, and the web view loading url
     * (links open in it; the spinner shows while a page loads). Returns the web view.
     */
    static FMSWebView showPage(View root, String url, String title, Runnable onClose) {
        FMSNavigationBar navigationBar = root.findViewById(R.id.navigationBar);
        FMSWebView webView = root.findViewById(R.id.fmsWebView);
        View progress = root.findViewById(R.id.fmsWebProgress);

        navigationBar.setTitle(title);
        navigationBar.setCloseButton(onClose);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                super.onPageStarted(view, pageUrl, favicon);
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                progress.setVisibility(View.GONE);
                if (title == null) {
                    navigationBar.setTitle(view.getTitle());
                }
            }
        });
        if (url != null) {
            webView.loadUrl(url);
        } else {
            progress.setVisibility(View.GONE);
        }
        return webView;
    }
}
