/*
 * Lists a category found by its "categoryId" argument and turns row clicks into navigation. A
 * subcategory with more than one visible item opens another instance of this fragment. A
 * subcategory whose single visible item is a document, or a plain document, is opened by the main
 * activity. The fragment registers with DocumentFactory in onViewCreated and unregisters in
 * onDestroyView; when data changes, showDocumentsList rebuilds the adapter and the click array.
 * The navigation toolbar is hidden when a category is set up and again each time the view appears.
 */
package com.zalnolin.touchpoint.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.controls.OnDataChangedListener;
import com.zalnolin.touchpoint.controls.TPKnowledgeUICategoryAdapter;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.ArrayList;

public class TPKnowledgeUICategoryFragment
    extends TPFragment
    implements OnDataChangedListener

{

    private TPKnowledgeUICategoryAdapter adapter;
    /**
     * Resolved from "categoryId". It stays null if the argument is missing or unknown, and then no
     * adapter or items are set.
     */
    TPCategory category;
    ListView listView;
    View rootView;
    /**
     * Visible items of category in list order; categoryItemClicked indexes it by row position.
     */
    TPIndexNode[] items;

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
            R.layout.fragment_ppd_category,
            container,
            false);
        return rootView;
    }

    @Override
    public void onViewCreated(
        View view,
        Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView)rootView.findViewById(R.id.ppd_category_listview);

        // This registration is paired with the removal in onDestroyView.
        DocumentFactory factory = DocumentFactory.getInstance();
        if (factory != null) {
            factory.addOnDataChangedListener(this);
        }

        Bundle args = getArguments();
        if (args != null) {
            category =
                TPCategory.categoryWithIdentifier(
                    args.getString("categoryId"));
            if (category != null) {
                setTitle(category.title());
                adapter =
                    new TPKnowledgeUICategoryAdapter(
                        this,
                        category);
                listView.setAdapter(adapter);

                // Enforce visibility constraints
                ArrayList<TPIndexNode> visibleItems =
                    new ArrayList<>();

                // Only visible items are kept: 5 items with 2 hidden give a 3-element array.
                for (TPIndexNode item: category.items()) {
                    if (item.isVisible()) {
                        visibleItems.add(item);
                    }
                }

                items = visibleItems.toArray(new TPIndexNode[0]);
            }
            // The toolbar is hidden here only when arguments exist; viewWillAppear hides it again
            // in every case.
            FMSNavigationController nc = getNavigationController();
            if (nc != null) {
                nc.setToolbarHidden(true);
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        DocumentFactory factory = DocumentFactory.getInstance();
        if (factory != null) {
            factory.removeOnDataChangedListener(this);
        }
    }

    /**
     * Errors and the start of loading are ignored; of the factory callbacks here, only
     * showDocumentsList does anything.
     */
    @Override
    public void onErorr(String message)
    {

    }

    @Override
    public void startInitData(boolean isLoadingFromCache)
    {

    }

    public void categoryItemClicked(int position)
    {
        // Positions at or past items.length are ignored.
        if (position < items.length) {
            TPMainActivity activity =
                (TPMainActivity)getFragmentActivity();

            if (items[position] instanceof TPCategory) {
                TPCategory category =
                    (TPCategory)items[position];
                TPIndexNode[] visibleItems =
                    category.visibleItems().toArray(new TPIndexNode[0]);

                // With more than one visible item, the subcategory is pushed as a new list. With
                // exactly one visible item that is a document, the document opens directly, so the
                // user skips a one-row list. With no visible items, or one that is not a document,
                // nothing happens.
                if (visibleItems.length > 1) {
                    TPKnowledgeUICategoryFragment fragment =
                        new TPKnowledgeUICategoryFragment();
                    Bundle args = new Bundle();
                    args.putString(
                        "categoryId",
                        category.identifier());
                    // The current title goes along as the upper line of the child's two-line
                    // title.
                    args.putString(
                        "tp_twoline_top_name",
                        this.category.title());
                    fragment.setArguments(args);

                    FMSNavigationController nc = getNavigationController();
                    if (nc != null) {
                        nc.push(fragment, true);
                    }
                } else if (visibleItems.length > 0 && visibleItems[0] instanceof  TPDocument) {
                    TPDocument document = (TPDocument)visibleItems[0];
                    if (activity != null) {
                        // The document opens with this list's category identifier, not the
                        // subcategory's.
                        activity.openDocument(
                            document,
                            this.category.identifier());
                    }
                }
            } else if (items[position] instanceof TPDocument) {
                TPDocument document = (TPDocument)items[position];
                if (activity != null) {
                    activity.openDocument(
                        document,
                        this.category.identifier());
                }
            }
        }
    }

    @Override
    public void updateDocumentsList(){

    }

    @Override
    public void viewWillAppear(boolean animated)
    {
        super.viewWillAppear(animated);

        FMSNavigationController nc = getNavigationController();
        if (nc != null) {
            nc.setToolbarHidden(true);
        }

        TPMainActivity mainActivity =
            (TPMainActivity)getActivity();

        if (mainActivity != null) {
            // Each time the list appears, the main activity is asked to make sure the library is
            // up to date.
            mainActivity.ensureLibraryIsUpdated();
        }
    }

    @Override
    public void showDocumentsList(){
        // New data may add, remove or hide items, so the rows and the click array are built
        // again from the category when DocumentFactory reports it, keeping the list's place.
        int firstVisible = listView.getFirstVisiblePosition();
        adapter = new TPKnowledgeUICategoryAdapter(this, category);
        listView.setAdapter(adapter);
        // setAdapter resets the scroll position, so the first visible row is restored afterwards.
        listView.setSelection(firstVisible);
        items = category.visibleItems().toArray(new TPIndexNode[0]);
    }

    @Override
    public void updateFeatures(){

    }

    @Override
    public void setTitle(String title)
    {
        // Does nothing without a navigation bar.
        if (getNavigationController() != null &&
            getNavigationController().getNavigationBar() != null) {

            FMSNavigationItem item = getNavigationItem();
            // With the two-line setting, the parent's name from "tp_twoline_top_name" is shown
            // above this title. This needs both the arguments and the main activity; otherwise no
            // title is set.
            if (getResources().getBoolean(R.bool.tp_use_twoline_title_view)) {
                TPMainActivity mainActivity =
                    (TPMainActivity)getFragmentActivity();
                Bundle args = getArguments();
                if (args != null && mainActivity != null) {
                    item.setTitleView(
                        mainActivity.createTwoLineTitleView(
                            args.getString("tp_twoline_top_name"),
                            title));
                }
            } else {
                item.setTitle(title);
            }
        }
    }
}
