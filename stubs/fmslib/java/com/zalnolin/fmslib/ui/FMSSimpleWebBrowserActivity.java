/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): an
 * activity showing one web page.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.os.Bundle;

import com.zalnolin.fmslib.R;

/**
 * Shows the page of extra "url" (titled with extra "title", or with the page's own title), with a
 * close button. It slides down when closed.
 */
public class FMSSimpleWebBrowserActivity extends Activity {

    private FMSWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fms_web_page);
        webView = FMSSimpleWebBrowser.showPage(findViewById(android.R.id.content),
                getIntent().getStringExtra("url"), getIntent().getStringExtra("title"), this::finish);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fms_fragment_slide_down_exit);
    }
}
