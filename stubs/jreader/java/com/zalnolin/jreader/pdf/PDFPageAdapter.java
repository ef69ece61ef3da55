/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had):
 * hands the reader one plain PageView per page.
 */
package com.zalnolin.jreader.pdf;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * The pages of a PDFRenderManager as views for a ReaderView.
 */
public class PDFPageAdapter extends BaseAdapter {

    private final Context context;
    private PDFRenderManager core;

    public PDFPageAdapter(Context context, PDFRenderManager core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core == null ? 0 : core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The page's view; a recycled view of the same page is used again.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView instanceof PageView && ((PageView) convertView).getPage() == position) {
            return convertView;
        }
        return new PageView(context, core, position);
    }

    /**
     * Size in pixels of the first page fitted to the screen's width in portrait (the shorter
     * side): the size page drawings are made at when the device is held upright.
     */
    public PointF getVerticalPageSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float width = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (core == null || core.countPages() == 0) {
            return new PointF(width, width);
        }
        PointF page = core.getPageSize(0);
        return new PointF(width, page.x > 0 ? width * page.y / page.x : width);
    }

    /**
     * Lets go of the document.
     */
    public void onDestroy() {
        core = null;
        notifyDataSetChanged();
    }
}
