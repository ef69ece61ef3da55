/*
 * Supplies the rows of a drawer list, picking a header layout, a plain item layout or a styled
 * logout row from each item's type. getItemViewType turns the type into its enum ordinal and
 * getViewTypeCount gives the enum size, so the list only hands back a recycled view of the same
 * type. getView inflates a view and tags it with a holder on first use, and later only rebinds the
 * title. The same list given to the superclass is read directly for count and lookup.
 */
package com.zalnolin.touchpoint.controls.drawer;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalnolin.touchpoint.R;

import java.util.List;

public class RightDrawerAdapter extends ArrayAdapter<RightDrawerListItem> {

    /**
     * Declaration order matters: ordinals serve as view type ids, which must stay within 0 to
     * count minus 1, so reordering or adding constants changes those ids.
     */
    public enum ItemType {
        HEADER,
        ITEM,
        LOGOUT
    }

    public static class BaseViewHolder {
        protected final View rootView;
        protected final TextView titleTextView;

        public BaseViewHolder(View rootView) {
            this.rootView = rootView;
            this.titleTextView = (TextView) rootView.findViewById(R.id.itemTitle);
        }

        public void bind(RightDrawerListItem item) {
            this.titleTextView.setText(item.getTitleText());
        }
    }

    public class ItemViewHolder extends BaseViewHolder {

        public ItemViewHolder(View rootView) {
            super(rootView);
        }

        /**
         * Runs only when a logout row is first inflated; the styling stays because a recycled view
         * is only reused for the same type.
         */
        public void setAsLogoutButton() {
            titleTextView.setTextColor(getContext().getResources()
                    .getColor(R.color.tpPrimaryColor));
            // Widening the title to fill the row lets center gravity center the text across the
            // whole row.
            titleTextView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            titleTextView.setGravity(Gravity.CENTER);
        }
    }

    private final List<RightDrawerListItem> listItem;

    public RightDrawerAdapter(Context context, List<RightDrawerListItem> listItem) {
        super(context, R.layout.drawer_right_item, listItem);
        this.listItem = listItem;
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public RightDrawerListItem getItem(int position) {
        return listItem.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RightDrawerListItem item = getItem(position);
        int itemViewType = getItemViewType(position);
        if (convertView == null) {
            View rootView;
            BaseViewHolder vh;
            if (itemViewType == ItemType.HEADER.ordinal()) {
                rootView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_right_item_header, parent, false);
                vh = new BaseViewHolder(rootView);
                vh.bind(item);
            } else if (itemViewType == ItemType.LOGOUT.ordinal()) {
                rootView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_right_item, parent, false);
                vh = new ItemViewHolder(rootView);
                ((ItemViewHolder) vh).setAsLogoutButton();
                vh.bind(item);
            } else {
                rootView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_right_item, parent, false);
                vh = new ItemViewHolder(rootView);
                vh.bind(item);
            }
            convertView = rootView;
            convertView.setTag(vh);
        } else {
            // The tag was set when this view was created, and its view type matches this row, so
            // the holder kind matches too.
            BaseViewHolder vh = (BaseViewHolder) convertView.getTag();
            vh.bind(item);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // For example a LOGOUT item yields 2, the third of the three types.
        return getItem(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }
}
