/*
 * Lists the current library's bookmarks, sorted by title or newest first, and shows an empty-state
 * message with an inline icon when there are none. onViewCreated wires the close button, the
 * adapter, the sort control and the row click. onResume reloads the adapter from the shared
 * library, updates which views are visible, then sorts again. Each row shows a title, the date
 * added and a thumbnail, which is downloaded when it is not yet on disk. Tapping a row dismisses
 * the fragment and passes a callback that logs an analytics entry and opens the bookmark's
 * document through the main activity.
 */
package com.zalnolin.touchpoint.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPBookmark;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.TPBookmarksItem;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;

public class TPBookmarksFragment extends TPFragment {

    private final static String TAG = "BookmarkActivity";

    private View rootView;
    private ListView listViewBookmarks;
    private FMSButton buttonDone;
    private FMSSegmentedControl segmentedControl;
    private LinearLayout layoutNoBookmarks;
    /**
     * True means the list is ordered by title and false means newest first; the sort control sets
     * it from segment index 0 versus any other index, and it starts true, so the first sort is by
     * title.
     */
    private boolean isSetSortAZ = true;




    // Lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept as a field because the later helpers find their views through rootView, so they
        // only work after this has run.
        rootView = inflater.inflate(R.layout.bookmarks_layout, container, false);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup and validate
        final FragmentActivity activity = getActivity();
        // When detached, this returns before the list, sort control and empty-state fields are
        // assigned.
        if (activity == null) {
            return;
        }


        // Do the navigation items
        String title = getString(R.string.fpa_bookmarks);

