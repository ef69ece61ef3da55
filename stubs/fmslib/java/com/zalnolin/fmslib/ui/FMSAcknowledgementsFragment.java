/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): the page
 * that acknowledges the software the app is built with.
 */
package com.zalnolin.fmslib.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.R;

/**
 * Lists each library of string array fms_acknowledgements (name, then licence) under a bar with a
 * close button.
 */
public class FMSAcknowledgementsFragment extends FMSFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fms_acknowledgements, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FMSNavigationBar navigationBar = view.findViewById(R.id.navigationBar);
        navigationBar.setTitle(getString(R.string.fms_acknowledgements_title));
        navigationBar.setCloseButton(() -> dismiss(true, null));

        LinearLayout list = view.findViewById(R.id.fmsAcknowledgementsList);
        int spacing = (int) (12 * getResources().getDisplayMetrics().density);
        for (String entry : getResources().getStringArray(R.array.fms_acknowledgements)) {
            String[] lines = entry.split("\n", 2);
            FMSTextView name = new FMSTextView(view.getContext());
            name.setText(lines[0]);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setTextSize(16);
            name.setTextColor(getResources().getColor(R.color.fmsTextColor));
            name.setPadding(0, spacing, 0, 0);
            list.addView(name);
            if (lines.length > 1) {
                FMSTextView licence = new FMSTextView(view.getContext());
                licence.setText(lines[1]);
                licence.setTextSize(14);
                licence.setTextColor(getResources().getColor(R.color.fmsSecondaryTextColor));
                list.addView(licence);
            }
        }
    }
}
