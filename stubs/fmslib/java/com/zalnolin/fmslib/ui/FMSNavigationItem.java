/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): what the
 * navigation bar shows for one screen.
 */
package com.zalnolin.fmslib.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The title (text or a view), the left and right bar items and whether the back button is hidden,
 * for one FMSFragment. The navigation bar follows changes while its fragment is on top.
 */
public class FMSNavigationItem {

    private String title;
    private View titleView;
    private final ArrayList<FMSBarButtonItem> leftItems = new ArrayList<>();
    private final ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
    private boolean hidesBackButton;

    /** Set by FMSNavigationController.setNavigationBarHidden while this item's fragment is on top. */
    boolean navigationBarHidden;

    /** Told about every change (the navigation controller showing this item). */
    private Runnable changeListener;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public View getTitleView() {
        return titleView;
    }

    /**
     * A view shown instead of the text title; null shows the text title again.
     */
    public void setTitleView(View titleView) {
        this.titleView = titleView;
        changed();
    }

    public List<FMSBarButtonItem> getLeftItems() {
        return leftItems;
    }

    public void setLeftItems(List<FMSBarButtonItem> items) {
        replace(leftItems, items);
    }

    /**
     * The right items: the list itself, so callers may add to it and set it again.
     */
    public ArrayList<FMSBarButtonItem> getRightItems() {
        return rightItems;
    }

    public void setRightItems(List<FMSBarButtonItem> items) {
        replace(rightItems, items);
    }

    public boolean getHidesBackButton() {
        return hidesBackButton;
    }

    public void setHidesBackButton(boolean hidesBackButton) {
        this.hidesBackButton = hidesBackButton;
        changed();
    }

    void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Gives list the items (null: none; they may be the list itself), then tells the listener.
     */
    private void replace(ArrayList<FMSBarButtonItem> list, List<FMSBarButtonItem> items) {
        ArrayList<FMSBarButtonItem> copy = items == null ? new ArrayList<>() : new ArrayList<>(items);
        list.clear();
        list.addAll(copy);
        changed();
    }

    private void changed() {
        if (changeListener != null) {
            changeListener.run();
        }
    }
}
