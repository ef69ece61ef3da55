/*
 * Holds the title and row type of one drawer entry; the adapter reads the type to choose the
 * layout and view type, and the title to fill the row.
 */
package com.zalnolin.touchpoint.controls.drawer;

public class RightDrawerListItem {

    String titleText;
    RightDrawerAdapter.ItemType type;

    public RightDrawerListItem(String titleText, RightDrawerAdapter.ItemType type) {
        this.titleText = titleText;
        this.type = type;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public RightDrawerAdapter.ItemType getType() {
        return type;
    }

    public void setType(RightDrawerAdapter.ItemType type) {
        this.type = type;
    }
}
