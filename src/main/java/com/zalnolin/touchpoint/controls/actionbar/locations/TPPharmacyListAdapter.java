/*
 * Shows store search results as list rows with the name, the address, the distance from the
 * current location, a marker for the library's default store and today's hours for each
 * department. getView reuses rows through a ViewHolder kept in the row tag and hands the filling
 * to setViewData. setViewData reads the result at that position and asks the location provider for
 * the current position on every call. It then rebuilds the hours rows with getHoursItem.
 */
package com.zalnolin.touchpoint.controls.actionbar.locations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.FMSMapUtils;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreDepartment;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreHours;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Provides position data for scrollable list of search results
 */
public class TPPharmacyListAdapter extends BaseAdapter {

    public interface OnMoreBtnClick {
        void onMoreBtnCLick(int position);
    }

    public interface LocationProvider {
        LatLng getCurrentLocation();
    }

    private final ArrayList<TPStoreSearchResult> searchResults;
    final OnMoreBtnClick listener;
    private final LocationProvider locationProvider;
    private final TPLibrary library;

    public TPPharmacyListAdapter(TPLibrary library, LocationProvider locationProvider, ArrayList<TPStoreSearchResult> searchResults, OnMoreBtnClick listener) {
        this.library = library;
        this.locationProvider = locationProvider;
        this.searchResults = searchResults;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return searchResults.size();
    }

    @Override
    public Object getItem(int position) {
        return searchResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the row's child views so that a recycled row skips the findViewById lookups; it is
     * stored as the row tag.
     */
    static class ViewHolder {
        FMSTextView storeName;
        FMSTextView distance;
        FMSTextView address;
        FMSTextView myPharmacy;
        LinearLayout hoursContainer;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // holder pattern
        ViewHolder holder;
        if (row == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflate the layout
            row = inflater.inflate(R.layout.locations_search_result_item_layout, parent, false);
            // The tag is set before the holder fields are filled; it is the same object, so later
            // lookups through the tag still see those fields.
            row.setTag(holder);
            // Find the row's views
            holder.storeName = row.findViewById(R.id.store_name);
            holder.distance = row.findViewById(R.id.distance);
            holder.address = row.findViewById(R.id.address);
            holder.myPharmacy = row.findViewById(R.id.my_pharmacy);
            holder.hoursContainer = row.findViewById(R.id.linearLayout_hours_container);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // If filling fails, the row keeps whatever was set before the failure, which on a recycled
        // row can include the previous result's values; the row is still returned.
        try {
            setViewData(position, holder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return row;
    }

    private void setViewData(int position, ViewHolder holder) {
        TPStoreSearchResult searchResult = searchResults.get(position);
        String name = searchResult.name();
        String address = searchResult.address();
        String storeId = searchResult.storeId();
        // -1 marks an unknown distance: it stays when the provider or the result's location
        // throws, and the distance text is then blanked.
        double distance = -1D;
        try {
            distance = FMSMapUtils.distance(locationProvider.getCurrentLocation(), searchResult.location().latLng);
        } catch (Exception exception) {

        }
        holder.storeName.setText(name);
        // Only the first two comma-separated parts are shown, on two lines, e.g. "12 Main St,
        // Springfield, IL" becomes "12 Main St" and "Springfield"; an address without a comma is
        // shown as is.
        String addrArray[] = address.split(",");
        if (addrArray.length > 1)
            address = addrArray[0].trim() + "\n" + addrArray[1].trim();
        holder.address.setText(address);
        TPStoreInformation strInfo = searchResult.storeInformation();
        // storeId must be non-null here; a null id throws, which ends the filling for this row and
        // is caught in getView.
        if (storeId.equals(library.defaultLocationId())) {
            // If the store id is same as default location id of library the
            // store is my pharmacy.
            holder.myPharmacy.setVisibility(View.VISIBLE);
        } else {
            holder.myPharmacy.setVisibility(View.GONE);
        }
        // The distance is treated as metres: in an English locale 1534 gives "1.5 km", 850 gives
        // "850 m", and exactly 1000 stays "1000 m".
        if (distance == -1D) {
            holder.distance.setText("");
        } else if (distance > 1000D) {
            // show in kilometer.
            holder.distance.setText(String.format("%.1f km", distance / 1000D));
        } else {
            holder.distance.setText(String.format("%.0f m", distance));
        }
        // A recycled row still holds the previous result's hours, so the rows are cleared even
        // when this result has no store information.
        holder.hoursContainer.removeAllViews();
        if (strInfo != null) {
            // Today's hours.
            Calendar calendar = Calendar.getInstance();
            // Get the day according to Mon, Tue, Wed etc
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            // Calendar numbers Sunday 1 through Saturday 7; this shifts them to Monday 0 through
            // Sunday 6, e.g. Monday 2 becomes 0 and Sunday 1 becomes 6, which is the index read
            // from each hours list.
            day = (day + 5) % 7;
            ArrayList<TPStoreDepartment> departments = strInfo.getDepartments();
            if (departments != null && departments.size() > 0) {
                // The format string is read once for all departments, and each department's name
                // is passed into it.
                String pattern = holder.hoursContainer.getContext().getString(R.string.location_hours_format);
                for (TPStoreDepartment dept : departments) {
                    for (TPStoreHours hours : dept.getHours()) {
                        String title = String.format(pattern, dept.name());
                        // Adds one row per hours entry of each department; a list without an
                        // entry for today shows the unknown-hours text.
                        holder.hoursContainer.addView(getHoursItem(holder.hoursContainer, title, day < hours.hours().size()
                                ? hours.hours().get(day) : holder.hoursContainer.getContext().getString(R.string.location_unknown_hours)));
                    }
                }
            }
        }
    }

    /**
     * Inflates one title/value label row without attaching it to the parent; the caller adds it to
     * the container.
     */
    private View getHoursItem(ViewGroup parent, String title, String value) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.locations_search_result_horizontal_label_item_layout,
                parent, false);

        FMSTextView label1 = view.findViewById(R.id.store_label_title);
        label1.setText(title);

        FMSTextView label2 = view.findViewById(R.id.store_label_value);
        label2.setText(value);
        return view;
    }
}
