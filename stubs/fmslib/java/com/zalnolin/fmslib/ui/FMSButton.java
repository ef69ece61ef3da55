/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): the library's button.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button used in the app's layouts.
 */
public class FMSButton extends Button {

    public FMSButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
