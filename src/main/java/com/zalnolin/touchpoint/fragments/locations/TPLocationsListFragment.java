package com.zalnolin.touchpoint.fragments.locations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPPharmacyListAdapter;

/**
 * The list of stores on the store locator screen. A tap on a row is reported to the listener
 * with the row's position; the screen then marks it with updateSelection.
 */
public class TPLocationsListFragment extends Fragment {

    public interface OnListItemClick {
        /**
         * A row was tapped; -1 means the selection was cleared.
         */
        void onListItemClick(int position);
    }

    private TPPharmacyListAdapter adapter;
    private ListView list;
    private OnListItemClick listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.locations_list_layout, container, false);
        list = view.findViewById(R.id.pharmacy_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener((adapterView, row, position, id) -> {
            if (listener != null) {
                listener.onListItemClick(position);
            }
        });
        // An adapter set before the view existed is shown now.
        if (adapter != null) {
            list.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        list = null;
    }

    public void setListenerOnItemClick(OnListItemClick listener) {
        this.listener = listener;
    }

    public void requestFocus() {
        if (list != null) {
            list.requestFocus();
        }
    }

    public void setAdapter(TPPharmacyListAdapter adapter) {
        this.adapter = adapter;
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    /**
     * The adapter shown, or null before one is set.
     */
    public TPPharmacyListAdapter adapter() {
        return adapter;
    }

    /**
     * Marks the row at position as selected and scrolls it to the middle of the list; -1 clears
     * the selection. The scroll waits for the list's layout, when its height is known.
     */
    public void updateSelection(int position) {
        if (list == null) {
            return;
        }
        if (position < 0) {
            list.clearChoices();
            list.requestLayout();
            return;
        }
        list.setItemChecked(position, true);
        list.post(() -> {
            if (list != null) {
                list.setSelectionFromTop(position, list.getHeight() / 2);
            }
        });
    }
}
