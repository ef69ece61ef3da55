/*
 * Shows the document library screen. Fragment arguments set up the shared TouchpointControl, a
 * TPDocumentsListController fills the section container on a background thread, an
 * orientation-specific banner image is downloaded, and alerts, a terms-of-service check and a
 * tutorial overlay are layered on top. Control runs onViewCreated → initUI → title bar and buttons
 * → banner → optional document opening → updateDocumentsList → setListAdapter. The fill thread
 * hands its UI work back through the handler field. The scroll listener, viewDidAppear and the
 * fill completion share settingUp and scrollY, so a saved scroll position survives a refill. The
 * scroll listener is registered in viewDidAppear and removed in viewDidDisappear, and
 * needToAddOnScrollChangedListener keeps it registered at most once at a time.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.bll.documentlist.BaseBannerController;
import com.zalnolin.touchpoint.controls.OnDocumentClickListener;
import com.zalnolin.touchpoint.controls.TPDocumentsListController;
import com.zalnolin.touchpoint.controls.actionbar.TPActionBarController;
import com.zalnolin.touchpoint.fragments.locations.TPInitialStoreLocatorFragment;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.TPStaticFeature;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Registers itself as the OnDocumentClickListener so taps in the documents list reach onItemClick.
 * library, activityIndicator, controller and showYoureAllSetDialogOnResume come from
 * TPLibraryFragment.
 */
