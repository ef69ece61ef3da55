/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had):
 * one page of the reader. It draws no PDF content: a white page of the page's proportions with
 * its page number, under the page's annotation layer.
 */
package com.zalnolin.jreader.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.DrawingSurface;

/**
 * A plain page: white, sized to the page's proportions inside the space it is given, with
 * "page / count" in the middle. When annotating is allowed it holds the page's
 * {@link DrawingSurface} on top.
 */
public class PageView extends ViewGroup {

    private final int page;
    private final PointF pageSize;
    private final TextView label;
    private final DrawingSurface editingSurface;

    /**
     * The view of page (0-based) of the document.
     */
    public PageView(Context context, PDFRenderManager core, int page) {
        super(context);
        this.page = page;
        this.pageSize = core.getPageSize(page);
        setBackgroundColor(Color.WHITE);

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.GRAY);
        label.setTextSize(24);
        label.setText((page + 1) + " / " + core.countPages());
        addView(label);

        if (EditToolBarManager.getInstance(context).isEnableEditing()) {
            editingSurface = new DrawingSurface(context, page);
            addView(editingSurface);
        } else {
            editingSurface = null;
        }
    }

    /**
     * 0-based page number.
     */
    public int getPage() {
        return page;
    }

    /**
     * The page's annotation layer, or null when annotating is not allowed.
     */
    public DrawingSurface getPdfEditingSurface() {
        return editingSurface;
    }

    /**
     * Takes the largest size of the page's proportions that fits the space given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (pageSize.x > 0 && pageSize.y > 0 && width > 0 && height > 0) {
            float scale = Math.min(width / pageSize.x, height / pageSize.y);
            width = Math.round(pageSize.x * scale);
            height = Math.round(pageSize.y * scale);
        }
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, right - left, bottom - top);
        }
    }
}
