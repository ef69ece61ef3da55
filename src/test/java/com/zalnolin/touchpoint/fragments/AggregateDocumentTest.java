/*
 * Opens the news digest from the library and checks how its items are laid out over the pager. It
 * covers the number of pages and dots and which column each item lands in. It also checks the text
 * each item's web view loaded and when an item's Read more button is enabled.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalnolin.touchpoint.R;

import org.junit.Test;

public class AggregateDocumentTest extends DocumentTestCase {

    /** The texts shown in a column of a page, top to bottom. */
    private static String[] column(AggregateFragment page, int column) {
        // Each child of the column container holds one item; its text is the data last passed to
        // that item's web view through loadDataWithBaseURL.
        ViewGroup items = page.getView().findViewById(column);
        String[] texts = new String[items.getChildCount()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = shadowOf((WebView) items.getChildAt(i).findViewById(R.id.aggregate_webview))
                    .getLastLoadDataWithBaseURL().data;
        return texts;
    }

    @Test
    public void itemsShowThreeToAPageTwoLeftAndOneRight() {
        TPAggregateDocumentFragment digest = openFromLibrary("Reference", "News digest", TPAggregateDocumentFragment.class);
        ViewPager pager = digest.getView().findViewById(R.id.aggregate_viewpager);
        // Waits until the adapter is set and both page views are in the pager.
        waitFor("the pages", () -> pager.getAdapter() != null && pager.getChildCount() == 2);
        PagerAdapter pages = pager.getAdapter();
        // Four items at three a page give two pages, with one dot per page.
        assertEquals(2, pages.getCount());
        assertEquals(2, ((ViewGroup) digest.getView().findViewById(R.id.aggregate_lldots_layout)).getChildCount());

        // instantiateItem returns the page's fragment, whose views are read below.
        AggregateFragment first = (AggregateFragment) pages.instantiateItem(pager, 0);
        // the page shown has room on the screen whether or not the layout's own toolbar shows
        assertTrue(first.getView().getHeight() > 0);
        String[] left = column(first, R.id.aggregate_container_left);
        String[] right = column(first, R.id.aggregate_container_right);
        // On the first page, items one and two sit in the left column and item three in the right.
        assertEquals(2, left.length);
        assertEquals(1, right.length);
        assertTrue(left[0].contains("Stores open earlier on Saturdays"));
        assertTrue(left[1].contains("A <i>new</i> field guide"));
        assertTrue(right[0].contains("Mark documents complete"));
        // "Read more" needs the item's source URL
        ViewGroup items = first.getView().findViewById(R.id.aggregate_container_left);
        assertTrue(items.getChildAt(0).findViewById(R.id.aggregate_btn_more).isEnabled());
        assertFalse(items.getChildAt(1).findViewById(R.id.aggregate_btn_more).isEnabled());

        // The fourth item lands alone in the left column of the second page, leaving the right
        // column empty.
        AggregateFragment second = (AggregateFragment) pages.instantiateItem(pager, 1);
        assertEquals(1, column(second, R.id.aggregate_container_left).length);
        assertTrue(column(second, R.id.aggregate_container_left)[0].contains("Choose your store"));
        assertEquals(0, column(second, R.id.aggregate_container_right).length);
    }
}
