/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): a row of
 * segments of which one is selected.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.R;

/**
 * The segments' titles come from the layout attribute android:entries (a string array). The first
 * segment is selected at first. Tapping another segment selects it and tells the listener.
 */
public class FMSSegmentedControl extends LinearLayout {

    /**
     * Told when the user selects another segment.
     */
    public interface OnValueChangedListener {
        void onValueChanged(FMSSegmentedControl control);
    }

    private int selectedSegmentIndex;
    private OnValueChangedListener onValueChangedListener;

    public FMSSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] titles = array.getTextArray(0);
        array.recycle();
        if (titles == null) {
            return;
        }
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView segment = new TextView(getContext());
            segment.setText(titles[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setSingleLine(true);
            segment.setPadding(padding, padding / 2, padding, padding / 2);
            segment.setBackgroundResource(R.drawable.fms_segment_background);
            segment.setTextColor(getResources().getColorStateList(R.color.fms_segment_text));
            segment.setSelected(i == 0);
            segment.setOnClickListener(v -> {
                if (index != selectedSegmentIndex) {
                    setSelectedSegmentIndex(index);
                    if (onValueChangedListener != null) {
                        onValueChangedListener.onValueChanged(this);
                    }
                }
            });
            addView(segment, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public int getSelectedSegmentIndex() {
        return selectedSegmentIndex;
    }

    private void setSelectedSegmentIndex(int index) {
        selectedSegmentIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }
}
