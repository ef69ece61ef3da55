/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): the library's text view.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView used in the app's layouts and in code.
 */
public class FMSTextView extends TextView {

    public FMSTextView(Context context) {
        super(context);
    }

    public FMSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
