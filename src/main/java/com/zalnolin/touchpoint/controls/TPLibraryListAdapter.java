package com.zalnolin.touchpoint.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPLibraryListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the library list: one per library (image loaded by Glide, title, info button), then a
 * last row that adds a library.
 */
public class TPLibraryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the taps of the library list.
     */
    public interface LibraryClickListener {
        /**
         * The "add a library" row was tapped.
         */
        void onLibraryAddClick();

        /**
         * A library row was tapped.
         */
        void onLibraryClick(TPLibraryListItem item);

        /**
         * The info button of a library row was tapped.
         */
        void onLibraryInfoClick(TPLibraryListItem item);
    }

    private static final int TYPE_LIBRARY = 0;
    private static final int TYPE_ADD = 1;

    private final RequestManager glide;
    private final LibraryClickListener listener;
    private final List<TPLibraryListItem> items = new ArrayList<>();

    public TPLibraryListAdapter(RequestManager glide, LibraryClickListener listener) {
        this.glide = glide;
        this.listener = listener;
    }

    /**
     * Replaces the listed libraries; the list keeps the given order.
     */
    public void setSourceList(List<TPLibraryListItem> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? TYPE_LIBRARY : TYPE_ADD;
    }

    @Override
    public int getItemCount() {
        // The libraries, then the "add a library" row.
        return items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_ADD) {
            View view = inflater.inflate(R.layout.tplibrary_list_add_item, parent, false);
            view.setOnClickListener(v -> listener.onLibraryAddClick());
            return new AddViewHolder(view);
        }
        return new LibraryViewHolder(inflater.inflate(R.layout.tplibrary_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LibraryViewHolder) {
            ((LibraryViewHolder) holder).bind(items.get(position));
        }
    }

    private class LibraryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView title;
        private final View info;

        LibraryViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.tplibrary_list_item_image);
            title = view.findViewById(R.id.tplibrary_list_item_title);
            info = view.findViewById(R.id.tplibrary_list_item_info);
        }

        void bind(TPLibraryListItem item) {
            title.setText(item.getTitle());
            glide.load(item.getImage()).into(image);
            itemView.setOnClickListener(v -> listener.onLibraryClick(item));
            info.setOnClickListener(v -> listener.onLibraryInfoClick(item));
        }
    }

    private static class AddViewHolder extends RecyclerView.ViewHolder {
        AddViewHolder(View view) {
            super(view);
        }
    }
}
