/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): the library's text field.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText used in the app's layouts.
 */
public class FMSEditText extends EditText {

    public FMSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