        // Config the navigation bar
        FMSNavigationBar navBar = (FMSNavigationBar)view.findViewById(com.zalnolin.fmslib.R.id.navigationBar);
        navBar.setTitle(title);
        ArrayList<FMSBarButtonItem> items = new ArrayList<FMSBarButtonItem>();
        // The only right-hand bar item is this close button, which calls dismiss with no follow-up
        // action.
        FMSBarButtonItem item = new FMSBarButtonItem(activity, getResources().getDrawable(com.zalnolin.fmslib.R.drawable.fms_x), new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                dismiss(true, null);
            }
        });
        items.add(item);
        navBar.setRightItems(items);

        
        // Init the list view
        listViewBookmarks = (ListView)rootView.findViewById(R.id.ListViewBookmarks);

        // The adapter starts empty, and getView inflates its own row layout, so the
        // simple_list_item_1 id passed here is not used to draw rows.
        BookmarksAdapter adapter = new BookmarksAdapter(activity, android.R.layout.simple_list_item_1);
        listViewBookmarks.setAdapter(adapter);

        // Need to init sorting segment
        segmentedControl = rootView.findViewById(R.id.segmentedControlSort);
        // Any change re-sorts at once; segment 0 picks title order and every other segment picks
        // date order.
        segmentedControl.setOnValueChangedListener(control -> {
            isSetSortAZ = control.getSelectedSegmentIndex() == 0;
            sort();
        });

        // Need to init no bookmarks layout
        layoutNoBookmarks = rootView.findViewById(R.id.LayoutNoBookmarks);

        // Sort data
        sort();

        // Initial update of the bookmarks list
        updateBookmarksList();
        // The sort above ran before this load, so this first fill keeps the order
        // bookmarksForLibrary returns; onResume, which follows, reloads and then sorts after
        // loading.
        setStateForLayouts();

        setSpannableTextForNoBookmarks();

        // Set item click listener
        listViewBookmarks.setOnItemClickListener((parent, view1, position, id) -> {
               // The item is read from the adapter by position at click time, so it matches the
               // order currently on screen.
               TPBookmark bookmark = (TPBookmark) listViewBookmarks.getAdapter().getItem(position);
               // The document is opened from the callback passed to dismiss, not straight from the
               // click.
               dismiss(true, () -> {
                   openDocument(bookmark.document());
               });
        });
    }

    /**
     * Builds the empty-state sentence with the bookmarks toolbar icon drawn in the middle of the
     * text.
     */
    private void setSpannableTextForNoBookmarks() {
        // Set part of text with image
        FMSTextView textView = rootView.findViewById(R.id.TextNoBookmarks);
        // Set image span text
        String textBefore = "Bookmark frequently used content with the ";
        // These three spaces reserve the characters the ImageSpan replaces, and their length sets
        // where the span ends.
        String symbol = "   ";
        String textAfter = " and it will show up here for easy access.";
        StringBuilder lineOfText = new StringBuilder();
        lineOfText.append(textBefore).append(symbol).append(textAfter);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(lineOfText.toString());

        TPBookmarksItem bookmarksItem = new TPBookmarksItem();
        Drawable drawable = getResources().getDrawable(bookmarksItem.getIcon());
        // SRC_IN keeps the icon's shape but paints it entirely in the secondary colour.
        drawable.setColorFilter(getResources().getColor(R.color.tpSecondaryColor), PorterDuff.Mode.SRC_IN);
        final int size = symbol.length();
        final int iconWidth = drawable.getMinimumWidth();
        final int iconHeight = drawable.getMinimumHeight();
        // The bounds are set from the drawable's minimum size because ImageSpan draws the drawable
        // at whatever bounds it holds.
        drawable.setBounds(new Rect(0, 0, iconWidth, iconHeight));
        ImageSpan imageSpan = new ImageSpan(drawable);
        // textBefore is 42 characters long and the placeholder is 3, so the icon covers characters
        // 42 up to 45, which are exactly the three spaces.
        spannableStringBuilder.setSpan(imageSpan, textBefore.length(),
                                       textBefore.length() + size,
                                       Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        textView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The order matters: the reload clears and refills the adapter, so the sort has to come
        // after it or the new rows would keep their load order.
        updateBookmarksList();
        setStateForLayouts();
        sort();
    }

    /**
     * Sets the background on each call, then shows either the list and sort control or the
     * empty-state layout, never both.
     */
    private void setStateForLayouts() {
        RelativeLayout relativeLayout = rootView.findViewById(R.id.mainLayout);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            relativeLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.fpa_audio_bg));
        }

        // Check if we have bookmarks available
        BookmarksAdapter adapter = (BookmarksAdapter) listViewBookmarks.getAdapter();
        // A null adapter is treated the same as an empty one.
        if (adapter != null && !adapter.isEmpty()) {
            layoutNoBookmarks.setVisibility(View.GONE);
            segmentedControl.setVisibility(View.VISIBLE);
            listViewBookmarks.setVisibility(View.VISIBLE);
        } else {
            layoutNoBookmarks.setVisibility(View.VISIBLE);
            segmentedControl.setVisibility(View.GONE);
            listViewBookmarks.setVisibility(View.GONE);
        }
    }

    // Implementation: sorting data
    private void sort() {
        // Does nothing if the adapter is missing; otherwise ArrayAdapter sorts its items in place
        // and refreshes the list.
        BookmarksAdapter bookmarksAdapter = (BookmarksAdapter) listViewBookmarks.getAdapter();
        if (bookmarksAdapter == null) {
            return;
        }
        if (isSetSortAZ) {
            bookmarksAdapter.sort((o1, o2) -> {
                TPDocument d1 = o1.document();
                TPDocument d2 = o2.document();
                // Both titles are lowercased before comparing, so "apple" and "Banana" sort as a,
                // then b rather than by character case.
                return d1.title().toLowerCase().compareTo(d2.title().toLowerCase());
            });
        } else {
            // Comparing o2 to o1 reverses the natural date order, so the most recently added
            // bookmark comes first.
            bookmarksAdapter.sort((o1, o2) -> o2.dateAdded().compareTo(o1.dateAdded()));
        }
    }

    // Implementation
    private void updateBookmarksList(){
        BookmarksAdapter adapter = (BookmarksAdapter)listViewBookmarks.getAdapter();
        if (adapter == null) {
            return;
        }
        // Clearing first keeps repeated resumes from adding the same bookmarks twice.
        adapter.clear();
        TPLibrary library = DocumentFactory.getInstance().library();
        // With no library the adapter stays empty, which makes setStateForLayouts show the
        // empty-state layout.
        if( library != null ) {
            adapter.addAll(TPBookmark.bookmarksForLibrary(library));
        }
    }

    // handle item selection here
    public void openDocument(TPDocument document){
        // The entry is logged before the activity check, so it is recorded even when no document
        // can be opened.
        LinkedHashMap<String,String> logData = new LinkedHashMap<String,String>();
        logData.put("identifier", document.identifier());
        FMSAnalyticsManager.addEntry("document was opened from bookmarks", logData);
        // The cast requires the host to be TPMainActivity; a detached fragment gets null and
        // nothing opens.
        TPMainActivity activity = (TPMainActivity)getActivity();
        if( activity != null ) {
            activity.openDocument(document, null);
        }
    }


    // Implementation: list adapter
    private class BookmarksAdapter extends ArrayAdapter<TPBookmark> {

        /**
         * Created on the first getView call from the list's own context and reused for every later
         * row.
         */
        private LayoutInflater mInflater;

        public BookmarksAdapter(Context context, int textViewResourceId){
            super(context, textViewResourceId);
        }

        @Override
        public void sort(Comparator<? super TPBookmark> comparator) {
            super.sort(comparator);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Cached in each row's tag so recycled rows skip the findViewById lookups; bookmark
         * records which item the row last showed.
         */
        class ViewHolder{
            FMSTextView title;
            FMSTextView data;
            ImageView icon;
            ProgressBar iconProgress;
            TPBookmark bookmark;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if( mInflater == null){
                mInflater = LayoutInflater.from(parent.getContext());
            }

            final ViewHolder holder;
            // Only new rows are inflated and given text colours; recycled rows reuse the holder
            // stored in their tag.
            if(convertView == null) {

                convertView = mInflater.inflate(R.layout.bookmarks_list_item_icon_text, parent, false);

                holder = new ViewHolder();

                holder.title = (FMSTextView) convertView.findViewById(R.id.Text);
                holder.title.setTextColor(convertView.getContext().getResources().getColor(R.color.lancherTextColor));
                holder.data = (FMSTextView) convertView.findViewById(R.id.DataText);
                holder.data.setTextColor(convertView.getContext().getResources().getColor(R.color.lancherTextColor));
                holder.icon = (ImageView) convertView.findViewById(R.id.Icon);
                holder.iconProgress = (ProgressBar) convertView.findViewById(R.id.IconProgressBar);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            TPBookmark bookmark = getItem(position);

            if(bookmark != null){

                //set icon
                holder.icon.setVisibility(View.VISIBLE);
                TPDocument document = bookmark.document();
                if( document != null ) {
                    setImageFromAsset(document.thumbnail(), holder.icon, holder.iconProgress);
                }

                //set title
                holder.title.setText(bookmark.document().title());

                // set date
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
                // The pattern gives a two-digit month, day and year separated by slashes, using
                // the default locale.
                String dateString = sdf.format(bookmark.dateAdded());
                holder.data.setText(dateString);
            }

            // Assigned even when the item is null, so the holder never points at a row's earlier
            // bookmark.
            holder.bookmark = bookmark;

            return convertView;
        }

        // Implementation
        private void setImageFromAsset(final TPAsset asset, final ImageView imageView, final ProgressBar progressBar) {
            // The spinner shows until the thumbnail is set locally or the download callback runs.
            // After the callback it is hidden even if the file is still missing. The image view's
            // tag names the asset the row shows, so a recycled row ignores an earlier download.
            imageView.setTag(asset);
            progressBar.setVisibility(View.VISIBLE);
            // A thumbnail already on disk is shown straight away with no download.
            if (localAssetExists(asset)) {
                imageView.setImageURI(asset.localURL());
                progressBar.setVisibility(View.GONE);
            } else {
                // Download the thumbnail and show it once it is available
                asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null,
                    new Runnable() {
                        @Override
                        public void run() {
                            // The completion runnable may run off the main thread, so the view
                            // work is posted to the UI thread, and only while the fragment is
                            // still attached.
                            TPMainActivity activity = (TPMainActivity) getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // This is a reference comparison with the tag set above;
                                        // if the row has since been bound to another asset, this
                                        // result is dropped.
                                        if (imageView.getTag() != asset) {
                                            return;
                                        }
                                        progressBar.setVisibility(View.GONE);
                                        // The file is checked again because the callback also runs
                                        // when no file was written, and in that case the spinner
                                        // is hidden and no image is set.
                                        if (localAssetExists(asset)) {
                                            imageView.setImageURI(asset.localURL());
                                        }
                                    }
                                });
                            }
                        }
                    }, null);
            }
        }

        /**
         * Any exception while building the path, for example from a null local URL, counts as the
         * file not existing.
         */
        private boolean localAssetExists(TPAsset asset) {
            boolean fileExists = false;
            if (asset != null) {
                try {
                    fileExists = (new File(asset.localURL().getPath())).exists();
                } catch (Exception e) {
                }
            }
            return fileExists;
        }
    }

}
