package com.zalnolin.touchpoint.controls.actionbar;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSBadge;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.actionbar.TPActionBar;
import com.zalnolin.touchpoint.model.actionbar.TPActionBarItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the library's toolbar items on a FMSToolbar: one button per item (its icon above its
 * title), spread evenly by flexible spaces. A tap goes to the item; an item with a badge gets a
 * FMSBadge on its button's corner, refreshed on every resume.
 */
public class TPActionBarController {

    private final TPMainActivity activity;
    private final FMSToolbar toolbar;
    private final TPActionBar actionBar;
    private final List<View> buttons = new ArrayList<>();
    private final List<TPActionBarItem.ItemWithBadge> itemsWithBadge = new ArrayList<>();

    public TPActionBarController(TPMainActivity activity, FMSToolbar toolbar, TPActionBar actionBar) {
        this.activity = activity;
        this.toolbar = toolbar;
        this.actionBar = actionBar;
    }

    /**
     * Builds the buttons and sets them as the toolbar's items.
     */
    public void initToolBarButtons() {
        releaseButtons();
        List<FMSBarButtonItem> barItems = new ArrayList<>();
        barItems.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        for (TPActionBarItem item : actionBar.getItems()) {
            View button = buttonForItem(item);
            buttons.add(button);
            barItems.add(new FMSBarButtonItem(activity, button));
            barItems.add(FMSBarButtonItem.newFlexibleSpaceItem(activity));
        }
        toolbar.setItems(barItems);
    }

    /**
     * Brings the badges up to date.
     */
    public void onResume(TPMainActivity activity) {
        for (TPActionBarItem.ItemWithBadge item : itemsWithBadge) {
            item.badgeValueChanged(activity);
        }
    }

    /**
     * After a rotation the buttons are built again for the new toolbar width.
     */
    public void onConfigurationChange() {
        initToolBarButtons();
        onResume(activity);
    }

    /**
     * Lets go of the buttons: their taps no longer reach the items, and the badges are dropped.
     */
    public void destroy() {
        releaseButtons();
    }

    private void releaseButtons() {
        for (View button : buttons) {
            button.setOnClickListener(null);
        }
        buttons.clear();
        for (TPActionBarItem.ItemWithBadge item : itemsWithBadge) {
            item.setBadge(null);
        }
        itemsWithBadge.clear();
    }

    private View buttonForItem(TPActionBarItem item) {
        FrameLayout button = new FrameLayout(activity);
        int padding = FMSDevice.dpToPx(activity, 4);
        button.setPadding(padding, padding, padding, padding);

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView icon = new ImageView(activity);
        int iconSize = FMSDevice.dpToPx(activity, 24);
        item.toImageView(icon);
        column.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        FMSTextView title = new FMSTextView(activity);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        item.toTextView(title);
        column.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        button.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        if (item instanceof View.OnClickListener) {
            button.setOnClickListener((View.OnClickListener) item);
        }
        if (item instanceof TPActionBarItem.ItemWithBadge) {
            TPActionBarItem.ItemWithBadge itemWithBadge = (TPActionBarItem.ItemWithBadge) item;
            FMSBadge badge = new FMSBadge(activity);
            button.addView(badge, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            itemWithBadge.setBadge(badge);
            itemsWithBadge.add(itemWithBadge);
        }
        return button;
    }
}
