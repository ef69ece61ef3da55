/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had):
 * the strip of page thumbnails. Each thumbnail is a plain box of the page's proportions with its
 * page number; no PDF content is drawn.
 */
package com.zalnolin.jreader.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One thumbnail per page; the page being viewed is highlighted and scrolled into sight. A tap on
 * a thumbnail hands its page index to the listener.
 */
public class PDFPreviewPagerAdapter extends RecyclerView.Adapter<PDFPreviewPagerAdapter.PreviewHolder> {

    /**
     * Told the page index of the thumbnail tapped.
     */
    public interface OnPreviewItemClickListener {
        void onPreviewItemClick(int pageIndex);
    }

    private static final int kThumbnailHeightDp = 96;
    private static final int kCurrentColor = 0xFF90CAF9;

    private final Context context;
    private PDFRenderManager core;
    private OnPreviewItemClickListener listener;
    private RecyclerView recyclerView;
    private int currentlyViewing = 0;

    public PDFPreviewPagerAdapter(Context context, PDFRenderManager core, OnPreviewItemClickListener listener) {
        this.context = context;
        this.core = core;
        this.listener = listener;
    }

    static class PreviewHolder extends RecyclerView.ViewHolder {
        final TextView thumbnail;

        PreviewHolder(TextView thumbnail) {
            super(thumbnail);
            this.thumbnail = thumbnail;
        }
    }

    @NonNull
    @Override
    public PreviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView thumbnail = new TextView(context);
        thumbnail.setGravity(Gravity.CENTER);
        thumbnail.setTextColor(Color.DKGRAY);
        return new PreviewHolder(thumbnail);
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewHolder holder, int position) {
        int height = dp(kThumbnailHeightDp);
        int width = height;
        if (core != null) {
            PointF size = core.getPageSize(position);
            if (size.y > 0) {
                width = Math.round(height * size.x / size.y);
            }
        }
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(width, height);
        params.setMargins(dp(4), dp(4), dp(4), dp(4));
        holder.thumbnail.setLayoutParams(params);
        holder.thumbnail.setText(String.valueOf(position + 1));
        holder.thumbnail.setBackgroundColor(position == currentlyViewing ? kCurrentColor : Color.WHITE);
        holder.thumbnail.setOnClickListener(v -> {
            int page = holder.getAdapterPosition();
            if (listener != null && page != RecyclerView.NO_POSITION) {
                listener.onPreviewItemClick(page);
            }
        });
    }

    @Override
    public int getItemCount() {
        return core == null ? 0 : core.countPages();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * Highlights the thumbnail of page index (the page shown) and scrolls it into sight.
     */
    public void setCurrentlyViewing(int index) {
        int previous = currentlyViewing;
        currentlyViewing = index;
        notifyItemChanged(previous);
        notifyItemChanged(index);
        if (recyclerView != null && index >= 0 && index < getItemCount()) {
            recyclerView.scrollToPosition(index);
        }
    }

    /**
     * Lets go of the document and the listener.
     */
    public void destroy() {
        core = null;
        listener = null;
        notifyDataSetChanged();
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
