/*
 * Abstract base for fragments that show a single library. onViewCreated reads the "UniqueID" and
 * "baseUrl" arguments and initializes the shared DocumentFactory, passing this fragment as the
 * data-change listener. ensureLibraryIsUpdated either initializes the factory when none exists or,
 * when online with a valid user, has it clear its cache and download again, and then stores the
 * factory's library in the library field. updateTPToolbar dereferences that field, so library must
 * be set before it runs. It builds the library's tab bar on the navigation controller's toolbar,
 * whose items getToolbarItems then exposes. Subclasses supply openCategory.
 */
package com.zalnolin.touchpoint.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.controls.OnDataChangedListener;
import com.zalnolin.touchpoint.controls.actionbar.TPActionBarController;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.TPActionBar;

import java.util.List;

/**
 * Base Fragment class for Touchpoint libraries.
 */
public abstract class TPLibraryFragment extends TPFragment implements OnDataChangedListener {

    protected TPLibrary library;
    /**
     * Set to true by showYoureAllSetDialogOnResume; this class neither reads nor clears it.
     */
    protected boolean showYoureAllSetDialogOnResume;

    /**
     * Captured from the navigation controller in updateTPToolbar; it is null until then, so
     * getToolbarItems returns null.
     */
    private FMSToolbar toolbar;
    FMSActivityIndicator activityIndicator;
    TPActionBarController controller;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Missing argument keys leave these as empty strings, so initFactory receives "" rather
        // than null.
        String uniqueID = "";
        String baseUrl = "";
        String username = "";

        Bundle bundle = getArguments();

        if (bundle != null) {
            bundle = getArguments();

            if (bundle.containsKey("UniqueID")) {
                uniqueID = bundle.getString("UniqueID");
            }
            if (bundle.containsKey("baseUrl")) {
                baseUrl = bundle.getString("baseUrl");
            }
            if (bundle.containsKey("username")) {
                username = bundle.getString("username");
            }
        }

        FragmentActivity fragmentActivity = getActivity();
        // With no activity attached, neither the indicator nor the factory is set up.
        if (fragmentActivity != null) {
            activityIndicator = new FMSActivityIndicator(fragmentActivity);
            DocumentFactory.initFactory(fragmentActivity, uniqueID, this, baseUrl);
        }
    }

    public void showYoureAllSetDialogOnResume() {
        showYoureAllSetDialogOnResume = true;
    }

    public void showTermsOfServiceFragment() {
        TPTermsOfServiceFragment tosFragment = new TPTermsOfServiceFragment();
        present(tosFragment, true, null);
    }

    public void ensureLibraryIsUpdated() {
        FMSLog.v("TPLibraryFragment.ensureLibraryIsUpdated()");

        DocumentFactory documentFactory = DocumentFactory.getInstance();

        // When no factory exists it is initialized from the same arguments as in onViewCreated.
        // The local documentFactory stays null on this path, so library is not assigned during
        // this call.
        if (documentFactory == null) {
            String uniqueID = "";
            String baseUrl = "";
            String username = "";

            Bundle bundle = getArguments();

            if (bundle != null) {
                bundle = getArguments();

                if (bundle.containsKey("UniqueID")) {
                    uniqueID = bundle.getString("UniqueID");
                }
                if (bundle.containsKey("baseUrl")) {
                    baseUrl = bundle.getString("baseUrl");
                }
                if (bundle.containsKey("username")) {
                    username = bundle.getString("username");
                }
            }

            DocumentFactory.initFactory(getActivity(), uniqueID, this, baseUrl);
        } else if (FMSUtils.isOnline()) {
            // clean the cache and download new modification of current library
            if (TPAuthSession.getInstance().getUser().isValid()) {
                documentFactory.cleanCacheAndDownload();
            }
        }
        if (documentFactory != null) {
            library = documentFactory.library();
        }
    }

    /**
     * Based on the current library's information from server,
     * it will show the library tabs.
     */
    void updateTPToolbar() {

        TPMainActivity mainActivity = (TPMainActivity) getActivity();
        FMSNavigationController navigationController = getNavigationController();

        // library must already be non-null here, normally through ensureLibraryIsUpdated.
        TPActionBar library_tab_bar = library.getToolbar();

        if (navigationController != null) {
            toolbar = navigationController.getToolbar();
            // The toolbar is hidden exactly when the library defines no tab bar.
            navigationController.setToolbarHidden(library_tab_bar == null);
        }

        if (null == library_tab_bar || mainActivity == null || toolbar == null) {
            return;
        }

        // The controller fills the navigation toolbar with the library's tab buttons and is then
        // resumed against the main activity.
        controller = new TPActionBarController(mainActivity, toolbar, library_tab_bar);
        controller.initToolBarButtons();
        controller.onResume(mainActivity);

    }

    @Override
    public List<FMSBarButtonItem> getToolbarItems() {
        return toolbar == null ? null : toolbar.getItems();
    }

    /**
     * Opens the given category.
     * @param category specific non-null TPCategory
     */
    public abstract void openCategory(TPCategory category);

}
