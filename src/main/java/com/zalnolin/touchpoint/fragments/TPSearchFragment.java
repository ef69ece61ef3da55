/*
 * Lets the user search the library by document title and open a result. onViewCreated adds a
 * navigation bar with a close button and attaches a SearchResultAdapter to the list. It then keeps
 * that adapter's filter in mFilter, wires the search field, and searches at once if the field
 * already holds enough text. Typing, the field's left icon, the keyboard's search action and
 * onResume all go through search(), which hands the text to the filter. The filter queries the
 * library off the UI thread, and publishResults replaces the list content with sorted matches.
 * Tapping a row dismisses the fragment with a Runnable that hides the keyboard and opens the
 * document through TPMainActivity.
 */
package com.zalnolin.touchpoint.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSClearableEditText;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.TPSearchTerm;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class TPSearchFragment extends TPFragment {

    private static final String TAG = "TPSearchFragment";

    /**
     * Assigned only in initSearchEditText, so enoughToSearch and search rely on onViewCreated
     * having run first.
     */
    private FMSClearableEditText editTextSearch = null;

    private ListView listViewSearchResult;

    private Filter mFilter;

    private String searchString = "";

    private boolean isSetSortAZ = true;

    /**
     * Kept from onCreateView so onViewCreated and initSearchEditText can look up child views in
     * it.
     */
    private View rootView;

    /**
     * Minimum number of characters before typing triggers a search: "ab" searches, while "a"
     * clears the list.
     */
    private static final int mThreshold = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search_library_layout, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Here we add the navigationBar
        FragmentActivity activity = getActivity();
        // Without an activity nothing is wired up, so the list, filter and search field stay
        // unset.
        if (activity == null) {
            return;
        }

        String title = getString(R.string.fpa_search_library);

        FMSNavigationBar navigationBar = (FMSNavigationBar) view.findViewById(com.zalnolin.fmslib.R.id.navigationBar);
        navigationBar.setTitle(title);

        ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
        FMSBarButtonItem doneButton = new FMSBarButtonItem(activity, getResources().getDrawable(com.zalnolin.fmslib.R.drawable.fms_x), new FMSDebouncingOnClickListener() {
            @Override
             public void doClick(View v) {
                dismiss(true, null);
            }
        });

        rightItems.add(doneButton);
        navigationBar.setRightItems(rightItems);

        listViewSearchResult = (ListView) rootView.findViewById(R.id.ListViewSearchResult);
        listViewSearchResult.setAdapter(new SearchResultAdapter(activity, android.R.layout.simple_list_item_1));
        // The document is read from the adapter before dismissing; the Runnable given to dismiss
        // then hides the keyboard and opens that document.
        listViewSearchResult.setOnItemClickListener((parent, view1, position, id) -> {
            TPDocument document = (TPDocument) listViewSearchResult.getAdapter().getItem(position);
            dismiss(true, () -> {
                FMSDevice.hideVirtualKeyboard(view1);
                openDocument(document);
            });
        });


        RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
        mainLayout.setBackgroundColor(ContextCompat.getColor(activity, (R.color.fpa_audio_bg)));

        // Order matters: initFilter reads the adapter set just above, and the early search needs
        // both mFilter and editTextSearch to be assigned.
        initFilter();
        initSearchEditText();
        if(enoughToSearch()) {
            search();
        }
    }

    /**
     * getFilter builds a new SearchResultFilter on each call, so one instance is kept for every
     * search; on a single Filter instance, a new filter() call cancels earlier requests that have
     * not yet run.
     */
    private void initFilter() {
        SearchResultAdapter adapter = ((SearchResultAdapter)listViewSearchResult.getAdapter());
        if (adapter == null) {
            mFilter = null;
            return;
        }
        mFilter = adapter.getFilter();
    }

    private void initSearchEditText() {
        editTextSearch = (FMSClearableEditText) rootView.findViewById(R.id.searchText);
        // The left icon searches without the two-character check, so a single character can be
        // searched this way; the right icon only empties the result list.
        editTextSearch.setListenerLeft( v -> {
            search();
        });
        editTextSearch.setListenerRight(() -> {
            TPSearchFragment.this.clearSearchResultList();
        });
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every edit re-runs the query. For example, deleting "ab" down to "a" empties the
            // list instead of leaving stale results.
            @Override
            public void afterTextChanged(Editable s) {
                if(enoughToSearch()){
                    TPSearchFragment.this.search();
                }
                else{
                    TPSearchFragment.this.clearSearchResultList();
                }
            }
        });

        editTextSearch.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Like the left icon, the keyboard's search action ignores the threshold. Returning false
        // leaves the action unconsumed for any other handling.
        editTextSearch.setOnEditorActionListener((v, actionId, event) -> {
            Log.v(FMSApplication.APP_LOG_TAG, "OnEditorAction: action" + actionId);
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                FMSDevice.hideVirtualKeyboard(v);
                search();
            }
            return false;
        });
    }

    public boolean enoughToSearch() {
        Editable searchText = editTextSearch.getText();
        return searchText != null && searchText.length() >= mThreshold;
    }

    /**
     * Runs the filter on the current text; empty text or a missing filter clears the list instead,
     * so an empty query never reaches the library.
     */
    private void search() {
        SearchResultAdapter adapter = (SearchResultAdapter) listViewSearchResult.getAdapter();
        if (adapter == null) {
            return;
        }
        Editable searchText = editTextSearch.getText();
        String string = "";
        if (searchText != null) {
            string = searchText.toString();
        }
        if (mFilter != null && !string.isEmpty()) {
            mFilter.filter(string);
        } else {
            clearSearchResultList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (enoughToSearch()) {
            search();
        }
    }

    /**
     * ArrayAdapter.clear notifies the ListView by default, so the rows disappear at once.
     */
    private void clearSearchResultList() {
        SearchResultAdapter adapter = (SearchResultAdapter) listViewSearchResult.getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.clear();
    }

    /**
     * Only a TPMainActivity host can open documents; with any other host, or none, nothing
     * happens.
     */
    public void openDocument(TPDocument document) {
        if(getActivity() != null && getActivity() instanceof TPMainActivity) {
            TPMainActivity mainActivity = (TPMainActivity) getActivity();
            mainActivity.openDocument(document, null);
        }
    }

    /**
     * Holds the current matches. Rows are built from a custom layout in getView, so the
     * simple_list_item_1 resource given to the constructor is not used for display.
     */
    private class SearchResultAdapter extends ArrayAdapter<TPDocument> {

        /**
         * Row views cached in each row's tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            FMSTextView title;
            FMSTextView category;
            ImageView icon;
            ProgressBar iconProgress;
            TPDocument document;
        }

        /**
         * Created lazily from the parent's context on the first getView call.
         */
        private LayoutInflater mInflater;

        public SearchResultAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public void sort(Comparator<? super TPDocument> comparator) {
            super.sort(comparator);
        }

        /**
         * Sorts by title, then by the title of the first category in each set's iteration order.
         * The one-slot array is reused, but cat1 is read before the second call overwrites it. A
         * document without categories reads null there and counts as a blank title, as its row
         * shows.
         */
        @Override
        public void addAll(Collection<? extends TPDocument> collection) {
            super.addAll(collection);
            this.sort((doc1, doc2) -> {
                // String.compareTo is case-sensitive: "Zebra" sorts before "apple" because
                // uppercase letters have lower code points.
                int compResult = doc1.title().compareTo(doc2.title());
                if (compResult==0) {
                    TPCategory[] array= new TPCategory[1];
                    TPCategory cat1 = doc1.categories().toArray(array)[0];
                    TPCategory cat2 = doc2.categories().toArray(array)[0];
                    // Example: two documents titled "Intro", in categories "Sales" and "Admin",
                    // end up with "Admin" first.
                    compResult = (cat1 == null ? "" : cat1.title()).compareTo(cat2 == null ? "" : cat2.title());
                }
                return compResult;
            });
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            return new SearchResultFilter();
        }

        /**
         * A recycled view keeps its ViewHolder in the tag. Each field is rewritten for the new
         * position, so old values don't leak into another document's row.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            if (mInflater == null)
                mInflater = LayoutInflater.from(parent.getContext());

            if (view == null) {
                view = mInflater.inflate(R.layout.search_library_list_item_icon_text, parent, false);
                holder = new ViewHolder();
                holder.title = (FMSTextView) view.findViewById(R.id.Text);
                holder.title.setTextColor(view.getContext().getResources().getColor(R.color.lancherTextColor));
                holder.category = (FMSTextView) view.findViewById(R.id.CategoryText);
                holder.category.setTextColor(view.getContext().getResources().getColor(R.color.lancherTextColor));
                holder.icon = (ImageView) view.findViewById(R.id.Icon);
                holder.iconProgress = (ProgressBar) view.findViewById(R.id.IconProgressBar);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final TPDocument document = getItem(position);
            // The icon is made visible again on every bind.
            holder.icon.setVisibility(View.VISIBLE);
            // A null item leaves whatever the recycled row last showed.
            if (document != null) {
                setImageFromAsset(document.thumbnail(), holder.icon, holder.iconProgress);
                holder.title.setText(document.title());

                Set<TPCategory> categories =  document.categories();
                if( categories==null || categories.isEmpty()) {
                    holder.category.setText("");
                } else {
                    // Takes the first category in the set's iteration order, the same one the sort
                    // in addAll compares.
                    TPCategory category = (TPCategory) categories.toArray()[0];
                    holder.category.setText(category.title());
                }
                holder.document = document;
            }

            return view;
        }

        private void setImageFromAsset(final TPAsset asset, final ImageView imageView, final ProgressBar progressBar) {

            // The image view's tag names the asset the row shows, so a recycled row ignores an
            // earlier download.
            imageView.setTag(asset);
            progressBar.setVisibility(View.VISIBLE);
            // A file already on disk is shown directly. Otherwise the asset is downloaded at
            // user-interactive priority and the callback moves back to the UI thread through the
            // activity.
            if(localAssetExists(asset)) {
                imageView.setImageURI(asset.localURL());
                progressBar.setVisibility(View.GONE);
            } else {
                asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null, () -> {
                    final TPMainActivity mainActivity = (TPMainActivity) getActivity();
                    if(mainActivity != null) {
                        mainActivity.runOnUiThread(() -> {
                            if (imageView.getTag() != asset)
                                return;
                            progressBar.setVisibility(View.GONE);
                            // Checked again after the download because the file may still be
                            // missing; the spinner is hidden either way, leaving whatever image
                            // the view already had.
                            if (localAssetExists(asset)) {
                                imageView.setImageURI(asset.localURL());
                            }
                        });
                    }
                }, null);
            }
        }

        /**
         * Any exception while resolving or checking the path, like a null asset, counts as no
         * local file.
         */
        private boolean localAssetExists(TPAsset asset) {
            boolean exists = false;
            if(asset != null) {
                try {
                    File file = new File(asset.localURL().getPath());
                    exists = file.exists();
                } catch (Exception ignore) {
                }
            }
            return exists;
        }

        /**
         * Filter runs performFiltering on its own worker thread, then publishResults on the UI
         * thread.
         */
        private class SearchResultFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                TPLibrary library = DocumentFactory.getInstance().library();
                if(library != null) {
                    // Asks the library for documents whose titles match the typed text with the
                    // exact search type.
                    Set<TPDocument> searchResult = library.documentsWithTitleContainingSearchTerm(new TPSearchTerm(constraint.toString(), TPSearchTerm.SearchType.SearchTypeExact));
                    // Don't return documents that are not ultimately available
                    Set<TPDocument> unavailableDocuments = new HashSet<>();
                    // Unavailable documents are collected first and removed after the loop, so the
                    // set is not changed while the for-each iterates over it.
                    for (TPDocument doc : searchResult) {
                        if (!doc.isUltimatelyAvailable())
                            unavailableDocuments.add(doc);
                    }
                    searchResult.removeAll(unavailableDocuments);
                    filterResults.values = searchResult;
                    // With no library, values stays null and count stays 0, which publishResults
                    // treats as an empty list.
                    filterResults.count = searchResult.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. Clearing first means the new results replace the old
                // ones, and addAll sorts them. Without a library there are no values: the list
                // stays empty.
                clear();
                if (results.values != null)
                    addAll((Set<TPDocument>) results.values);
            }
        }
    }

}
