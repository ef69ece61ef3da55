/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): one
 * button of a navigation bar or toolbar.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.zalnolin.fmslib.R;

/**
 * An icon button, a text button, a custom view or a flexible space. The item owns its view; a bar
 * or toolbar that shows the item takes the view over from wherever it was shown before.
 */
public class FMSBarButtonItem {

    private final View view;
    private final ImageView imageView;
    private final TextView textView;
    private final boolean flexibleSpace;
    private Drawable drawable;
    private boolean enabled = true;

    /**
     * A button showing the drawable.
     */
    public FMSBarButtonItem(Context context, Drawable drawable, FMSDebouncingOnClickListener listener) {
        imageView = new ImageView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.fms_bar_item_padding);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundResource(R.drawable.fms_action_background);
        imageView.setImageDrawable(drawable);
        imageView.setOnClickListener(listener);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.fms_bar_item_width),
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.drawable = drawable;
        view = imageView;
        textView = null;
        flexibleSpace = false;
    }

    /**
     * A button showing the title.
     */
    public FMSBarButtonItem(Context context, String title, FMSDebouncingOnClickListener listener) {
        textView = new TextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.fms_bar_item_padding);
        textView.setPadding(padding, 0, padding, 0);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);
        textView.setSingleLine(true);
        textView.setBackgroundResource(R.drawable.fms_action_background);
        textView.setText(title);
        textView.setOnClickListener(listener);
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view = textView;
        imageView = null;
        flexibleSpace = false;
    }

    /**
     * An item showing the view as it is (its own clicks, its own layout size).
     */
    public FMSBarButtonItem(Context context, View customView) {
        view = customView;
        imageView = null;
        textView = null;
        flexibleSpace = false;
    }

    private FMSBarButtonItem(View spaceView) {
        view = spaceView;
        imageView = null;
        textView = null;
        flexibleSpace = true;
    }

    /**
     * A space that takes the room left over, shared with the other flexible spaces: one on each side
     * centres the items between them.
     */
    public static FMSBarButtonItem newFlexibleSpaceItem(Context context) {
        Space space = new Space(context);
        space.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return new FMSBarButtonItem(space);
    }

    /**
     * The view that shows the item.
     */
    public View getView() {
        return view;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Changes the icon of an icon button.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A disabled item ignores taps and is shown faded.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        view.setEnabled(enabled);
        if (textView == null && !flexibleSpace) {
            view.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    boolean isTextItem() {
        return textView != null;
    }

    /**
     * Moves the view into container (removing it from the bar it was shown in before).
     */
    void addViewTo(LinearLayout container) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        LinearLayout.LayoutParams linearParams;
        if (params instanceof LinearLayout.LayoutParams) {
            linearParams = (LinearLayout.LayoutParams) params;
        } else if (params instanceof ViewGroup.MarginLayoutParams) {
            linearParams = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) params);
        } else if (params != null) {
            linearParams = new LinearLayout.LayoutParams(params.width, params.height);
        } else {
            linearParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        container.addView(view, linearParams);
    }
}
