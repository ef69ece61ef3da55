/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): a small
 * count shown on a bar item.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.zalnolin.fmslib.R;

/**
 * White text on a red dot.
 */
public class FMSBadge extends TextView {

    private int count;

    public FMSBadge(Context context) {
        super(context);
        setBackgroundResource(R.drawable.fms_badge_background);
        setTextColor(Color.WHITE);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setMinWidth((int) (18 * getResources().getDisplayMetrics().density));
        setMinHeight((int) (18 * getResources().getDisplayMetrics().density));
    }

    /**
     * Shows the count; a count of 0 hides the badge.
     */
    public void setCount(int count) {
        this.count = count;
        setText(String.valueOf(count));
        setVisibility(count > 0 ? VISIBLE : GONE);
    }

    public int getCount() {
        return count;
    }
}