public class TPStandardLibraryFragment extends TPLibraryFragment
        implements OnDocumentClickListener {
    /**
     * Preference key recording that the favorite-location prompt was shown. It is stored under the
     * library identifier; showDocumentsList moves an older value stored under "fms_preferences" to
     * that per-library store.
     */
    public static final String kFavoriteLocationPromptShown = "favoriteLocationPrompt";
    public static final int STARTUP_FAV_LOCATION_REQUEST = 3267;

    /**
     * Passed to createBannerController in initUI and set to null when the home button finishes the
     * activity.
     */
    public Context mContext;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * work the fill thread posts here runs on that thread rather than on the fill thread.
     */
    public final Handler handler = new Handler();

    private BaseBannerController mBannerController;
    private ImageView mImgSetings;

    protected boolean showLogoutButton = false;
    protected TPDocumentsListController mDocController;

    private LinearLayout linearLayContainer;
    private ScrollView scrollViewMain;
    private ProgressBar imageProgressBar;
    private ImageView bannerImage;

    /**
     * The thread currently filling the list. Each setListAdapter call interrupts the previous one
     * and replaces it.
     */
    protected Thread mFillContentThread;

    /**
     * Kept so a second tutorial is not stacked on a visible one, and so onConfigurationChanged can
     * rebuild it.
     */
    private Dialog mTutorialDialog;
    private View mAllLayout;

    /**
     * Read from the "intentSetToShowTutorial" argument. It is consumed once, after the first
     * completed fill schedules the tutorial.
     */
    private boolean isNeedShowTutorial = false;

    /**
     * Set when the favorite-location prompt is shown. viewDidAppear then shows the "set later"
     * alert if the library still has no default location.
     */
    private boolean shouldShowSelectLocationLaterAlert = false;
    private FMSAlertController favoriteLocationAlertController;
    private View rootView;
    /**
     * Debounce flag for onItemClick. It is cleared one second after a tap is handled.
     */
    private boolean isClickEventConsuming = false;
    // True while the view is being set up; the scroll position is only saved
    // once the user has scrolled away from the top.
    private boolean settingUp;
    /**
     * Last scroll offset the user reached. The fill thread restores it after the list is rebuilt.
     */
    private int scrollY = 0;
    /**
     * True whenever the scroll listener is not registered, so the next viewDidAppear adds it
     * exactly once.
     */
    private boolean needToAddOnScrollChangedListener;
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts in setup mode so the zero offsets reported while the list is built do not
        // overwrite scrollY.
        settingUp = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept because every later findViewById in this class searches it.
        rootView = inflater.inflate(R.layout.fragment_tp_library, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FMSLog.v("TPStandardLibraryFragment.onViewCreated");

        // Refreshes library data before the UI below reads it.
        ensureLibraryIsUpdated();
        Bundle extras = getArguments();

        // Must be found before initUI, because the list controller created there is built on this
        // container.
        linearLayContainer = rootView.findViewById(R.id.ll_container);

        initUI();

        if (extras != null) {
            if (extras.containsKey("intentSetToShowTutorial")) {
                isNeedShowTutorial = extras.getBoolean("intentSetToShowTutorial");
            }

            if (extras.containsKey("showLogoutButton")) {
                showLogoutButton = extras.getBoolean("showLogoutButton");
            }

            if (extras.containsKey("title")) {
                // The title argument is read but its value is not used.
                extras.getString("title");
            }
            TouchpointControl touchpointControl = DocumentFactory.getInstance()
                    .getTouchpointControl();

            // Objects.equals tolerates a missing key (null), so only an explicit "Bookmarks" value
            // switches the save method.
            if (Objects.equals(extras.getString("documentSaveMethod"), "Bookmarks")) {
                touchpointControl.setDocumentSaveMethod(TouchpointControl.DocumentSaveMethod.Bookmarks);
            }

            if (extras.containsKey("documentLocation")) {
                touchpointControl.setDocumentLocation(Uri.parse(extras.getString("documentLocation")));
            }

            // Removing the key from the arguments bundle keeps a later onViewCreated with the same
            // arguments from showing the alert again.
            if (showYoureAllSetDialogOnResume || extras.getBoolean("showAllSetDialog", false)) {
                extras.remove("showAllSetDialog");
                showYoureAllSetDialogOnResume = false;
                showYoureAllSetAlert();
            }

            if (extras.containsKey("expandAll")) {
                DocumentFactory.getInstance().setShowAllExpanded(extras.getBoolean("expandAll"));
            }

            if (extras.containsKey("memberAvailableIds")) {
                DocumentFactory.getInstance().setMemberAvailableIds(extras.getString("memberAvailableIds"));
            }
        }

        initTitleBar();
        initButtons();


        mAllLayout = rootView.findViewById(R.id.library_main_layout);
        mAllLayout.setVisibility(View.VISIBLE);

        // A NoSuchFieldError from a missing R field is swallowed, so layouts without a logout
        // button still load.
        try {
            FMSTextView logoutButton = rootView.findViewById(R.id.lancher_login_btn_logout);
            if (logoutButton != null) {
                if (!showLogoutButton) {
                    logoutButton.setVisibility(View.GONE);
                } else {
                    logoutButton.setVisibility(View.VISIBLE);
                }
                logoutButton.setEnabled(true);
                // The button only opens a confirmation dialog. Logging out happens in
                // showLogoutDialog's "yes" handler.
                logoutButton.setOnClickListener(v -> showLogoutDialog());
            }
        } catch (NoSuchFieldError ignored) {
        }

        setBannerImage();

        // Check if we've been opened with a URL to view a Document.
        if (extras != null) {

            // A "url" argument takes precedence. "searchResult" is only used when no url is
            // present.
            if (extras.containsKey("url")) {
                Uri url = extras.getParcelable("url");
                TPMainActivity activity = (TPMainActivity) getActivity();
                if (activity != null && url != null) {
                    activity.openDocumentWithUrl(url);
                }
            } else if (extras.containsKey("searchResult")) {
                String identifier = extras.getString("searchResult");
                Log.d(FMSApplication.APP_LOG_TAG, "Opened with searchResult: " + identifier);
                // If no document matches the identifier, the lookup returns null and nothing is
                // opened.
                TPDocument doc = TPDocument.documentWithIdentifier(identifier);
                if (doc != null) openDocument(doc, "");
            }
        }

        scrollViewMain = rootView.findViewById(R.id.docs_scrollview);
        // Keeps scrollY current and shows the library title only once the banner has scrolled out
        // of view. For example, with a 300 px banner, scrollY 320 sets the title and scrollY 200
        // clears it. A banner that has not been laid out yet (height 0) leaves the title
        // unchanged.
        onScrollChangedListener = () -> {
            int y = scrollViewMain.getScrollY();
            // While setting up, the position stays at the top; ignore it so that the
            // saved position can be restored after the list is filled.
            if (settingUp && y != 0) {
                settingUp = false;
            }
            if (!settingUp) scrollY = y;
            if (bannerImage != null) {
                if (bannerImage.getHeight() > 0) {
                    if (scrollY > bannerImage.getHeight()) {
                        setTitle(library.title());
                    } else {
                        setTitle("");
                    }
                }
            }
        };
        // The listener is only created here. viewDidAppear registers it on the ScrollView's tree
        // observer.
        needToAddOnScrollChangedListener = true;

        // Refreshes the saved and downloaded-audio sections so they reflect items saved while this
        // view was gone.
        if (mDocController != null) {
            mDocController.updateSavedSectionInListView(TPCategory.savedCategory());
            mDocController.updateSavedSectionInListView(TPCategory.downloadedAudioCategory());
        }
        // For a valid user, the terms version is fetched and compared with the last stored
        // version. When they differ, the full terms are fetched, the new version is stored, and
        // the terms fragment is shown on the UI thread. Storing the version first means each
        // version is shown once.
        if (TPAuthSession.getInstance().getUser().isValid()) {
            DocumentFactory instance = DocumentFactory.getInstance();
            TPProtocol.fetchTermsOfServiceVersion(termsVersion -> {
                if (termsVersion != null) {
                    TouchpointControl tc = instance.getTouchpointControl();
                    String prefName = tc.getPreferencesName();
                    String versionOfLastTermsOfService =
                            FMSPreferences.preferenceString(prefName, "versionOfLastTermsOfService");
                    if (!versionOfLastTermsOfService.equals(termsVersion)) {
                        TPProtocol.fetchTermsOfService(termsVersion, () -> {
                            FMSPreferences.setPreferenceString(prefName,
                                    "versionOfLastTermsOfService", termsVersion);
                            Activity activity = getActivity();
                            if (activity != null)
                                activity.runOnUiThread(this::showTermsOfServiceFragment);
                        });
                    }
                }
            });
        }

        // Builds the list for the first time. The scroll position is restored when the fill
        // completes.
        updateDocumentsList();

    }

    @Override
    public void openCategory(TPCategory category) {
        // Opens ancestors first, so the chain is opened from the root down to this category. Each
        // open closes the subcategories of the category being opened. For A > B > C,
        // openCategory(C) opens A and closes B, then opens B and closes C, then opens C and closes
        // C's own children. The result is the path open and its siblings closed.
        TPCategory parentCategory = category.parentCategory();
        if (parentCategory != null) {
            openCategory(parentCategory);
        }
        for (TPIndexNode node : category.items()) {
            if (node instanceof TPCategory) {
                ((TPCategory) node).setOpen(false);
            }
        }
        category.setOpen(true);
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        // Back in setup mode, so the refill's jump to the top is not saved as the user's position.
        settingUp = true;
        //Add a listener to get the current scroll position
        if (needToAddOnScrollChangedListener) {
            needToAddOnScrollChangedListener = false;
            scrollViewMain.getViewTreeObserver()
                    .addOnScrollChangedListener(
                            onScrollChangedListener);
        }

        ensureLibraryIsUpdated();
        updateDocumentsList();
        // An empty defaultLocationId means no favorite location was chosen after the first prompt.
        if (shouldShowSelectLocationLaterAlert && library.defaultLocationId().isEmpty()) {
            showSelectLocationLaterAlert();
        }

        FMSNavigationController navController = getNavigationController();
        if (navController != null && navController.getToolbar() != null) {
            navController.getToolbar()
                    .setItems(getToolbarItems(), -1, false);
        }
    }

    /**
     * Unregistering here and setting the flag lets the next viewDidAppear register the listener
     * again without duplicating it.
     */
    @Override
    public void viewDidDisappear(boolean animated) {
        if ((onScrollChangedListener != null)
                && (scrollViewMain != null)
                && (scrollViewMain.getViewTreeObserver() != null)) {
            scrollViewMain.getViewTreeObserver().removeOnScrollChangedListener(
                    onScrollChangedListener);
            needToAddOnScrollChangedListener = true;
        }
        super.viewDidDisappear(animated);
    }

    @Override
    public void setTitle(String title) {
        FMSNavigationController navController = getNavigationController();
        if (navController != null) {
            FMSNavigationItem navigationItem = getNavigationItem();
            navigationItem.setTitle(title);
            FMSToolbar toolbar = navController.getToolbar();

            if (toolbar != null) {
                LinearLayout layout = (LinearLayout) toolbar.getChildAt(0);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        layout.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                }

                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layout.setLayoutParams(layoutParams);
            }
        }
    }

    private boolean isSaveMethodEqualsBookmark() {
        return DocumentFactory.getInstance().getTouchpointControl().getDocumentSaveMethod() ==
                TouchpointControl.DocumentSaveMethod.Bookmarks;
    }

    /**
     * In Bookmarks save mode the navigation bar stays visible with an empty title, which the
     * scroll listener fills in later. In any other mode the bar is hidden.
     */
    private void initTitleBar() {
        FMSNavigationItem navigationItem = getNavigationItem();
        FMSNavigationController navController = getNavigationController();
        TPMainActivity activity = (TPMainActivity) getActivity();
        if (navController != null) {
            if (isSaveMethodEqualsBookmark()) {
                navigationItem.setTitle("");
            } else {
                navController.setNavigationBarHidden(true);
            }
        }

        if (activity != null) {
            activity.configureHamburgerMenu(navigationItem);
        }
    }

    /**
     * The home button is optional. A missing R field is logged, and the button is then just not
     * wired.
     */
    protected void initButtons() {
        View homeButton = null;
        try {
            homeButton = rootView.findViewById(R.id.home_button);
        } catch (NoSuchFieldError e) {
            e.printStackTrace();
        }

        if (homeButton != null) {
            homeButton.setOnClickListener(v -> {
                // finish only ends the activity when it is a TPMainActivity.
                finish();
                mContext = null;
            });
        }
    }

    /**
     * Needs linearLayContainer and rootView already set, because the list controller and the
     * banner views are looked up from them.
     */
    protected void initUI() {
        mDocController = new TPDocumentsListController(
                (TPMainActivity) getActivity(),
                linearLayContainer);
        mBannerController = BaseTargetInstance.getInstance().createBannerController(mContext);
        imageProgressBar = rootView.findViewById(R.id.headerProgressBar);
        bannerImage = rootView.findViewById(R.id.documentsmanager_banner);

        // Shows the tutorial button and a greeting with the user's first name only when the
        // tutorial was requested.
        if (isNeedShowTutorial) {
            try {
                ImageView tutorialButton = rootView.findViewById(R.id.documentsmanager_btn_tutorial);
                tutorialButton.setVisibility(View.VISIBLE);
                tutorialButton.setOnClickListener(v -> createAndShowTutorialDlg());
                FMSTextView salutationView = rootView.findViewById(R.id.documentsmanager_tv_salutation);
                salutationView.setVisibility(View.VISIBLE);
                if (TPAuthSession.getInstance() != null)
                    salutationView.setText(getString(R.string.documents_salutation_title) + " " + TPAuthSession.getInstance().getUser().getFirstname());
            }
            catch (NoSuchFieldError ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Ignores taps for one second after a handled tap. For example, a tap at 0 ms opens the
     * document, a tap at 500 ms returns false, and a tap at 1200 ms opens again. The tapped
     * section is refreshed after the document opens.
     */
    @Override
    public boolean onItemClick(int id, TPDocument documentData, String sectionIdentifier) {
        if (!isClickEventConsuming) {
            isClickEventConsuming = true;
            openDocument(documentData, sectionIdentifier);
            mDocController.updateSectionInListView(id);
            // The Handler is created on the thread that delivers the click, and the flag is reset
            // on that thread.
            new Handler().postDelayed(() -> isClickEventConsuming = false,
                    1000);
            return true;
        }
        return false;
    }

    /**
     * Features and the banner are reloaded, because the banner depends on orientation. A visible
     * tutorial is closed and rebuilt 90 ms later, because its shapes are placed from on-screen
     * coordinates that change with the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateFeatures();

        if (mTutorialDialog != null && mTutorialDialog.isShowing()) {
            mTutorialDialog.dismiss();
            handler.postDelayed(
                    this::createAndShowTutorialDlg
                    // Wait a bit until screen params will be settled. Then we create and show dialog with right layout
                    , 90
            );
        }

        if (controller != null) {
            controller.onConfigurationChange();
        }
    }

    /**
     * Confirmation dialog. "Yes" calls the logout delegate when one is set and finishes the
     * activity either way. "No" only closes the dialog.
     */
    public void showLogoutDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        final Dialog dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logout);

        dialog.findViewById(R.id.logout_btn_no).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.logout_btn_yes).setOnClickListener(v -> {
            dialog.dismiss();
            if (TP.getLogoutDelegate() != null) {
                TP.getLogoutDelegate().logout();
            }
            finish();
        });
        dialog.show();

    }

    /**
     * Registers for data-change callbacks each time the fragment resumes. onDestroy removes the
     * registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        DocumentFactory documentFactory = DocumentFactory.getInstance();
        if (documentFactory != null) documentFactory.addOnDataChangedListener(this);
    }

    @Override
    public void onDestroy() {
        FMSLog.v("TPMainActivity.onDestroy");
        DocumentFactory documentFactory = DocumentFactory.getInstance();
        if (documentFactory != null) documentFactory.removeOnDataChangedListener(this);
        // Closes any progress indicator and tears down the inherited controller before the
        // fragment is destroyed.
        activityIndicator.dismiss();
        if (controller != null) controller.destroy();
        super.onDestroy();
    }

    /**
     * The "shown" flag is stored before the alert appears, so the prompt is not repeated for this
     * library even if the user leaves without answering.
     */
    private void showSelectFavoriteLocationAlert() {
        FMSPreferences.setPreferenceBoolean(library.getLibraryIdentifier(),
                kFavoriteLocationPromptShown, true);
        shouldShowSelectLocationLaterAlert = true;
        showAlertWithLogo(
                getString(R.string.location_dialog_setFavoriteLocation_title),
                getString(R.string.location_dialog_setFavoriteLocation_message),
                R.drawable.ic_location,
                false
        );
    }

    /**
     * Clears the flag first, so viewDidAppear shows this alert at most once per favorite prompt.
     */
    private void showSelectLocationLaterAlert() {
        shouldShowSelectLocationLaterAlert = false;
        showAlertWithLogo(
                getString(R.string.location_dialog_setLocationLater_title),
                getString(R.string.location_dialog_setLocationLater_message),
                R.drawable.ic_location,
                true
        );
    }

    /**
     * Public so it can be shown from the "showAllSetDialog" argument or from the inherited resume
     * flag.
     */
    public void showYoureAllSetAlert() {
        showAlertWithLogo(
                getString(R.string.location_dialog_youreAllSet_title),
                getString(R.string.location_dialog_youreAllSet_message),
                R.drawable.ic_location,
                true
        );
    }

    /**
     * Shows at most one alert at a time and returns if one is already visible. With isLast false,
     * OK opens TPInitialStoreLocatorFragment for this library, and a decline action follows up
     * with the "set later" alert. With isLast true, there is a single OK that only closes the
     * alert.
     */
    private void showAlertWithLogo(String title, String message, int imageRes, boolean isLast) {
        if ((favoriteLocationAlertController != null)
                && (favoriteLocationAlertController.isShowing())) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        final View contentView = LayoutInflater
                .from(activity).inflate(R.layout.select_favorite_location, null, false);

        FMSAlertAction okAction;
        FMSTextView tvTitle = contentView.findViewById(R.id.tv_title);
        FMSTextView tvMessage = contentView.findViewById(R.id.tv_message);
        ImageView ivLogo = contentView.findViewById(R.id.iv_logo);
        tvTitle.setText(title);
        tvMessage.setText(message);
        FMSUtils.setImageWithStandardTint(ivLogo, imageRes);
        favoriteLocationAlertController = new FMSAlertController(getActivity(), "", contentView, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        okAction = new FMSAlertAction(R.string.dialog_button_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, action -> {
            if (!isLast && getActivity() instanceof TPMainActivity) {
                TPInitialStoreLocatorFragment nextFragment = new TPInitialStoreLocatorFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("need_to_redirect_to_homepage", true);
                bundle.putString("libraryIdentifier",
                        library.getLibraryIdentifier());
                nextFragment.setArguments(bundle);
                ((TPMainActivity) getActivity()).showNextFragment(nextFragment);
            }
        });

        favoriteLocationAlertController.addAction(okAction);

        if (!isLast) {
            // The follow-up is posted 200 ms later, so it runs after this action's handler
            // returns. If an alert is still showing at that point, the guard at the top skips it.
            FMSAlertAction declineAction = new FMSAlertAction(R.string.location_setPreferred_button_no, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> new Handler().postDelayed(() -> showSelectLocationLaterAlert(), 200));
            favoriteLocationAlertController.addAction(declineAction);
        }

        favoriteLocationAlertController.show();
    }

    /**
     * Opening is delegated to TPMainActivity. With any other host activity the call does nothing.
     */
    private void openDocument(TPDocument document, String sectionIdentifier) {
        if (getActivity() != null && getActivity() instanceof TPMainActivity) {
            ((TPMainActivity) getActivity()).openDocument(document, sectionIdentifier);
        }
    }

    /**
     * Picks the "banner-l" feature in landscape and "banner-p" in portrait. With no matching
     * feature, or any other orientation, it just hides the spinner. Otherwise the asset is
     * downloaded at user-interactive priority, and the completion callback moves to the UI thread
     * to hide the spinner and set the image.
     */
    private void setBannerImage() {
        if (library == null) return;
        TPMainActivity activity = (TPMainActivity) getActivity();
        if (activity == null) return;

        imageProgressBar.setVisibility(View.VISIBLE);
        TPStaticFeature staticFeature = null;
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            staticFeature = library.staticFeatureWithName("banner-l");
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            staticFeature = library.staticFeatureWithName("banner-p");
        }

        if (staticFeature == null) {
            imageProgressBar.setVisibility(View.GONE);
            return;
        }
        TPAsset asset = staticFeature.asset();

        asset.downloadAsset(
                FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
                null,
                () -> activity.runOnUiThread(
                        () -> {
                            imageProgressBar.setVisibility(View.GONE);
                            // The image is only set when the downloaded file exists at the asset's
                            // local path.
                            if (localAssetExists(asset)) {
                                bannerImage.setImageURI(asset.localURL());
                            }
                        }
                ),
                null
        );
    }

    /**
     * Returns false when the local URL has no path, so a missing path counts as no file.
     */
    private boolean localAssetExists(TPAsset asset) {
        String path = asset.localURL().getPath();
        if (path != null) {
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    /**
     * Returns false for a null library, null root categories, or an empty list.
     */
    private boolean rootCategoriesExist() {
        if (library == null) return false;
        return (library.rootCategories() != null && library.rootCategories().size() > 0);
    }

    /**
     * Does nothing unless root categories exist; in that case the container keeps its old views.
     * Otherwise it clears the container, interrupts any earlier fill thread and starts a new one.
     */
    protected void setListAdapter(boolean create) {
        if (library == null) return;

        if (rootCategoriesExist()) {

            linearLayContainer.removeAllViews();
            if (mFillContentThread != null) {
                mFillContentThread.interrupt();
                mFillContentThread = null;
            }

            mFillContentThread = new Thread() {
                @Override
                public void run() {
                    // The interrupt flag is checked only once, before filling, so a thread already
                    // inside fillWithContent runs to the end.
                    if (!currentThread().isInterrupted()) {
                        mDocController.fillWithContent(handler, TPStandardLibraryFragment.this);
                        // A later fill's thread may hold the field by now; only this one is dropped.
                        if (mFillContentThread == currentThread())
                            mFillContentThread = null;
                        // Indicator and scroll work goes through the handler because this runs on
                        // the fill thread. The scroll waits another 100 ms so the new rows exist
                        // before scrolling to scrollY.
                        handler.post(() -> {
                            activityIndicator.dismiss();
                            handler.postDelayed(() ->
                                            scrollViewMain.scrollTo(0, scrollY), 100);
                        });
                        // The flag is cleared before scheduling, so the tutorial is shown after
                        // one fill only.
                        if (isNeedShowTutorial) {
                            isNeedShowTutorial = false;
                            handler.postDelayed(
                                    () -> createAndShowTutorialDlg(),
                                    1000
                            );
                        }
                    }
                }
            };

            mFillContentThread.start();
        }
    }

    /**
     * Scrolls to the top, needs at least two sections, opens the first section and collapses the
     * rest. After 500 ms it collects five target points in a fixed order: more, customize, browse,
     * update, expand. (-1, -1) marks a target that is not present. showTutorialDialog reads them
     * by that index.
     */
    protected void createAndShowTutorialDlg() {
        ((ScrollView) rootView.findViewById(R.id.docs_scrollview)).scrollTo(0, 0);
        if (linearLayContainer.getChildCount() <= 1) return;

        for (int i = 0; i < linearLayContainer.getChildCount(); i++) {
            View linearCategory = linearLayContainer.getChildAt(i);
            LinearLayout categoryContentRoot = linearCategory.findViewById(R.id.category_contents_root);
            if (i == 0) {
                if (categoryContentRoot.getVisibility() == View.GONE) {
                    categoryContentRoot.setVisibility(View.VISIBLE);
                }
            } else {
                categoryContentRoot.setVisibility(View.GONE);
                ((ImageView) linearCategory.findViewById(R.id.sectionBtnDisclose)).setImageResource(R.drawable.button_disclosure_closed);
            }
        }
        linearLayContainer.invalidate();

        // The 500 ms delay lets the visibility changes above take effect in layout before
        // positions are measured.
        linearLayContainer.postDelayed(() -> {
            ArrayList<Point> posArr = new ArrayList<>(5);
            DisplayMetrics metrics = new DisplayMetrics();
            Activity activity = getActivity();
            if (activity == null) return;

            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Part of the screen height not taken by the main layout; subtracted from
            // screen coordinates to place the tutorial shapes
            int toolBarHeight = metrics.heightPixels - mAllLayout.getMeasuredHeight();

            // Feature button at the toolbar (shape more)
            LinearLayout linearBtn = null;
            try {
                linearBtn = rootView.findViewById(R.id.documentsmanager_feature_right);
            } catch (NoSuchFieldError e) {
                e.printStackTrace();
            }
            if ((linearBtn != null) && (((View) linearBtn.getParent()).getVisibility() != View.GONE)) {
                final int[] coordinates = new int[2];
                linearBtn.getLocationOnScreen(coordinates);
                // Compound assignment narrows the float sum back to int. For example, x 900 and
                // width 120 give 900 + 30 − 10 = 920.
                coordinates[0] += linearBtn.getWidth() / 4.0f - 10.0f;
                coordinates[1] -= toolBarHeight;

                posArr.add(new Point(coordinates[0], coordinates[1]));
            } else {
                posArr.add(new Point(-1, -1));
            }

            // Settings button (shape customize)
            if (mImgSetings != null) {
                final int[] coordinates = new int[2];
                mImgSetings.getLocationOnScreen(coordinates);
                coordinates[0] += mImgSetings.getWidth() / 2.0f - 10.0f;
                // The subtraction also lifts the point by half the button height. For example, y
                // 500, offset 144 and height 60 give 500 − (144 + 30) = 326.
                coordinates[1] -= toolBarHeight + mImgSetings.getHeight() / 2.0f;
                posArr.add(new Point(coordinates[0], coordinates[1]));
            } else {
                posArr.add(new Point(-1, -1));
            }

            // Contents of the first category (shape browse)
            final int[] coordinates = new int[2];
            LinearLayout firstCategoryContents = linearLayContainer.getChildAt(0).findViewById(R.id.category_contents_root);
            firstCategoryContents.getLocationOnScreen(coordinates);
            coordinates[1] -= toolBarHeight;
            // Browse always gets x 0, because the dialog stretches this shape across the full
            // width. Only y is used.
            posArr.add(new Point(0, coordinates[1]));

            // Subscription or more button (shape update)
            final View linearSubscr = linearLayContainer.getChildAt(1);
            ImageView btnSubscribe = linearSubscr.findViewById(R.id.sectionBtnSubscribe);
            if (btnSubscribe.getVisibility() == View.VISIBLE) {
                btnSubscribe.getLocationOnScreen(coordinates);
                if (FMSDevice.isPhone()) {
                    // On phones the update shape sits at the button's left edge, moved down by
                    // half the section height minus 15 px. Tablets center it on the button
                    // instead.
                    int bottomBorderOfLinear = linearSubscr.getHeight() / 2;
                    posArr.add(new Point(
                            coordinates[0],
                            coordinates[1] - toolBarHeight + bottomBorderOfLinear - 15));
                } else {
                    posArr.add(new Point(
                            (int) (coordinates[0] + btnSubscribe.getWidth() / 2.0f),
                            (int) (coordinates[1] - toolBarHeight + btnSubscribe.getHeight() / 2.0f - 10.0f)));
                }
            } else {
                posArr.add(new Point(-1, -1));
            }


            int coordinateX;
            int coordinateY;
            // Section disclosure (shape expand)
            if (FMSDevice.isPhone()) {
                if (linearLayContainer.getChildCount() >= 3) {
                    View linCategory = linearLayContainer.getChildAt(1);

                    linCategory.getLocationOnScreen(coordinates);

                    final int topBorderOfLinear = linCategory.getHeight() / 2;
                    coordinateX = coordinates[0];
                    coordinateY = coordinates[1] - toolBarHeight - topBorderOfLinear;
                } else {
                    coordinateX = -1;
                    coordinateY = -1;
                }
            } else {
                // Use the third section, or the first one if there are fewer sections
                final View linCategory = linearLayContainer.getChildCount() >= 3 ?
                        linearLayContainer.getChildAt(2) :
                        linearLayContainer.getChildAt(0);
                ImageView btnACcordion = linCategory.findViewById(R.id.sectionBtnDisclose);
                btnACcordion.getLocationOnScreen(coordinates);
                // On tablets x is the distance from the right screen edge to the button's center.
                // It is later used as a right margin. For example, width 1200 and a button at 1100
                // with width 40 give 1200 − 1120 = 80.
                coordinateX =
                        metrics.widthPixels -
                                (int) (coordinates[0] + btnACcordion.getWidth() / 2.0f);
                linCategory.getLocationOnScreen(coordinates);
                coordinateY = coordinates[1] - toolBarHeight;

                int screenHeight = metrics.heightPixels;

                View footer = null;
                try {
                    footer = rootView.findViewById(R.id.documentmanage_footer);
                } catch (NoSuchFieldError e) {
                    e.printStackTrace();
                }

                // If the third section starts below the cutoff, the second section is used
                // instead. The cutoff is the screen height minus twice the footer height, or the
                // screen height when there is no footer; for example, screen 1920 and footer 100
                // give 1720. The fallback only applies when the third section was the one chosen.
                if (coordinateY > (
                        (null != footer) ?
                                screenHeight - footer.getHeight() * 2 : screenHeight
                        ) &&
                        (linCategory == linearLayContainer.getChildAt(2))) {
                    View secondSection = linearLayContainer.getChildAt(1);
                    secondSection.getLocationOnScreen(coordinates);

                    coordinateY = coordinates[1] - toolBarHeight;
                }
            }
            posArr.add(new Point(coordinateX, coordinateY));

            // Skips showing when a tutorial dialog is already visible.
            if ((mTutorialDialog == null) || (!mTutorialDialog.isShowing()))
                showTutorialDialog(posArr);

        }, 500);
    }

    /**
     * Phone variants of the tutorial images. Tablets keep the images set in the layout.
     */
    private void setTutorialImages() {
        ((ImageView) mTutorialDialog.findViewById(R.id.tutorial_img_expand)).setImageResource(R.drawable.tut_expand_phone);
        ((ImageView) mTutorialDialog.findViewById(R.id.tutorial_img_customize)).setImageResource(R.drawable.tut_customize_phone);
        ((ImageView) mTutorialDialog.findViewById(R.id.tutorial_img_update)).setImageResource(R.drawable.tut_subscribe_phone);
        ((ImageView) mTutorialDialog.findViewById(R.id.tutorial_img_browse)).setImageResource(R.drawable.tut_browse_phone);
        ((ImageView) mTutorialDialog.findViewById(R.id.tutorial_img_close)).setImageResource(R.drawable.tut_close_phone);
    }

    /**
     * Positions each tutorial shape from posArray by index: 0 more, 1 customize, 2 browse, 3
     * update, 4 expand. A shape whose x is −1 is hidden. Browse always receives x 0 from
     * createAndShowTutorialDlg, so that path never hides it.
     */
    public void showTutorialDialog(ArrayList<Point> posArray) {
        RelativeLayout.LayoutParams params;

        FragmentActivity activity = getActivity();
        if (activity == null) return;

        mTutorialDialog = new Dialog(activity);
        mTutorialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mTutorialDialog.setContentView(R.layout.documentsmanager_tutorial_layout);
        Window window = mTutorialDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if (FMSDevice.isPhone()) {
            setTutorialImages();
        }


        for (int i = 0; i < posArray.size(); i++) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            switch (i) {
                case 0:
                    if (posArray.get(i).x != -1) {
                        params.leftMargin = posArray.get(i).x;
                        params.topMargin = posArray.get(i).y;
                        mTutorialDialog.findViewById(R.id.tutorial_img_more).setLayoutParams(params);
                    } else {
                        mTutorialDialog.findViewById(R.id.tutorial_img_more).setVisibility(View.GONE);
                    }
                    break;

                case 1:
                    if (posArray.get(i).x != -1) {
                        // measure(0, 0) uses UNSPECIFIED specs to get the image's natural height,
                        // which is used to center it on the target: topMargin = y − height / 2.
                        mTutorialDialog.findViewById(R.id.tutorial_img_customize).measure(0, 0);
                        int measuredhight = mTutorialDialog.findViewById(R.id.tutorial_img_customize).getMeasuredHeight();
                        params.leftMargin = posArray.get(i).x;
                        params.topMargin = posArray.get(i).y - (measuredhight / 2);
                        mTutorialDialog.findViewById(R.id.tutorial_img_customize).setLayoutParams(params);
                    } else {
                        mTutorialDialog.findViewById(R.id.tutorial_img_customize).setVisibility(View.GONE);
                    }
                    break;

                case 2:
                    if (posArray.get(i).x != -1) {
                        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.topMargin = posArray.get(i).y;
                        mTutorialDialog.findViewById(R.id.tutorial_img_browse).setLayoutParams(params);
                    } else {
                        mTutorialDialog.findViewById(R.id.tutorial_img_browse).setVisibility(View.GONE);
                    }

                    break;

                case 3:
                    if (posArray.get(i).x != -1) {
                        mTutorialDialog.findViewById(R.id.tutorial_img_update).measure(0, 0);
                        int measuredhight = mTutorialDialog.findViewById(R.id.tutorial_img_update).getMeasuredHeight();
                        if (FMSDevice.isPhone()) {
                            params.leftMargin = posArray.get(i).x;
                            params.topMargin = posArray.get(i).y;
                        } else {
                            params.leftMargin = posArray.get(i).x;
                            params.topMargin = posArray.get(i).y - (measuredhight / 2);
                        }
                        mTutorialDialog.findViewById(R.id.tutorial_img_update).setLayoutParams(params);
                    } else {
                        mTutorialDialog.findViewById(R.id.tutorial_img_update).setVisibility(View.GONE);
                    }
                    break;

                case 4:
                    View fourthView = mTutorialDialog.findViewById(R.id.tutorial_img_expand);
                    if (fourthView != null) {
                        if (posArray.get(i).x != -1) {
                            fourthView.measure(0, 0);
                            int measuredhight = fourthView.getMeasuredHeight();
                            // Expand reuses the layout's existing params, so rules set in XML are
                            // kept. Only margins, plus right alignment on tablets, change.
                            params = (RelativeLayout.LayoutParams) fourthView.getLayoutParams();
                            if (FMSDevice.isPhone()) {
                                params.topMargin = posArray.get(i).y;
                            } else {
                                // On tablets x is the right-edge distance computed earlier, so the
                                // shape is anchored to the right side.
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                params.rightMargin = posArray.get(i).x;
                                params.topMargin = posArray.get(i).y + (measuredhight / 2);
                            }
                            fourthView.setLayoutParams(params);
                        } else {
                            fourthView.setVisibility(View.GONE);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Closing the tutorial also collapses every section, undoing the expansion made for the
        // tutorial. With fewer than two sections nothing is collapsed.
        mTutorialDialog.findViewById(R.id.tutorial_img_close).setOnClickListener(v -> {
            mTutorialDialog.dismiss();
            if (linearLayContainer.getChildCount() <= 1) {
                return;
            }

            for (int i = 0; i < linearLayContainer.getChildCount(); i++) {
                View view = linearLayContainer.getChildAt(i);
                view.findViewById(R.id.category_contents_root).setVisibility(View.GONE);
                ((ImageView) view.findViewById(R.id.sectionBtnDisclose)).setImageResource(R.drawable.button_disclosure_closed);
            }
        });

        if ((mTutorialDialog != null) && !mTutorialDialog.isShowing()) {
            mTutorialDialog.show();
        }

    }

    /**
     * The indicator is shown only when there is no library or it has no nodes, so content already
     * loaded is not covered by a spinner.
     */
    @Override
    public void startInitData(boolean isLoadingFromCache) {
        if ((library == null) || (library.nodes().isEmpty())) {
            activityIndicator.show();
        }
    }

    /**
     * Besides rebuilding the list, it moves a legacy "shown" flag from "fms_preferences" into the
     * library's own preferences. It then prompts for a favorite location when the library has more
     * than one store and the prompt has not been shown for it.
     */
    @Override
    public void showDocumentsList() {
        library = DocumentFactory.getInstance().library();
        setBannerImage();
        setListAdapter(false);
        updateTPToolbar();
        if (FMSPreferences.preferenceBoolean("fms_preferences",
                kFavoriteLocationPromptShown)) {
            FMSPreferences.setPreferenceBoolean(library.getLibraryIdentifier(), kFavoriteLocationPromptShown, true);
            FMSPreferences.removePreference("fms_preferences",
                    kFavoriteLocationPromptShown);
        }

        if ((library.allStores().values().size() > 1) &&
                (!FMSPreferences.preferenceBoolean(library.getLibraryIdentifier(),
                        kFavoriteLocationPromptShown))) {
            showSelectFavoriteLocationAlert();
        }
    }

    /**
     * Same refresh as showDocumentsList, without the favorite-location checks.
     */
    @Override
    public void updateDocumentsList() {
        library = DocumentFactory.getInstance().library();
        setBannerImage();
        setListAdapter(true);
        updateTPToolbar();
    }

    private void finish() {
        if (getActivity() != null && getActivity() instanceof TPMainActivity) {
            getActivity().finish();
        }
    }

    /**
     * Shows an error window with a Close button. The Handler passed in finishes the activity when
     * it receives a message.
     */
    @Override
    public void onErorr(String error) {
        activityIndicator.dismiss();

        if ((error != null) && (error.equals("Unauthorized TPUser"))) {
            DialogHelper.showErrorWindow(null, error, getString(R.string.dialog_button_close), getActivity(), new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    finish();
                }
            });
        } else {
            DialogHelper.showErrorWindow(null, error, getString(R.string.dialog_button_close), getActivity(), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    finish();
                }
            });
        }
    }


    /**
     * Refreshes the top banner through the banner controller and reloads the banner image. The
     * main layout is made visible through a post, so it runs after the current UI work.
     */
    @Override
    public void updateFeatures() {
        if (mBannerController != null) mBannerController.updateFeatureTopBannerView(handler);
        setBannerImage();
        // Show the main menu
        handler.post(() -> {
            TPMainActivity activity = (TPMainActivity) getActivity();
            if (activity != null) {
                View mainLayout = activity.findViewById(R.id.library_main_layout);
                if (mainLayout != null) {
                    mainLayout.setVisibility(View.VISIBLE);
                }
            }

        });
    }

}
