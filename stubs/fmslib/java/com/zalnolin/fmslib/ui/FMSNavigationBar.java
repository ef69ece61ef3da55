/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): the bar at
 * the top of a screen, with a title and bar items.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalnolin.fmslib.R;

import java.util.Collections;
import java.util.List;

/**
 * A ConstraintLayout (layout fms_navigation_bar): a back button and the left items at the start,
 * the title (text or a view) between the guidelines R.id.startGuideLine (15 %) and 85 %, and the
 * right items at the end. A navigation controller fills it from its top fragment's navigation
 * item; a bar in a screen's own layout is filled by the screen.
 */
public class FMSNavigationBar extends ConstraintLayout {

    private final TextView titleText;
    private final FrameLayout titleContainer;
    private final LinearLayout leftLayout;
    private final LinearLayout rightLayout;
    private final ImageView backButton;
    private View titleView;
    private Runnable onBack;

    public FMSNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.fms_navigation_bar, this, true);
        titleText = findViewById(R.id.fmsNavigationBarTitle);
        titleContainer = findViewById(R.id.fmsNavigationBarTitleContainer);
        leftLayout = findViewById(R.id.fmsNavigationBarLeft);
        rightLayout = findViewById(R.id.fmsNavigationBarRight);
        backButton = findViewById(R.id.fmsNavigationBarBack);
        backButton.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                if (onBack != null) {
                    onBack.run();
                }
            }
        });
        if (getBackground() == null) {
            setBackgroundResource(R.color.fmsBarColor);
        }
        setMinHeight(getResources().getDimensionPixelSize(R.dimen.fms_bar_height));
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * Shows the view instead of the text title; null shows the text title again.
     */
    public void setTitleView(View view) {
        if (titleView != null && titleView.getParent() == titleContainer) {
            titleContainer.removeView(titleView);
        }
        titleView = view;
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            titleContainer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        titleText.setVisibility(view == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Items after the back button, left to right.
     */
    public void setLeftItems(List<FMSBarButtonItem> items) {
        // Child 0 is the back button.
        while (leftLayout.getChildCount() > 1) {
            leftLayout.removeViewAt(1);
        }
        addItems(leftLayout, items);
    }

    /**
     * Items at the end of the bar, left to right.
     */
    public void setRightItems(List<FMSBarButtonItem> items) {
        rightLayout.removeAllViews();
        addItems(rightLayout, items);
    }

    /**
     * Makes a close button (a cross) the only right item; a tap runs onClose.
     */
    public void setCloseButton(Runnable onClose) {
        setRightItems(Collections.singletonList(new FMSBarButtonItem(getContext(),
                getResources().getDrawable(R.drawable.fms_x), new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        onClose.run();
                    }
                })));
    }

    /**
     * What the back button runs (the navigation controller's back handling).
     */
    void setOnBackListener(Runnable onBack) {
        this.onBack = onBack;
    }

    /**
     * Shows the item's title, title view and items, and the back button when asked.
     */
    void showNavigationItem(FMSNavigationItem item, boolean showBackButton) {
        backButton.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
        if (item == null) {
            setTitle(null);
            setTitleView(null);
            setLeftItems(null);
            setRightItems(null);
            return;
        }
        setTitle(item.getTitle());
        setTitleView(item.getTitleView());
        setLeftItems(item.getLeftItems());
        setRightItems(item.getRightItems());
    }

    /**
     * Shows the items (null: none) in layout, after the views it already holds.
     */
    private void addItems(LinearLayout layout, List<FMSBarButtonItem> items) {
        if (items == null) {
            return;
        }
        ColorStateList colors = getResources().getColorStateList(R.color.fms_bar_item_text);
        for (FMSBarButtonItem item : items) {
            item.addViewTo(layout);
            if (item.isTextItem()) {
                ((TextView) item.getView()).setTextColor(colors);
            }
        }
    }
}
