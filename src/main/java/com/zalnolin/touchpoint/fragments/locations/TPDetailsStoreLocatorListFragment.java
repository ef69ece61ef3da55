/*
 * Holds a single-choice ListView for store details and passes each row tap to the adapter the
 * parent fragment sets. The parent calls setAdapter after the view exists and calls
 * updateSelection to refresh and scroll to a row.
 */
package com.zalnolin.touchpoint.fragments.locations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPStoreLocatorDetailsAdapter;

public class TPDetailsStoreLocatorListFragment extends Fragment {
    private TPStoreLocatorDetailsAdapter adapter;
    private ListView list;
    private View view;

    public View view(){
        return this.view;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.locations_list_layout, container, false);
        list = view.findViewById(R.id.pharmacy_list);
        // Passes the row's position and view to the adapter, so setAdapter must have been called
        // before the first tap.
        list.setOnItemClickListener((adapterView, view, position, l) -> {
            adapter.onItemClick(position, view);
        });
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return view;
    }

    /**
     * Uses the list created in onCreateView, so it may only be called after the view exists.
     */
    public void setAdapter(TPStoreLocatorDetailsAdapter adapter){
        this.adapter = adapter;
        list.setAdapter(this.adapter);
    }
    public TPStoreLocatorDetailsAdapter adapter(){
        return this.adapter;
    }
    public void updateSelection(int position){
        // Posted so it runs after layout, when the height is known; the row's top is placed at
        // half the height, e.g. 400 px down in an 800 px list.
        list.post(() -> {
                    ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
                    int height = list.getHeight();
                    list.setSelectionFromTop(position, height / 2);
                });
    }
}
