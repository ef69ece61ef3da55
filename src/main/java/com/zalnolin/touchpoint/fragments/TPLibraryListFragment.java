/*
 * Shows the user's library list and routes taps on it. onViewCreated creates a TPLibraryListHelper
 * with this fragment as its callbacks, the loading indicator, the vertical RecyclerView and a logo
 * title bar, and it hides the shared toolbar until onDestroyView restores it. Each time the view
 * appears with a valid user, the helper fetches the list, calling onStartFetching and then either
 * onListFetching with the JSON text or onErrorFromFetching. onListFetching parses and sorts the
 * items into a new adapter, but only while this fragment is the visible one. Adapter clicks open a
 * library fragment, present the details fragment, or pass the add request to the main activity.
 */
package com.zalnolin.touchpoint.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.controls.BottomSpaceItemDecorator;
import com.zalnolin.touchpoint.controls.TPLibraryListAdapter;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPLibraryListHelper;
import com.zalnolin.touchpoint.model.TPLibraryListItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TPLibraryListFragment extends TPFragment implements TPLibraryListAdapter.LibraryClickListener,
        TPLibraryListHelper.LibraryListCallbacks {

    private RecyclerView recyclerView;
    private View rootView;
    /**
     * Created in onViewCreated only when an activity is attached; viewDidAppear uses it.
     */
    public TPLibraryListHelper helper;
    private FMSActivityIndicator activityIndicator;
    private String authToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tplibrary_list_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            helper = new TPLibraryListHelper(fragmentActivity, this);
            activityIndicator = new FMSActivityIndicator(fragmentActivity);
        }
        recyclerView = rootView.findViewById(R.id.recyclerViewTpLibrary);

        if (getNavigationController() != null) {
            getNavigationController().setToolbarHidden(true);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // Adds 30 to the bottom of list items through BottomSpaceItemDecorator.
        recyclerView.addItemDecoration(new BottomSpaceItemDecorator(30));

        initTitleBar();
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        // The list is fetched again every time the view appears, but only for a valid session
        // user.
        if (TPAuthSession.getInstance().getUser().isValid()) {
            helper.fetchLibraryList();
        }
    }

    /**
     * Received List Json , parse and create models to apply into list
     *
     * @param clientListjson
     * @return List<TPLibraryListItem> models for list item
     */
    private List<TPLibraryListItem> getLibrariesListFromJson(String clientListjson) {
        // Expects an object with "success", a "sort-order" array of ids and a "libraries" object
        // keyed by id. Each value is mapped by Gson to a TPLibraryListItem whose id is set from
        // its key. Empty text, unparsable JSON or a false success flag yield an empty list. A
        // JSONException partway through the libraries keeps the items already added.
        List<TPLibraryListItem> listLibraries = new ArrayList<>();
        JSONObject jsonRoot = null;
        if (!TextUtils.isEmpty(clientListjson)) {
            Map<String, Integer> sortorderMap = new HashMap<>();
            try {
                jsonRoot = new JSONObject(clientListjson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonRoot != null) {
                boolean success = jsonRoot.optBoolean("success", false);
                if (success) {
                    try {
                        JSONArray jsonSortorder = jsonRoot.optJSONArray("sort-order");
                        if (jsonSortorder != null) {
                            for (int i = 0; i < jsonSortorder.length(); i++) {
                                sortorderMap.put(jsonSortorder.getString(i), i);
                            }
                        }
                        JSONObject libraries = jsonRoot.optJSONObject("libraries");
                        if (libraries != null) {
                            Iterator<String> keys = libraries.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (key != null) {
                                    JSONObject jsonLibrary = libraries.getJSONObject(key);
                                    Gson gson = new Gson();
                                    TPLibraryListItem libraryListItem = gson.fromJson(jsonLibrary.toString(), TPLibraryListItem.class);
                                    libraryListItem.setId(key);
                                    listLibraries.add(libraryListItem);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Items are ordered by their index in sort-order, and ids absent from it count as 0.
            // For example, with sort-order ["b","a"] and libraries a, b and c, the positions are
            // b=0, c=0 and a=1, so b and c come before a.
            Collections.sort(listLibraries, (o1, o2) -> {
                Integer position1 = sortorderMap.get(o1.getId());
                position1 = position1 != null ? position1 : 0;
                Integer position2 = sortorderMap.get(o2.getId());
                position2 = position2 != null ? position2 : 0;
                // Both positions are small non-negative array indices, so the subtraction cannot
                // overflow.
                return position1 - position2;
            });
        }

        return listLibraries;

    }

    /**
     * Init titlebar
     */
    private void initTitleBar() {
        TPMainActivity mainActivity = (TPMainActivity) getActivity();
        if (null == mainActivity) {
            return;
        }
        final FMSNavigationItem navigationItem = getNavigationItem();
        mainActivity.configureHamburgerMenu(navigationItem);

        ImageView logoHeaderView = new ImageView(mainActivity);
        LinearLayout.LayoutParams logoHeaderParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Adds a left margin of 20 pixels to the logo so it is not flush against the hamburger
        // menu.
        logoHeaderParam.setMargins(20, 0, 0, 0);
        logoHeaderView.setLayoutParams(logoHeaderParam);
        logoHeaderView.setAdjustViewBounds(true);
        logoHeaderView.setImageResource(R.drawable.library_list_banner_logo);

        List<FMSBarButtonItem> leftItems = new ArrayList<>();
        leftItems.add(new FMSBarButtonItem(getActivity(), logoHeaderView));

        navigationItem.setLeftItems(leftItems);
    }

    @Override
    public void onStartFetching() {
        activityIndicator.show();
    }

    @Override
    public void onListFetching(String responseString) {
        // The indicator is dismissed before the visibility check, so it is hidden even when the
        // response is dropped.
        activityIndicator.dismiss();
        FMSNavigationController navigationController = getNavigationController();

        // The response is ignored when no navigation controller exists or another fragment is on
        // top.
        if (null == navigationController || navigationController.getVisibleFragment() != this) {
            return;
        }
        getLibrariesListFromJson(responseString);
        List<TPLibraryListItem> listItems = getLibrariesListFromJson(responseString);
        TPLibraryListAdapter listAdapter = new TPLibraryListAdapter(Glide.with(this), this);
        listAdapter.setSourceList(listItems);
        recyclerView.setAdapter(listAdapter);
    }

    @Override
    public void onErrorFromFetching(String errorMessage) {
        activityIndicator.dismiss();
    }

    @Override
    public void onLibraryAddClick() {
        TPMainActivity mainActivity = (TPMainActivity) getActivity();

        if (null == mainActivity) {
            return;
        }

        mainActivity.addLibraryManager.showAlertOnAddLibrary();
    }

    @Override
    public void onLibraryClick(TPLibraryListItem data) {
        TPMainActivity mainActivity = (TPMainActivity) getActivity();
        if (mainActivity != null) {
            // Reuses this fragment's own argument bundle when it has one. The added "UniqueID" and
            // "baseUrl" keys are the ones TPLibraryFragment reads.
            Bundle bundle = getArguments();
            if (bundle == null) {
                bundle = new Bundle();
            }
            String libraryId = data.getId();
            bundle.putString("UniqueID", libraryId);
            // The base URL is derived from the library id through TP.
            bundle.putString("baseUrl", TP.getServerUrlForLibraryIdentifier(libraryId).toString());

            TPStandardLibraryFragment libraryFragment = new TPStandardLibraryFragment();
            libraryFragment.setArguments(bundle);
            mainActivity.showNextFragment(libraryFragment);
        }
    }

    @Override
    public void onDestroyView() {
        FMSNavigationController navigationController = getNavigationController();
        if (null != navigationController) {
            // Shows the toolbar again that onViewCreated hid.
            navigationController.setToolbarHidden(false);
        }
        super.onDestroyView();
    }

    @Override
    public void onLibraryInfoClick(TPLibraryListItem data) {
        // The tapped item's details URL, title and id travel to the details fragment through
        // getInstance.
        TPLibraryDetailsFragment detailsFragment = TPLibraryDetailsFragment.getInstance(data);
        present(detailsFragment, true, null);
    }
}
