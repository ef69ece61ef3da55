/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): the
 * screen that asks the user for feedback.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.os.Bundle;

import com.zalnolin.fmslib.R;

/**
 * Shows the feedback page of extra "uri" under a "Feedback" bar with a close button.
 */
public class FMSPromptForFeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fms_web_page);
        FMSSimpleWebBrowser.showPage(findViewById(android.R.id.content),
                getIntent().getStringExtra("uri"), getString(R.string.fms_feedback_title), this::finish);
    }
}
