/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): a bar of
 * FMSBarButtonItems, at the bottom of a navigation controller or in a layout.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Its first child is a horizontal LinearLayout (with RelativeLayout params) that holds the item
 * views from left to right.
 */
public class FMSToolbar extends RelativeLayout {

    private final ArrayList<FMSBarButtonItem> items = new ArrayList<>();
    private final LinearLayout itemsLayout;

    public FMSToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemsLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(itemsLayout, 0, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (getBackground() == null) {
            setBackgroundResource(R.color.fmsToolbarColor);
        }
    }

    /**
     * The items shown, left to right.
     */
    public List<FMSBarButtonItem> getItems() {
        return items;
    }

    /**
     * Shows these items instead of the current ones (null: none).
     */
    public void setItems(List<FMSBarButtonItem> newItems) {
        setItems(newItems, -1, false);
    }

    /**
     * Shows these items instead of the current ones (null: none); the item at selectedIndex is shown
     * selected (-1: none). Animated, the items fade in.
     */
    public void setItems(List<FMSBarButtonItem> newItems, int selectedIndex, boolean animated) {
        ArrayList<FMSBarButtonItem> copy = newItems == null ? new ArrayList<>() : new ArrayList<>(newItems);
        items.clear();
        items.addAll(copy);
        itemsLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            FMSBarButtonItem item = items.get(i);
            item.addViewTo(itemsLayout);
            if (item.isTextItem()) {
                ((android.widget.TextView) item.getView()).setTextColor(
                        getResources().getColorStateList(R.color.fms_toolbar_item_text));
            }
            item.getView().setSelected(i == selectedIndex);
        }
        if (animated) {
            itemsLayout.setAlpha(0f);
            itemsLayout.animate().alpha(1f).setDuration(200).start();
        }
    }
}
