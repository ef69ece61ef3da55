/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): a small
 * count shown on a bar item.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.zalnolin.fmslib.R;

/**
 * White text on a red dot.
 */
public class FMSBadge extends TextView {

    public FMSBadge(Context context) {
        super(context);
        init();
    }

    public FMSBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FMSBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.fms_badge_background);
        setTextColor(Color.WHITE);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
        setMinWidth((int) (18 * getResources().getDisplayMetrics().density));
        setMinHeight((int) (18 * getResources().getDisplayMetrics().density));
    }

    private int count;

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
