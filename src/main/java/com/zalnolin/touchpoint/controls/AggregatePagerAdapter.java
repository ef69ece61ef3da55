/*
 * Supplies one AggregateFragment per page of the given map and creates each fragment from its page
 * index alone.
 */
package com.zalnolin.touchpoint.controls;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalnolin.touchpoint.fragments.AggregateFragment;
import com.zalnolin.touchpoint.model.AggregateItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages of an aggregate document: one AggregateFragment per page of AggregateController.
 */
public class AggregatePagerAdapter extends FragmentStatePagerAdapter {

    private final HashMap<Integer, ArrayList<AggregateItem>> pagesVsItems;

    public AggregatePagerAdapter(FragmentManager fragmentManager,
                                 HashMap<Integer, ArrayList<AggregateItem>> pagesVsItems) {
        // Only the fragment of the current page is resumed; the other pages stay started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.pagesVsItems = pagesVsItems;
    }

    @Override
    public Fragment getItem(int position) {
        return AggregateFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // The keys run from 0 without gaps, so size is the page count: seven items give pages 0, 1
        // and 2.
        return pagesVsItems.size();
    }
}
