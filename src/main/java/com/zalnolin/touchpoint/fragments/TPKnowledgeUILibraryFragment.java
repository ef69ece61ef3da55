/*
 * Shows the top-level knowledge library as a list of root categories and drives the navigation
 * that starts from it: opening categories and documents, the favorite-store prompts, logout and
 * the terms-of-service check. onViewCreated reads the fragment arguments into shared singletons
 * (DocumentFactory, TouchpointControl), opens any requested document, and then calls
 * setListAdapter and viewDidAppear. DocumentFactory callbacks (startInitData, showDocumentsList,
 * updateDocumentsList, onErorr) update the inherited library field, the list and the activity
 * indicator. The listener is registered in onResume and removed in onDestroy. Favorite-location
 * prompt state is kept per library in FMSPreferences, under the library identifier as the
 * preferences name.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.constraintlayout.widget.Guideline;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.controls.TPKnowledgeUILibraryAdapter;
import com.zalnolin.touchpoint.controls.actionbar.TPActionBarController;
import com.zalnolin.touchpoint.fragments.locations.TPInitialStoreLocatorFragment;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.util.Objects;

public class TPKnowledgeUILibraryFragment extends TPLibraryFragment {
    static public final int STARTUP_FAV_LOCATION_REQUEST = 3267;
    /**
     * Preference key recording that the favorite-location prompt has been handled; it is stored
     * under the library identifier, and showDocumentsList moves any old copy from the global
     * "fms_preferences" set into the library's set.
     */
    static public final String kFavoriteLocationPromptShown = "favoriteLocationPrompt";
    /**
     * Created when the fragment is constructed, so posted work runs on that thread's looper;
     * updateFeatures and onConfigurationChanged post to it.
     */
    public final Handler handler = new Handler();
    public Context mContext;
    protected boolean showLogoutButton = false;
    private View rootView;
    private ListView listView;
    private boolean isNeedShowTutorial = false;
    /**
     * Set when the first favorite-location prompt is shown; onResume uses it to show the "later"
     * prompt once after the user comes back without a default location.
     */
    private boolean favoriteLocationPromptWasShown = false;
    private Dialog mTutorialDialog;
    private FMSAlertController favoriteLocationAlertController;
    protected Thread mFillContentThread;
    private View mAllLayout;
    private boolean isClickEventConsuming = false;
    /**
     * Category whose opening waits for the next viewDidAppear; openCategory's first call stores it
     * here instead of pushing.
     */
    private TPCategory categoryToOpen = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FMSLog.v("TPKnowledgeUILibraryFragment.onCreate()");
        super.onCreate(savedInstanceState);
        setTitle("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FMSLog.v("TPKnowledgeUILibraryFragment.onCreateView()");
        // The inflated view is kept in rootView because the later lookups (list, buttons, tutorial
        // views) all go through it rather than the view passed to onViewCreated.
        rootView = inflater.inflate(R.layout.fragment_ppd_library, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FMSLog.v("TPKnowledgeUILibraryFragment.onViewCreated()");
        final Bundle arguments = getArguments();

        // The list view must be found before setListAdapter runs at the end of this method, or the
        // adapter cannot be attached.
        listView = (ListView) rootView.findViewById(R.id.ppd_library_listview);

        initUI();

        if (arguments != null) {
            if (arguments.containsKey("intentSetToShowTutorial")) {
                isNeedShowTutorial = arguments.getBoolean("intentSetToShowTutorial");
            }
            if (arguments.containsKey("showLogoutButton")) {
                showLogoutButton = arguments.getBoolean("showLogoutButton");
            }

            String lTitle = arguments.getString("title");
            if (lTitle != null) {
                setTitle(lTitle);
            }

            TouchpointControl touchpointControl = DocumentFactory.getInstance().getTouchpointControl();
            // Only the exact value "Bookmarks" changes the save method; any other value, or a
            // missing key, leaves the current method in place.
            if (Objects.equals(arguments.getString("documentSaveMethod"), "Bookmarks")) {
                touchpointControl.setDocumentSaveMethod(TouchpointControl.DocumentSaveMethod.Bookmarks);
            }
            if (arguments.containsKey("documentLocation")) {
                String lDocumentLocation = arguments.getString("documentLocation");
                touchpointControl.setDocumentLocation(Uri.parse(lDocumentLocation));
            }

            // The flag is removed from the arguments so the dialog is not shown again when the
            // view is recreated from the same arguments bundle.
            if (showYoureAllSetDialogOnResume || arguments.getBoolean("showAllSetDialog", false)) {
                arguments.remove("showAllSetDialog");
                showYoureAllSetDialogOnResume = false;
                showYoureAllSetDialog();
            }

            if (arguments.containsKey("expandAll")) {
                DocumentFactory.getInstance().setShowAllExpanded(arguments.getBoolean("expandAll"));
            }

            if (arguments.containsKey("memberAvailableIds")) {
                DocumentFactory.getInstance().setMemberAvailableIds(arguments.getString("memberAvailableIds"));
            }
        }

        initTitleBar();
        initButtons();

        // A NoSuchFieldError from the logout button's resource id is caught and ignored, which
        // leaves the button unconfigured.
        final FMSTextView logoutBtn;
        try {
            logoutBtn = (FMSTextView) rootView.findViewById(R.id.lancher_login_btn_logout);

            if (logoutBtn != null) {
                if (!showLogoutButton) {
                    logoutBtn.setVisibility(View.GONE);
                } else {
                    logoutBtn.setVisibility(View.VISIBLE);
                }
                logoutBtn.setEnabled(true);
                logoutBtn.setOnClickListener(v -> showLogoutDialog());
            }
        } catch (NoSuchFieldError e) {
        }

        if (arguments != null) {
            // A "url" argument takes precedence; "searchResult" is only checked when no url was
            // passed, and an unknown identifier opens nothing.
            if (arguments.containsKey("url")) {
                Uri url = arguments.getParcelable("url");
                TPMainActivity lFragmentActivity = (TPMainActivity) getActivity();
                if (lFragmentActivity != null && url != null) {
                    lFragmentActivity.openDocumentWithUrl(url);
                }
            } else if (arguments.containsKey("searchResult")) {
                final String searchResult = arguments.getString("searchResult");
                Log.d(FMSApplication.APP_LOG_TAG, "Opened with searchResult: " + searchResult);
                TPDocument doc = TPDocument.documentWithIdentifier(searchResult);
                if (doc != null) {
                    openDocument(doc);
                }
            }
        }

        // For a valid user, the terms-of-service version is fetched asynchronously and compared
        // with the version stored in the TouchpointControl preferences; only a different version
        // triggers fetching the full terms.
        if (TPAuthSession.getInstance().getUser().isValid())
        {
            DocumentFactory lDocFactory = DocumentFactory.getInstance();
            TPProtocol.fetchTermsOfServiceVersion((version) -> {
                if (version != null) {
                    String lPreferencesName = lDocFactory.getTouchpointControl().getPreferencesName();
                    String lPrevVersions = FMSPreferences.preferenceString(lPreferencesName, "versionOfLastTermsOfService");
                    if (!lPrevVersions.equals(version)) {
                        TPProtocol.fetchTermsOfService(version, () -> {
                            // The version is saved before the terms are shown, so the same version
                            // is not offered again on a later start; the fragment is shown through
                            // runOnUiThread because this callback can arrive off the main thread.
                            FMSPreferences.setPreferenceString(lPreferencesName, "versionOfLastTermsOfService", version);
                            // Display the terms of service on the main thread
                            Activity lActivity = getActivity();
                            if (lActivity != null)
                                lActivity.runOnUiThread(() -> showTermsOfServiceFragment());
                        });
                    }
                }
            });
        }
        FMSNavigationController nav = getNavigationController();
        if (nav != null)
            nav.setToolbarHidden(true);

        // Builds the list from whatever library is already loaded, then runs the appear logic once
        // by hand, which also opens any category queued before the view existed.
        setListAdapter(false);
        viewDidAppear(false);
    }

    @Override
    public void openCategory(final TPCategory category) {

        // The first call only records the category and returns; viewDidAppear later calls back
        // with the pending category, and while a category is pending, calls go through and push
        // immediately.
        if (this.categoryToOpen==null) {
            this.categoryToOpen=category;
            return;
        }

        // Ancestors are opened first by recursion, so the stack is built from the root down. For C
        // inside B inside root A: opening C recurses to B, then to A; A is pushed with the library
        // name, then B and C are pushed with their own titles, all without animation.
        final TPCategory parentCategory=category.parentCategory();
        if (parentCategory!=null)
            openCategory(parentCategory);

        final TPKnowledgeUICategoryFragment fragment=new TPKnowledgeUICategoryFragment();
        final Bundle bundle=new Bundle();
        bundle.putString("categoryId",category.identifier());
        if (parentCategory==null)
            bundle.putString("tp_twoline_top_name",getString(R.string.tp_twoline_library_name));
        else
            bundle.putString("tp_twoline_top_name",category.title());
        fragment.setArguments(bundle);

        FMSNavigationController nav=getNavigationController();
        if (nav!=null)
            nav.push(fragment,false);

    }

    /**
     * <p>
     * Returns whether we should expand to display the contents
     * of a specified TP category.
     * </p>
     *
     * @param category A valid category
     * @return True unless the category has exactly one item
     */
    public boolean isExpandingCategory(final TPCategory category) {
        // Any count other than one expands, including zero. Zero items gives true, three gives
        // true, and one gives false, so that single item is opened directly.
        return (category.items().size() != 1);
    }

    /**
     * <p>
     * A top level category was clicked
     * </p>
     *
     * @param category The category that was clicked
     */
    public void topLevelCategoryClicked(final TPCategory category) {
        if (isExpandingCategory(category)) {
            final TPKnowledgeUICategoryFragment fragment = new TPKnowledgeUICategoryFragment();
            final Bundle bundle = new Bundle();
            bundle.putString("categoryId", category.identifier());
            bundle.putString("tp_twoline_top_name", getString(R.string.tp_twoline_library_name));
            fragment.setArguments(bundle);

            FMSNavigationController nav = getNavigationController();
            if (nav != null)
                nav.push(fragment, true);
        } else {
            // This branch runs only when the category holds exactly one item, so index 0 always
            // exists.
            TPIndexNode[] items = category.items().toArray(new TPIndexNode[0]);
            final TPIndexNode node = items[0];
            // Only documents are opened directly; a nested category is ignored.
            if (node instanceof TPDocument) {
                openDocument((TPDocument) node);
            }
        }
    }

    @Override
    public void setTitle(final String title) {
        // Nothing is set until both a navigation controller and a TPMainActivity host exist. The
        // call made from onCreate returns here if they are not available yet.
        if (getNavigationController() == null) return;
        FMSNavigationItem item=getNavigationItem();
        TPMainActivity lFragmentActivity=(TPMainActivity)getFragmentActivity();
        if (lFragmentActivity==null)
            return;

        // With the two-line title resource enabled, the title argument is not used and the fixed
        // library top and bottom strings are shown instead.
        if (getResources().getBoolean(R.bool.tp_use_twoline_title_view))
        {
            item.setTitleView(lFragmentActivity.createTwoLineTitleView(
                    getString(R.string.tp_twoline_library_top_name),
                    getString(R.string.tp_twoline_library_bottom_name)));
        }
        else
        {
            item.setTitle(title);
        }
    }

    /**
     * Initialize the title bar
     */
    private void initTitleBar() {
        TPMainActivity activity = (TPMainActivity) getActivity();
        if (activity == null) {
            return;
        }
        // The hamburger menu is attached to this fragment's navigation item, so this step needs a
        // navigation item to exist, which is why it runs after initUI.
        activity.configureHamburgerMenu(getNavigationItem());
    }

    /**
     * <p>
     * Connect the buttons to their actions
     * </p>
     */
    protected void initButtons() {

        View b = null;
        try {
            b = rootView.findViewById(R.id.home_button);
        } catch (NoSuchFieldError e) {
            e.printStackTrace();
        }

        // Besides finishing the host activity, the home button clears mContext so the fragment no
        // longer holds on to the old context.
        if (b != null)
            b.setOnClickListener(v -> {
                finish();
                mContext = null;
            });


    }

    /**
     * <p>
     * Initialize the user interface
     * </p>
     */
    protected void initUI() {
        // The tutorial button and salutation are shown only when isNeedShowTutorial is already
        // true at the time of this call; a missing resource id is caught and logged.
        if (isNeedShowTutorial) {
            try {
                final ImageView btnTutorial;
                btnTutorial = (ImageView) rootView.findViewById(R.id.documentsmanager_btn_tutorial);
                btnTutorial.setVisibility(View.VISIBLE);
                btnTutorial.setOnClickListener(v -> {
                });

                final FMSTextView tvSalutaion = (FMSTextView) rootView.findViewById(R.id.documentsmanager_tv_salutation);
                tvSalutaion.setVisibility(View.VISIBLE);
                if (TPAuthSession.getInstance() != null) {
                    // The salutation is the localized title string followed by a space and the
                    // user's first name.
                    tvSalutaion.setText(getString(R.string.documents_salutation_title) + " " + TPAuthSession.getInstance().getUser().getFirstname());
                }
            } catch (NoSuchFieldError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The library layout is made visible again after the rotation, and an open tutorial dialog
        // is dismissed so it does not survive the configuration change.
        updateFeatures();

        if (mTutorialDialog != null && mTutorialDialog.isShowing()) {
            mTutorialDialog.dismiss();
            handler.postDelayed(() -> {
            }, 90);
        }

        if (controller != null) {
            controller.onConfigurationChange();
        }
    }

    public void showLogoutDialog() {
        if (getActivity() == null) {
            return;
        }
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logout);
        dialog.findViewById(R.id.logout_btn_no).setOnClickListener(v -> dialog.dismiss());

        dialog.findViewById(R.id.logout_btn_yes).setOnClickListener(v -> {
            dialog.dismiss();

            // The logout delegate is optional; the host activity is finished whether or not a
            // delegate is set.
            if (TP.getLogoutDelegate() != null) {
                TP.getLogoutDelegate().logout();
            }
            finish();
        });
        dialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        final DocumentFactory documentFactory = DocumentFactory.getInstance();
        // This registration is paired with removeOnDataChangedListener in onDestroy, and it is
        // what routes the DocumentFactory callbacks below to this fragment.
        if (documentFactory != null)
            documentFactory.addOnDataChangedListener(this);

        // When the favorite prompt was shown but the library still has no default location when
        // the user returns, the "later" prompt is shown. That prompt clears the flag, so this
        // happens at most once per first prompt.
        if (favoriteLocationPromptWasShown && library.defaultLocationId().isEmpty()) {
            showSelectLocationLaterDialog();
        }
    }

    @Override
    public void onDestroy() {
        FMSLog.v("TPMainActivity.onDestroy");

        final DocumentFactory documentFactory = DocumentFactory.getInstance();
        if (documentFactory != null)
            documentFactory.removeOnDataChangedListener(this);

        // The activity indicator is dismissed before teardown so it does not stay on screen after
        // the fragment is destroyed.
        activityIndicator.dismiss();
        if (controller != null) {
            controller.destroy();
        }

        super.onDestroy();
    }

    /**
     * To show dialog for new users
     */
    private void showSelectFavoriteLocationDialog() {
        // The flag is set before the prompt is built, so onResume can react once the store locator
        // this prompt opens returns.
        favoriteLocationPromptWasShown = true;
        showPromptWithLogo(getString(R.string.location_dialog_setFavoriteLocation_title),
                getString(R.string.location_dialog_setFavoriteLocation_message),
                R.drawable.ic_location, false);
    }

    private void showSelectLocationLaterDialog() {
        favoriteLocationPromptWasShown = false;
        showPromptWithLogo(getString(R.string.location_dialog_setLocationLater_title),
                getString(R.string.location_dialog_setLocationLater_message),
                R.drawable.ic_location, true);
    }

    public void showYoureAllSetDialog() {
        // Showing this dialog also records the prompt as handled for the current library, so
        // showDocumentsList will not offer the favorite-location prompt again.
        FMSPreferences.setPreferenceBoolean(library.getLibraryIdentifier(), kFavoriteLocationPromptShown, true);

        showPromptWithLogo(getString(R.string.location_dialog_youreAllSet_title),
                getString(R.string.location_dialog_youreAllSet_message),
                R.drawable.ic_location, true);
    }

    /**
     * Builds a custom alert from the select_favorite_location layout. With later false it has an
     * OK action that opens the store locator and a "no" action; with later true it has only an OK
     * action, which records the prompt as handled.
     */
    private void showPromptWithLogo(String title, String message, int logoImage, boolean later) {
        // Only one prompt is shown at a time: a call made while the previous controller is still
        // showing does nothing.
        if (favoriteLocationAlertController != null && favoriteLocationAlertController.isShowing()) {
            return;
        }

        final TPMainActivity fragmentActivity = (TPMainActivity) getActivity();
        if (fragmentActivity == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(fragmentActivity);
        final View content = inflater.inflate(R.layout.select_favorite_location, null, false);
        final FMSTextView tvTitle = (FMSTextView) content.findViewById(R.id.tv_title);
        final FMSTextView tvMessage = (FMSTextView) content.findViewById(R.id.tv_message);
        final ImageView ivLogo = (ImageView) content.findViewById(R.id.iv_logo);
        tvTitle.setText(title);
        tvMessage.setText(message);
        FMSUtils.setImageWithStandardTint(ivLogo, logoImage);

        favoriteLocationAlertController = new FMSAlertController(fragmentActivity, "", content,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        favoriteLocationAlertController.addAction(
                new FMSAlertAction(R.string.dialog_button_ok,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, (markerAction) -> {
                    if (!later) {
                        final TPInitialStoreLocatorFragment fragment = new TPInitialStoreLocatorFragment();
                        final Bundle bundle = new Bundle();
                        // The store locator receives the redirect flag and this library's
                        // identifier, so it knows which library's favorite location to set.
                        bundle.putBoolean("need_to_redirect_to_homepage", true);
                        bundle.putString("libraryIdentifier", library.getLibraryIdentifier());
                        fragment.setArguments(bundle);
                        fragmentActivity.showNextFragment(fragment);
                    } else {
                        FMSPreferences.setPreferenceBoolean(library.getLibraryIdentifier(), kFavoriteLocationPromptShown, true);
                    }
                }));

        if (!later) {
            favoriteLocationAlertController.addAction(
                    new FMSAlertAction(R.string.location_setPreferred_button_no,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, (action)-> {
                        // The follow-up runs 200 ms later, after this action's handler has
                        // returned. Because this method exits while the current controller reports
                        // isShowing, the "later" prompt can only appear once that alert is no
                        // longer showing.
                        new Handler().postDelayed(() -> {
                                    FMSPreferences.setPreferenceBoolean(library.getLibraryIdentifier(), kFavoriteLocationPromptShown, true);
                                    showSelectLocationLaterDialog();
                        }, 200);
                    }));
        }
        favoriteLocationAlertController.show();
    }

    /**
     * Open the given document
     *
     * @param document TPDocument
     */
    private void openDocument(TPDocument document) {
        final TPMainActivity lFragmentActivity = (TPMainActivity) getActivity();
        if (lFragmentActivity == null)
            return;

        lFragmentActivity.openDocument(document, null);
    }

    /**
     * Returns true only when the library exists and has a non-null, non-empty list of root
     * categories.
     */
    private boolean rootCategoriesExist() {
        if (library == null) return false;
        if (library.rootCategories() == null) return false;
        if (library.rootCategories().size() <= 0) return false;
        return true;
    }

    /**
     * <p>
     * Create a new list adapter for the document list.
     * </p>
     *
     * @param animated not used
     */
    protected void setListAdapter(final boolean animated) {
        // The animated argument is ignored. The adapter is replaced only when root categories
        // exist, but the indicator is dismissed in every case after the null-library check, so an
        // empty library stops the spinner without changing the list.
        FMSLog.v("TPKnowledgeUILibraryFragment.setListAdapter()");
        if (library == null)
            return;

        if (rootCategoriesExist()) {
            final TPKnowledgeUILibraryAdapter adapter = new TPKnowledgeUILibraryAdapter(this, library);
            listView.setAdapter(adapter);
        }

        activityIndicator.dismiss();
    }

    @Override
    public void startInitData(boolean isLoadingFromCache) {
        // The indicator is shown only when there is nothing to display yet, either no library or
        // one with no nodes, so content loaded from the cache stays visible without a spinner.
        if (library == null || library.nodes().isEmpty()) {
            activityIndicator.show();
        }
    }

    @Override
    public void showDocumentsList() {
        FMSLog.v("TPKnowledgeUILibraryFragment.showDocumentsList()");

        if (getActivity() == null)
            return;

        // Takes the fresh library from DocumentFactory and refreshes the title, list and toolbar
        // before evaluating the favorite-location prompt.
        library = DocumentFactory.getInstance().library();
        setTitle(library.title());
        setListAdapter(false);
        updateTPToolbar();

        // Move the prompt flag from the global preferences to the library's preferences
        if (FMSPreferences.preferenceBoolean("fms_preferences", kFavoriteLocationPromptShown)) {
            FMSPreferences.setPreferenceBoolean(library.getLibraryIdentifier(), kFavoriteLocationPromptShown, true);
            FMSPreferences.removePreference("fms_preferences", kFavoriteLocationPromptShown);
        }

        // The prompt is offered only when the library has more than one store and has not recorded
        // the prompt as handled. Two stores with the flag unset shows it; one store never does.
        if (((library.allStores().values().size() > 1)) &&
                (!FMSPreferences.preferenceBoolean(library.getLibraryIdentifier(), kFavoriteLocationPromptShown))) {
            showSelectFavoriteLocationDialog();
        }
    }

    @Override
    public void updateDocumentsList() {
        FMSLog.v("TPKnowledgeUILibraryFragment.updateDocumentsList()");
        // Unlike showDocumentsList, this refresh leaves the title alone and never shows the
        // location prompt; it only rebuilds the list and toolbar.
        library = DocumentFactory.getInstance().library();
        setListAdapter(true);
        updateTPToolbar();
    }


    private void finish() {
        // Only a TPMainActivity host is finished; any other host activity is left running.
        if (getActivity() != null && getActivity() instanceof TPMainActivity) {
            getActivity().finish();
        }
    }

    @Override
    public void onErorr(String information) {
        // Whatever the message, the indicator is dismissed and an error window with a close button
        // is shown, and its callback finishes the host activity.
        activityIndicator.dismiss();
        if (information != null && information.equals("Unauthorized TPUser")) {
            DialogHelper.showErrorWindow(null, information, getString(R.string.dialog_button_close), getActivity(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    finish();
                }
            });
        } else {
            DialogHelper.showErrorWindow(null, information, getString(R.string.dialog_button_close), getActivity(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    finish();
                }
            });
        }
    }

    /**
     * Make the library layout visible on the main thread
     */
    @Override
    public void updateFeatures() {
        // Posting through handler defers the change until after the current work on the handler's
        // looper, and the null check covers a fragment that has since been detached.
        handler.post(() -> {
            final TPMainActivity main = (TPMainActivity) getActivity();
            if (main != null) {
                final View mainLayout = main.findViewById(R.id.library_main_layout);
                if (mainLayout != null) {
                    mainLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void viewDidAppear(boolean animated) {
        FMSLog.v("TPKnowledgeUILibraryFragment.viewDidAppear()");
        super.viewDidAppear(animated);
        TPMainActivity activity = (TPMainActivity) getActivity();

        FMSNavigationController nav = getNavigationController();
        if (nav != null) {
            // The toolbar is hidden on every appearance. In two-line title mode, the navigation
            // bar's start guideline is moved to 0 so the title starts at the left edge;
            // viewWillDisappear puts it back.
            nav.setToolbarHidden(true);

            if (activity != null && activity.getResources().getBoolean(R.bool.tp_use_twoline_title_view)) {
                final FMSNavigationBar navigationBar = nav.getNavigationBar();
                if (navigationBar != null) {
                    final Guideline guidelineStart = (Guideline) navigationBar.findViewById(R.id.startGuideLine);
                    guidelineStart.setGuidelinePercent(0);
                }
            }
        }

        ensureLibraryIsUpdated();

        // A pending category is opened only after the library has been brought up to date. It is
        // cleared afterwards, so the next openCategory call defers again.
        if (categoryToOpen != null) {
            openCategory(categoryToOpen);
            categoryToOpen = null;
        }
    }

    @Override
    public void viewWillDisappear(boolean animated) {
        FMSLog.v("TPKnowledgeUILibraryFragment.viewWillDisappear()");

        FMSNavigationController nav = getNavigationController();
        if (nav != null)
            if (getResources().getBoolean(R.bool.tp_use_twoline_title_view)) {
                final FMSNavigationBar navigationBar = nav.getNavigationBar();
                if (navigationBar != null) {
                    final Guideline guidelineStart = (Guideline) navigationBar.findViewById(R.id.startGuideLine);
                    // Restores the 15% start inset that viewDidAppear removed, before the base
                    // class runs its own disappear handling, so the next screen gets the usual
                    // layout.
                    guidelineStart.setGuidelinePercent(0.15f);
                }
            }

        super.viewWillDisappear(animated);
    }

}
