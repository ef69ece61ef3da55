/*
 * Runs the app's whole screen flow in one activity. On first start it chooses a splash,
 * authentication or library root, then swaps in a navigation controller whose stack holds the
 * library and any opened documents. Control moves through showSplashScreen → splashScreenDidFinish
 * → showAuthenticationFragmentIfNeeded → authenticationFragmentDidFinish →
 * showNavigationControllerAndLaunchDocumentIfNeeded. handleIntent, reached from onStart,
 * onNewIntent and that last step, acts on ACTION_VIEW links for code activation, login, documents
 * and categories. Network listeners post back with runOnUiThread before touching views, and
 * documents or categories can only be pushed once navigationController exists. Logout and a
 * confirmed switch of user both relaunch the activity in a cleared task.
 */
package com.zalnolin.touchpoint.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.notifications.FMSNotificationsFragment;
import com.zalnolin.fmslib.ui.FMSAcknowledgementsFragment;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSFragmentActivity;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPActivateCodeResponseListener;
import com.zalnolin.touchpoint.TPAuthenticationResponseListener;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.authsession.TPUser;
import com.zalnolin.touchpoint.bll.AddLibraryManager;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.bll.RightDrawerHelper;
import com.zalnolin.touchpoint.bll.TPApplication;
import com.zalnolin.touchpoint.fragments.ActivityTouchEvents;
import com.zalnolin.touchpoint.fragments.TPAggregateDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPAudioDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPAuthenticationFragment;
import com.zalnolin.touchpoint.fragments.TPBookmarksFragment;
import com.zalnolin.touchpoint.fragments.TPDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPEmbeddedDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPHTMLDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPImageDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPKnowledgeUILibraryFragment;
import com.zalnolin.touchpoint.fragments.TPLibraryFragment;
import com.zalnolin.touchpoint.fragments.TPLibraryListFragment;
import com.zalnolin.touchpoint.fragments.TPPDFDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPSearchFragment;
import com.zalnolin.touchpoint.fragments.TPSplashFragment;
import com.zalnolin.touchpoint.fragments.TPStandardLibraryFragment;
import com.zalnolin.touchpoint.fragments.TPVideoDocumentFragment;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPDocumentCompletionTracker;
import com.zalnolin.touchpoint.model.TPLibraryListHelper;
import com.zalnolin.touchpoint.model.TPLibraryManager;
import com.zalnolin.touchpoint.model.documents.TPAggregateDocument;
import com.zalnolin.touchpoint.model.documents.TPAudioDocument;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.model.documents.TPEmbeddedDocument;
import com.zalnolin.touchpoint.model.documents.TPFileDocument;
import com.zalnolin.touchpoint.model.documents.TPFormDocument;
import com.zalnolin.touchpoint.model.documents.TPHTMLDocument;
import com.zalnolin.touchpoint.model.documents.TPImageDocument;
import com.zalnolin.touchpoint.model.documents.TPPDFDocument;
import com.zalnolin.touchpoint.model.documents.TPVideoDocument;
import com.zalnolin.touchpoint.net.TPActivateCodeRequest;
import com.zalnolin.touchpoint.net.TPActivateCodeResponse;
import com.zalnolin.touchpoint.net.TPAuthenticationRequest;
import com.zalnolin.touchpoint.net.TPAuthenticationResponse;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements four callback interfaces, so the popup menu, the add-library manager, the right
 * drawer helper and the activate-code request all report straight back to this activity.
 */
public class TPMainActivity extends FMSFragmentActivity
        implements PopupMenu.OnMenuItemClickListener, AddLibraryManager.LibraryCallback, RightDrawerHelper.DrawerItemListener, TPActivateCodeResponseListener {

    public Handler handler = new Handler();

    /**
     * Set at the end of the first onStart, so the one-time setup (control init, splash choice,
     * progress indicator, drawer) runs once per activity instance; later starts only recheck
     * authentication.
     */
    private boolean initialized = false;

    /**
     * Prefix for the preference keys of the feedback-prompt time slots; slot i is stored under
     * this prefix followed by i, so with three slots the keys end in 0, 1 and 2.
     */
    private static final String kFeedbackTrackerBase = "fmsfeedback-last-track-ms-";

    /**
     * Created in onStart only when library-list support is on; onActivationCodeClick dereferences
     * it, so that callback depends on that mode.
     */
    public AddLibraryManager addLibraryManager;

    /**
     * Root fragment of the navigation stack, built lazily by createBaseFragment and reset to null
     * when the splash finishes. Deep links that cannot open at once leave their URI in its
     * arguments.
     */
    private FMSFragment baseFragment;
    /**
     * Set in the first onStart from the touchpoint mode: true for standalone and consumerEdition,
     * false for every other mode. It is cleared again when the splash reports it is done.
     */
    private boolean showSplashScreen;
    /**
     * Read from the library_list_support resource; it selects the library-list root fragment and
     * enables the right drawer.
     */
    private boolean showLibraryList;
    /**
     * The document fragment most recently built by openDocument, kept so onTouchEvent can forward
     * touches to it; null when the last open produced no fragment.
     */
    private TPDocumentFragment documentFragment;
    /**
     * Created in the first onStart; showProgress and the change-password callbacks use it, so they
     * must not run before that.
     */
    private FMSActivityIndicator progressDialog;
    /**
     * Created the first time the user reaches the main screen and reused as root afterwards, so
     * its fragment stack survives a return from other root fragments.
     */
    private FMSNavigationController navigationController;
    /**
     * Only looked up when library-list support is on; when it is null the hamburger button falls
     * back to a popup menu.
     */
    private DrawerLayout rightDrawer;

    public TPMainActivity() {
        super();
    }

    /**
     * Walks the controller's fragments in the order getFragments returns them and gives back the
     * first library fragment. Returns null when there is no controller or no library fragment in
     * its stack.
     */
    private TPLibraryFragment getLibraryFragment() {
        if (navigationController != null) {
            for (FMSFragment fragment : navigationController.getFragments()) {
                if (fragment instanceof TPLibraryFragment) {
                    return (TPLibraryFragment)fragment;
                }
            }
        }

        return null;
    }

    /**
     * Builds the root fragment only if none exists, so repeated calls keep the same instance. The
     * library-list flag wins over the library_use_ppd_style resource, and the standard library
     * fragment is the fallback.
     */
    private void createBaseFragment(Bundle args) {
        if (this.baseFragment == null) {
            if (showLibraryList) {
                baseFragment = new TPLibraryListFragment();
            }
            else if (this.getResources().getBoolean(R.bool.library_use_ppd_style)) {
                baseFragment = new TPKnowledgeUILibraryFragment();
            }
            else {
                baseFragment = new TPStandardLibraryFragment();
            }

            // Only a newly created fragment receives args; an existing baseFragment keeps the
            // arguments it already had.
            baseFragment.setArguments(args);
        }
    }

    /**
     * Called when the splash is done; clearing baseFragment forces createBaseFragment to build a
     * new root the next time the main fragment is shown.
     */
    public void splashScreenDidFinish() {
        showSplashScreen = false;

        baseFragment = null;

        showAuthenticationFragmentIfNeeded();
    }

    /**
     * Called by the authentication fragment and by handleSuccessfulAuthResponse, which runs inside
     * the login response callback.
     */
    public void authenticationFragmentDidFinish() {
        // Ensure we do navigation controller magic on the main thread.
        runOnUiThread(() -> showNavigationControllerAndLaunchDocumentIfNeeded());
    }

    /**
     * Routes on the cached user. An invalid user gets the authentication fragment as root,
     * installed only if it is not root already, so repeated onStart calls do not rebuild it. A
     * valid user goes on to the navigation controller and link handling.
     */
    private void showAuthenticationFragmentIfNeeded() {
        TPUser user = TPAuthSession.getInstance().getUser();
        if (!user.isValid()) {
            FMSFragment rootFragment = getRootFragment();
            if (!(rootFragment instanceof TPAuthenticationFragment)) {
                setRootFragment(new TPAuthenticationFragment());
            }
        }
        else {
            showNavigationControllerAndLaunchDocumentIfNeeded();
        }
    }

    /**
     * The splash receives the launch intent's extras unchanged as its arguments.
     */
    private void showSplashScreen() {
        Bundle args = getIntent().getExtras();
        TPSplashFragment splashFragment = new TPSplashFragment();
        splashFragment.setArguments(args);
        setRootFragment(splashFragment);
    }

    /**
     * Copies the server's name, email and identifier, plus the request's sign-in method, into the
     * session user. It persists them with cacheData before continuing to the main screen.
     */
    private void handleSuccessfulAuthResponse(TPAuthenticationRequest request, TPAuthenticationResponse response) {
        TPUser user = TPAuthSession.getInstance().getUser();
        user.setFirstname(response.firstname);
        user.setLastname(response.lastname);
        user.setEmail(response.email);
        user.setIdentifier(response.identifier);
        user.setMethod(request.method);
        user.cacheData();

        this.authenticationFragmentDidFinish();
    }

    /**
     * Installs the navigation controller as root unless it already is. The first time,
     * showMainFragment(false) also builds the base stack; later calls reinstall the existing
     * controller with its stack intact. handleIntent runs last, so a pending link is acted on once
     * the controller is in place.
     */
    private void showNavigationControllerAndLaunchDocumentIfNeeded() {
        FMSFragment rootFragment = this.getRootFragment();
        if (!(rootFragment instanceof FMSNavigationController)) {
            if (navigationController == null) {
                navigationController = new FMSNavigationController();
                // setRootFragment comes before showMainFragment, which calls setFragments on this
                // controller.
                setRootFragment(navigationController);

                // Show main fragment
                showMainFragment(false);
            }
            else {
                setRootFragment(navigationController);
            }

            navigationController.getNavigationItem();
        }

        handleIntent();
    }

    /**
     * Each call first merges UniqueID, baseUrl and showLogoutButton=false into the launch intent's
     * extras, so fragments later built from getIntent().getExtras() see them. It then handles
     * ACTION_VIEW links whose path is library/command/argument; for example /LIB/document/DOC
     * gives segments [LIB, document, DOC]. Requirements per command: activatecode needs two
     * segments and a valid user, login needs three, and document or category need three, a valid
     * user and a navigation controller.
     */
    public void handleIntent() {
        TPUser user = TPAuthSession.getInstance().getUser();
        final boolean userIsValid = user.isValid();

        Intent startIntent = getIntent();
        Bundle extras = startIntent.getExtras();
        if (extras == null) {
            // A launch without extras gets a new bundle, so the keys below can still be added.
            extras = new Bundle();
        }
        extras.putString("UniqueID", FMSApplication.getInstance().getAppId());
        extras.putString("baseUrl", TP.getServerUrlString());
        extras.putBoolean("showLogoutButton", false);
        // putExtras copies the bundle's values into the intent, so the merged extras apply even
        // when extras was the newly created bundle.
        startIntent.putExtras(extras);

        String action = startIntent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            FMSLog.d("showNavigationControllerAndLaunchDocumentIfNeeded: action = " + action);
            Uri url = startIntent.getData();
            if (url != null) {
                FMSLog.d("showNavigationControllerAndLaunchDocumentIfNeeded: url host = " + url.getHost());
                List<String> pathComponents = url.getPathSegments();
                // Links with fewer than two path segments are ignored and keep their action.
                if (pathComponents.size() >= 2) {
                    String command = pathComponents.get(1);
                    // The activatecode check comes first and needs only two segments. When it does
                    // not match, a link with three or more segments falls through to the login and
                    // document checks.
                    if (userIsValid && command.equals("activatecode")) {
                        Set<String> parameters = url.getQueryParameterNames();
                        // A code in the query is sent straight away. Otherwise the user is asked
                        // for one, with the link's prompt parameter as the message when present
                        // and the default resource text when not.
                        if (parameters.contains("code")) {
                            String code = url.getQueryParameter("code");
                            this.activateCode(code);
                        }
                        else {
                            if (parameters.contains("prompt")) {
                                String prompt = url.getQueryParameter("prompt");
                                this.showActivateCodeAlert(prompt);
                            } else {
                                this.showActivateCodeAlert(getString(R.string.tp_activation_code_alert_message));
                            }
                        }

                        // Clearing the action marks the link as handled. onStart calls
                        // handleIntent directly and again through the navigation step, so without
                        // this the same link would be acted on twice.
                        startIntent.setAction(null);
                        setIntent(startIntent);
                    }
                    else if (pathComponents.size() >= 3) {
                        // Login links carry the token as the third segment and are handled whether
                        // or not a user is signed in.
                        if (command.equals("login")) {
                            String token = pathComponents.get(2);
                            FMSLog.d("showNavigationControllerAndLaunchDocumentIfNeeded: login action");
                            TPProtocol.sendAuthenticationRequest(
                                    new TPAuthenticationRequest(token),
                                    new TPAuthenticationResponseListener() {
                                        @Override
                                        public void authenticationWasSuccessful(TPAuthenticationRequest request, TPAuthenticationResponse response) {
                                            // The UI steps below are posted with runOnUiThread
                                            // because they run inside the response listener.
                                            TPUser user = TPAuthSession.getInstance().getUser();
                                            String identifier = user.getIdentifier();
                                            // Asks for confirmation only when a different user is
                                            // already cached, meaning a non-empty identifier that
                                            // differs from the returned one. With an empty cached
                                            // identifier, or the same one, the new profile is
                                            // stored directly.
                                            if (!TextUtils.isEmpty(identifier) && !identifier.equals(response.identifier)) {
                                                TPMainActivity.this.runOnUiThread(() -> {
                                                    String alertMsg;
                                                    // The message names both accounts when the current
                                                    // email is known, and only the incoming one
                                                    // otherwise.
                                                    if (!TextUtils.isEmpty(user.getEmail())) {
                                                        alertMsg = String.format(
                                                                TPMainActivity.this.getString(R.string.tp_login_link_new_user_message),
                                                                user.getEmail(),
                                                                response.email);
                                                    } else {
                                                        alertMsg = String.format(
                                                                TPMainActivity.this.getString(R.string.tp_login_link_new_user_with_no_current_user_message),
                                                                response.email);
                                                    }

                                                    FMSAlertController alertController = new FMSAlertController(
                                                            TPMainActivity.this,
                                                            TPMainActivity.this.getString(R.string.tp_login_link_new_user_title),
                                                            alertMsg,
                                                            FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                                                    alertController.addAction(
                                                            new FMSAlertAction(
                                                                    R.string.fms_cancel,
                                                                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                                                    null
                                                            ));

                                                    // Confirming stores the new user, then relaunches
                                                    // the activity in a cleared task, so no screen built
                                                    // for the previous user remains. Cancel leaves the
                                                    // current session untouched.
                                                    alertController.addAction(
                                                            new FMSAlertAction(
                                                                    R.string.fms_ok,
                                                                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                                                                    (action) -> {
                                                                        TPMainActivity.this.handleSuccessfulAuthResponse(
                                                                                request, response
                                                                        );

                                                                        TPMainActivity.this.restart();
                                                                    }
                                                            )
                                                    );

                                                    alertController.show();
                                                });
                                            }
                                            else {
                                                // Same user or none cached: the profile is stored
                                                // and the flow continues to the main screen without
                                                // a prompt.
                                                TPMainActivity.this.handleSuccessfulAuthResponse(
                                                        request, response
                                                );
                                            }
                                        }

                                        @Override
                                        public void authenticationDidFail(TPAuthenticationRequest request, FMSWebserviceCommonResponsePayload response) {
                                            TPMainActivity.this.runOnUiThread(() -> {
                                                FMSAlertController alertController = new FMSAlertController(
                                                        TPMainActivity.this,
                                                        TPMainActivity.this.getString(R.string.tp_login_link_failed_title),
                                                        response.error.description,
                                                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                                                alertController.addAction(
                                                        new FMSAlertAction(
                                                                R.string.fms_ok,
                                                                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                                                null
                                                        ));

                                                alertController.show();
                                            });
                                        }
                                    }
                            );

                            // The action is cleared as soon as the request is sent, before any
                            // reply, so a later handleIntent call does not submit the same token
                            // again.
                            startIntent.setAction(null);
                            setIntent(startIntent);
                        }
                        else if (userIsValid && navigationController != null) {
                            if (command.equals("document")) {
                                // When opening fails and a base fragment exists, the URI is stored
                                // under url in its arguments. The action is cleared either way, so
                                // the link is not retried here.
                                if (!openDocumentWithUrl(url) && baseFragment != null) {
                                    Bundle args = baseFragment.getArguments();
                                    if (args == null) {
                                        args = new Bundle();
                                    }
                                    args.putParcelable("url", url);
                                    baseFragment.setArguments(args);
                                }

                                startIntent.setAction(null);
                                setIntent(startIntent);
                            }
                            else if (command.equals("category")) {
                                // Same fallback as for documents: the URI is left in the base
                                // fragment's url argument when the category cannot be opened now.
                                if (!openCategoryWithUrl(url) && baseFragment != null) {
                                    Bundle args = baseFragment.getArguments();
                                    if (args == null) {
                                        args = new Bundle();
                                    }
                                    args.putParcelable("url", url);
                                    baseFragment.setArguments(args);
                                }

                                startIntent.setAction(null);
                                setIntent(startIntent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards to the first library fragment in the stack; does nothing when there is none.
     */
    public void ensureLibraryIsUpdated() {
        TPLibraryFragment libraryFragment = getLibraryFragment();
        if (libraryFragment != null) {
            libraryFragment.ensureLibraryIsUpdated();
        }
    }

    @Override
    public void activateCodeWasSuccessful(TPActivateCodeRequest request, TPActivateCodeResponse response) {
        runOnUiThread(() -> {
            FMSAlertController alertController = new FMSAlertController(
                    this,
                    R.string.tp_activation_code_success_title,
                    R.string.tp_activation_code_success_message,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

            alertController.addAction(
                    new FMSAlertAction(
                            R.string.fms_ok,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                            null
                    ));

            alertController.show();

            // Refresh the library once the alert is on screen.
            this.ensureLibraryIsUpdated();
        });
    }

    @Override
    public void activateCodeDidFail(TPActivateCodeRequest request, FMSWebserviceCommonResponsePayload response) {
        runOnUiThread(() -> {
            FMSAlertController alertController = new FMSAlertController(
                    this,
                    this.getString(R.string.tp_activation_code_failed_title),
                    response.error.description,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

            alertController.addAction(
                    new FMSAlertAction(
                            R.string.fms_ok,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                            null
                    ));

            alertController.show();
        });
    }

    /**
     * Sends the code as given; the reply comes back to activateCodeWasSuccessful or
     * activateCodeDidFail on this activity.
     */
    private void activateCode(String code) {
        TPActivateCodeRequest request = new TPActivateCodeRequest(code);
        TPProtocol.sendActivateCodeRequest(request, this);
    }

    /**
     * Builds an alert with an embedded text field; the add button is enabled only while the field
     * holds text.
     */
    private void showActivateCodeAlert(String message) {
        runOnUiThread(() -> {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Without an inflater there is no field to show, so the prompt is skipped silently.
            if (inflater == null) {
                return;
            }
            View layout = inflater.inflate(R.layout.tp_activation_code_edit_layout, null, false);

            FMSEditText editText = (FMSEditText) layout.findViewById(R.id.editText);
            // setFilters replaces any filters already on the field with one that upper-cases typed
            // text.
            editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

            FMSAlertController alertController = new FMSAlertController(
                    this,
                    this.getString(R.string.tp_activation_code_alert_title),
                    message,
                    layout,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

            alertController.addAction(
                    new FMSAlertAction(
                            R.string.fms_cancel,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                            null
                    ));

            FMSAlertAction action = new FMSAlertAction(
                    R.string.tp_activation_code_alert_add,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                    (a) -> {
                        Editable editable = editText.getText();
                        // All whitespace is removed before sending, so text typed as "ab 12"
                        // (shown as "AB 12") is sent as "AB12". A null text becomes an empty code.
                        String code = editable != null ? editable.toString().replaceAll("\\s+", "") : "";
                        this.activateCode(code);
                    }
            );
            // Starts disabled because the field is empty when the alert opens.
            action.setEnabled(false);

            alertController.addAction(action);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only emptiness is checked, so a field holding only spaces enables the button
                    // and, after stripping, sends an empty string.
                    action.setEnabled(!TextUtils.isEmpty(editText.getText()));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}
            });

            alertController.show();
        });
    }

    /**
     * Expects at least three path segments (library, command, document identifier) and throws
     * IndexOutOfBoundsException with fewer; handleIntent checks the count before calling. Returns
     * true once openDocument has been called.
     */
    public boolean openDocumentWithUrl(Uri url) {
        List<String> pathComponents = url.getPathSegments();
        String libraryIdentifier = pathComponents.get(0);
        TPLibraryManager libraryManager = TPLibraryManager.getInstance();
        // A library the manager does not return is handed back to the system as a new ACTION_VIEW
        // intent with the same URI, and false is returned.
        if (libraryManager.libraryWithIdentifier(libraryIdentifier) == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(url);
            this.startActivity(intent);
            return false;
        }

        DocumentFactory factory = DocumentFactory.getInstance();
        // The library is known but not the one loaded in the document factory: false is returned
        // without an alert, and handleIntent then leaves the URI with the base fragment.
        if (factory.library() == null ||
                !libraryIdentifier.equals(factory.library().getLibraryIdentifier())) {
            return false;
        }

        TPDocument document = TPDocument.documentWithIdentifier(pathComponents.get(2));
        // A missing or unavailable document gets an alert and false, which also makes handleIntent
        // leave the URI with the base fragment.
        if (document == null || !document.isAvailable()) {
            runOnUiThread(() -> {
                FMSAlertController alertController = new FMSAlertController(
                        this,
                        R.string.tp_document_link_invalid_title,
                        R.string.tp_document_link_invalid_message,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                alertController.addAction(
                        new FMSAlertAction(
                                R.string.fms_ok,
                                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                null
                        ));

                alertController.show();
            });

            return false;
        }

        FMSLog.v("Opening document: " + document.title());
        // Passing an empty category id makes openDocument log a document open and attach an empty
        // categoryId argument.
        openDocument(document, "");

        return true;
    }

    /**
     * Mirrors openDocumentWithUrl for categories: the same three-segment precondition, the same
     * unknown-library and not-loaded checks, and an alert plus false for a missing or hidden
     * category.
     */
    public boolean openCategoryWithUrl(Uri url) {
        List<String> pathComponents = url.getPathSegments();
        String libraryIdentifier = pathComponents.get(0);
        TPLibraryManager libraryManager = TPLibraryManager.getInstance();
        if (libraryManager.libraryWithIdentifier(libraryIdentifier) == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(url);
            this.startActivity(intent);
            return false;
        }

        DocumentFactory factory = DocumentFactory.getInstance();
        if (factory.library() == null ||
                !libraryIdentifier.equals(factory.library().getLibraryIdentifier())) {
            return false;
        }

        TPCategory category = TPCategory.categoryWithIdentifier(pathComponents.get(2));
        if (category == null || !category.isVisible()) {
            runOnUiThread(() -> {
                FMSAlertController alertController = new FMSAlertController(
                        this,
                        R.string.tp_category_link_invalid_title,
                        R.string.tp_category_link_invalid_message,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                alertController.addAction(
                        new FMSAlertAction(
                                R.string.fms_ok,
                                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                                null
                        ));

                alertController.show();
            });

            return false;
        }

        FMSLog.v("Opening category: " + category.title());
        // openCategory posts the navigation to the main thread, so true means the open was
        // scheduled.
        openCategory(category);

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Orientation is applied on every start, not only the first one.
        boolean rotateToPortrait = TPApplication.getInstance().shouldLockRotationToPortrait();
        if (rotateToPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        if (!initialized) {
            // Runs before the mode switch below reads the touchpoint control.
            BaseTargetInstance.getInstance().initTouchpointControl();

            switch (TouchpointControl.touchpointControl().getTouchpointMode()) {
                case standalone:
                case consumerEdition:
                    showSplashScreen = true;
                    break;

                default:
                    showSplashScreen = false;
                    break;
            }

            // Built once per instance; the change-password callbacks dismiss this same indicator.
            progressDialog = new FMSActivityIndicator(this, getString(R.string.dialog_loading), null);

            showLibraryList = getResources().getBoolean(R.bool.library_list_support);
            if (showLibraryList) {
                // Drawer setup failures are caught and only printed, so the activity still starts.
                // rightDrawer or addLibraryManager may then stay null, and the hamburger button
                // falls back to the popup menu when the drawer is missing.
                try {
                    rightDrawer = (DrawerLayout) findViewById(R.id.drawerLayoutMain);

                    addLibraryManager = new AddLibraryManager(this, this);
                    initDrawer();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            FMSLog.v("TPMainActivity.onStart");

            // With no splash and a valid user, showAuthenticationFragmentIfNeeded already ends in
            // handleIntent, so the call below runs it a second time. For handled links the cleared
            // action makes that harmless.
            if (showSplashScreen) {
              showSplashScreen();
            }
            else {
                showAuthenticationFragmentIfNeeded();
            }


            handleIntent();

            initialized = true;
        }
        else {
            // Later starts only recheck the session. A user that became invalid is sent back to
            // authentication; a valid one gets the navigation controller and link handling.
            showAuthenticationFragmentIfNeeded();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        FMSLog.v("TPMainActivity.onNewIntent");

        // In order to handle the intent properly, we need to set it as the
        // current intent. Otherwise handleIntent() still uses the original intent.
        setIntent(intent);
        handleIntent();
    }

    /**
     * Binds the right drawer's list through a helper that receives this activity as its listener.
     */
    private void initDrawer() {
        ListView rightMenuListView = findViewById(R.id.rightMenuListView);
        RightDrawerHelper drawerHelper = new RightDrawerHelper(this, this);
        drawerHelper.setupList(rightMenuListView);
    }

    /**
     * Rebuilds the controller stack with the base fragment as its only entry, dropping anything
     * pushed earlier. The launch extras, including the keys handleIntent merged in, become the
     * arguments of a newly created base fragment, and youAreAllSet adds showAllSetDialog=true.
     * navigationController must already exist.
     */
    public void showMainFragment(boolean youAreAllSet) {
        Bundle arguments = getIntent().getExtras();
        if (arguments == null) {
            arguments = new Bundle();
        }
        if (youAreAllSet) {
            arguments.putBoolean("showAllSetDialog", true);
        }

        createBaseFragment(arguments);

        ArrayList<FMSFragment> fragments = new ArrayList<>();
        fragments.add(this.baseFragment);
        navigationController.setFragments(fragments, false);
    }

    /**
     * Pops back to the first library fragment with animation and, when asked, has it show the
     * all-set dialog on resume; does nothing when there is no library fragment.
     */
    public void popToMainFragment(boolean youAreAllSet) {
        TPLibraryFragment firstLibraryFragment = getLibraryFragment();
        if (firstLibraryFragment != null) {
            navigationController.popTo(firstLibraryFragment, true);
            if (youAreAllSet) {
                firstLibraryFragment.showYoureAllSetDialogOnResume();
            }
        }
    }

    /**
     * Defaults to an animated push.
     */
    public void showNextFragment(FMSFragment fragment) {
        this.showNextFragment(fragment, true);
    }

    /**
     * Silently ignored before the navigation controller exists.
     */
    public void showNextFragment(FMSFragment fragment, boolean animated) {
        if (navigationController != null) {
            navigationController.push(fragment, animated);
        }
    }

    /**
     * Needs progressDialog from the first onStart.
     */
    @Override
    public void showProgress() {
        progressDialog.show();
    }

    /**
     * Posted to the main thread before the dialog is dismissed and the success text shown.
     */
    @Override
    public void requestChangePasSuccess() {
        runOnUiThread(() -> {
            progressDialog.dismiss();
            showChangePassResultAlert(getString(R.string.change_pas_alert_success));
        });
    }

    /**
     * The failure message is shown exactly as received.
     */
    @Override
    public void requestChangePasFail(String msg) {
        runOnUiThread(() -> {
            progressDialog.dismiss();
            showChangePassResultAlert(msg);
        });
    }

    /**
     * Untitled alert carrying only the message and one OK button that just closes it.
     */
    private void showChangePassResultAlert(String msg) {
        FMSAlertController alert = new FMSAlertController(
                this,
                null,
                msg,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
        );

        alert.addAction(new FMSAlertAction(
                R.string.fms_ok,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                null
        ));

        alert.show();
    }

    /**
     * After a library is added, the drawer is closed if open. A library-list root then clears the
     * list cache before refetching, so the fetch does not read the list cached before the add.
     */
    @Override
    public void onAddResponseSuccess() {
        runOnUiThread(() -> {
            if (rightDrawer != null && rightDrawer.isDrawerOpen(Gravity.RIGHT)) {
                rightDrawer.closeDrawer(Gravity.RIGHT);
            }

            if (baseFragment instanceof TPLibraryListFragment) {
                TPLibraryListHelper.clearCache();
                TPLibraryListFragment fragment = (TPLibraryListFragment) baseFragment;
                fragment.helper.fetchLibraryList();
            }
        });

    }

    /**
     * Closes the drawer and shows a fixed toast; nothing is refetched.
     */
    @Override
    public void onAddResponseFail() {
        runOnUiThread(() -> {
            if (rightDrawer != null && rightDrawer.isDrawerOpen(Gravity.RIGHT)) {
                rightDrawer.closeDrawer(Gravity.RIGHT);
            }

            Toast.makeText(this, "Something went wrong. Try again later", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * addLibraryManager exists only when library-list support is on.
     */
    @Override
    public void onActivationCodeClick() {
        addLibraryManager.showActivationCodeAlert();
    }

    /**
     * Opens the feedback screen with the tracker's URI as the uri extra, the same extra
     * openDocument passes when it shows the prompt itself.
     */
    @Override
    public void onSendFeedBackClick() {
        startActivity(new Intent(this, FMSPromptForFeedbackActivity.class).putExtra("uri", FMSFeedbackPromptTracker.getUri().toString()));
    }

    /**
     * Shows the page at the tp_terms_of_service_url resource in the in-app browser fragment.
     */
    @Override
    public void onTermsClick() {
        FMSSimpleWebBrowser fragment = new FMSSimpleWebBrowser();
        Bundle args = new Bundle();

        args.putString("url", getString(R.string.tp_terms_of_service_url));
        args.putString("title", getString(R.string.tp_tos_title));
        fragment.setArguments(args);

        this.present(fragment, true, null);
    }

    /**
     * Starts a fresh instance in a new, cleared task and finishes this one, so setup and the
     * splash/authentication choice run again from the start.
     */
    private void restart() {
        Intent i = new Intent(this, TPMainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Asks first. Only the destructive choice clears the cached authentication and relaunches;
     * cancel does nothing.
     */
    @Override
    public void onLogOutClick() {

        FMSAlertController alert = new FMSAlertController(
                this,
                R.string.drawer_right_logout_alert_title,
                R.string.drawer_right_logout_alert_msg,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        alert.addAction(
                new FMSAlertAction(
                        R.string.fms_cancel,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                        null
                ));

        alert.addAction(
                new FMSAlertAction(
                        R.string.drawer_right_logout,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                        (action) -> {
                            TPAuthSession.getInstance().clearAuthenticateCache();

                            restart();

                        }
                ));

        alert.show();
    }

    /**
     * Adds a single right bar button only when tp_library_show_hamburger_menu is set. The button
     * opens the right drawer when one exists; otherwise it builds a themed popup menu on each tap.
     */
    public void configureHamburgerMenu(final FMSNavigationItem navigationItem) {
        if (this.getResources().getBoolean(R.bool.tp_library_show_hamburger_menu)) {
            Drawable image = this.getResources().getDrawable(com.zalnolin.fmslib.R.drawable.fms_hamburger);
            FMSBarButtonItem rightItem = new FMSBarButtonItem(
                    this,
                    image,
                    new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View v) {
                            if (rightDrawer != null) {
                                rightDrawer.openDrawer(Gravity.RIGHT);
                            } else {
                                ContextThemeWrapper wrapper = new ContextThemeWrapper(
                                        TPMainActivity.this,
                                        R.style.DocumentManagerActivityPopupMenuTheme
                                );

                                PopupMenu popupMenu = new PopupMenu(wrapper, v);
                                popupMenu.setOnMenuItemClickListener(TPMainActivity.this);

                                MenuInflater inflater = popupMenu.getMenuInflater();
                                Menu menu = popupMenu.getMenu();
                                inflater.inflate(R.menu.document_manager_activity_menu, menu);

                                // Each optional entry below is made visible only when its resource
                                // flag or condition holds. This code never hides an item, so an
                                // item whose condition fails keeps the visibility the menu
                                // resource gives it.
                                if (TPMainActivity.this.getResources().getBoolean(R.bool.library_hamburger_show_settings)) {
                                    MenuItem item = menu.findItem(R.id.hamburger_settings);
                                    if (item != null) {
                                        item.setVisible(true);
                                    }
                                }

                                if (TPMainActivity.this.getResources().getBoolean(R.bool.library_hamburger_show_search)) {
                                    MenuItem item = menu.findItem(R.id.hamburger_search);
                                    if (item != null) {
                                        item.setVisible(true);
                                    }
                                }

                                if (TPMainActivity.this.getResources().getBoolean(R.bool.library_hamburger_show_bookmarks)) {
                                    MenuItem item = menu.findItem(R.id.hamburger_bookmarks);
                                    if (item != null) {
                                        item.setVisible(true);
                                    }
                                }

                                if (TPMainActivity.this.getResources().getBoolean(R.bool.library_hamburger_show_notifications)) {
                                    MenuItem item = menu.findItem(R.id.hamburger_notifications);
                                    if (item != null) {
                                        item.setVisible(true);
                                    }
                                }

                                if (TPMainActivity.this.getResources().getBoolean(R.bool.library_hamburger_show_share_app)) {
                                    MenuItem item = menu.findItem(R.id.hamburger_share_app);
                                    if (item != null) {
                                        item.setVisible(true);
                                    }
                                }

                                if (TPMainActivity.this.getResources().getBoolean(R.bool.library_hamburger_show_about_this_app)) {
                                    MenuItem item = menu.findItem(R.id.hamburger_about);
                                    if (item != null) {
                                        item.setVisible(true);
                                    }
                                }

                                if (TPMainActivity.this.getResources().getBoolean(R.bool.library_hamburger_show_acknowledgements)) {
                                    MenuItem item = menu.findItem(R.id.hamburger_acknowledgements);
                                    if (item != null) {
                                        item.setVisible(true);
                                    }
                                }
                                // Terms of service appear only when the latest terms file is on
                                // disk; terms of use and privacy policy appear only when their URL
                                // resources are non-empty.
                                if (TP.fileForLatestTermsOfService().exists()) {
                                    MenuItem item = menu.findItem(R.id.hamburger_tos);
                                    if (item != null) {
                                        item.setVisible(true);
                                    }
                                }

                                if (!TextUtils.isEmpty(TPMainActivity.this.getString(R.string.library_hamburger_terms_of_use_url))) {
                                    MenuItem item = menu.findItem(R.id.hamburger_tou);
                                    if (item != null) {
                                        item.setVisible(true);
                                    }
                                }

                                if (!TextUtils.isEmpty(TPMainActivity.this.getString(R.string.library_hamburger_privacy_policy_url))) {
                                    MenuItem item = menu.findItem(R.id.hamburger_privacy_policy);
                                    if (item != null) {
                                        item.setVisible(true);
                                    }
                                }

                                // Log out is offered for every sign-in method except anonymous.
                                if (!TPAuthSession.getInstance().getUser().getMethod().equals("anonymous")) {
                                    MenuItem item = menu.findItem(R.id.hamburger_log_out);
                                    if (item != null) {
                                        item.setVisible(true);
                                    }
                                }

                                popupMenu.show();
                            }
                        }
                    }
            );

            // Replaces the navigation item's right items with this one button.
            ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
            rightItems.add(rightItem);
            navigationItem.setRightItems(rightItems);
        }
    }

    private boolean isSaveMethodEqualsBookmark() {
        DocumentFactory factory = DocumentFactory.getInstance();
        if (factory != null) {
            return factory.getTouchpointControl().getDocumentSaveMethod() == TouchpointControl.DocumentSaveMethod.Bookmarks;
        } else {
            return TouchpointControl.touchpointControl().getDocumentSaveMethod() == TouchpointControl.DocumentSaveMethod.Bookmarks;
        }
    }

    private void setupBottomBarWidth(View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        final int min;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            min = metrics.widthPixels;
        } else {
            min = metrics.heightPixels;
        }

        final int buttonsCount;
        final int divider;
        if (TP.deviceClass() == TP.DeviceClass.DeviceClassPhone) {
            divider = (int) (min / 3.9);
            buttonsCount = 4;
        } else {
            divider = (int) (min / 5.3);
            buttonsCount = 3;
        }

        final int additionalLeftMargin;
        final int additionalRightMargin;
        if (TP.deviceClass() == TP.DeviceClass.DeviceClassPhone) {
            additionalLeftMargin = divider / 15;
            additionalRightMargin = divider / 15;
        } else {
            additionalLeftMargin = divider / 14;
            additionalRightMargin = divider / 14;
        }
        final int oneButtonWCondition = (divider + FMSDevice.dpToPx(this, 7.0F) * 2 + additionalLeftMargin + additionalRightMargin) * buttonsCount;
        final int toTransform;
        if (oneButtonWCondition <= min) {
            toTransform = oneButtonWCondition;
        } else {
            toTransform = min;
        }

        if (view != null) {
            view.post(() -> {
                if (view instanceof ViewGroup) {
                    final ViewGroup viewGroup = (ViewGroup) view;
                    int buttonsRealW;
                    final int childCount = viewGroup.getChildCount();
                    if (childCount == 0 || childCount == 6) {
                        buttonsRealW = -1;
                    } else {
                        buttonsRealW = view.getLayoutParams().width / 6 * childCount;
                    }
                    if (childCount > 0 && FMSDevice.dpToPx(view.getContext(), 68.0F) > view.getLayoutParams().width / childCount) {
                        buttonsRealW = FMSDevice.dpToPx(view.getContext(), 68.0F) * childCount;
                    }
                    if (buttonsRealW < toTransform) {
                        final int margin = (toTransform - buttonsRealW) / 2;
                        if (viewGroup.getChildCount() > 0) {
                            View first = viewGroup.getChildAt(0);
                            View last = viewGroup.getChildAt(viewGroup.getChildCount() - 1);
                            if (first.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                ((LinearLayout.LayoutParams) first.getLayoutParams()).leftMargin = margin;
                            }
                            if (last.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                                ((LinearLayout.LayoutParams) last.getLayoutParams()).rightMargin = margin;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        FMSLog.v("TPMainActivity.onDestroy");
        // restart() and logout finish this instance, so they also clear the library-list cache
        // here.
        TPLibraryListHelper.clearCache();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Completion data is synced on each resume, and only for a signed-in user.
        if (TPAuthSession.getInstance().getUser().isValid()) {
            TPDocumentCompletionTracker.getInstance().sync();
        }
    }

    @Override
    public void onStop() {
        FMSLog.v("TPMainActivity.onStop");
        super.onStop();
    }

    /**
     * Runs on the main thread: pops the stack back to the first library fragment without
     * animation, then asks it to open the category. Without a library fragment the request is
     * dropped.
     */
    public void openCategory(TPCategory category) {
        runOnUiThread(() -> {
            TPLibraryFragment firstLibraryFragment = getLibraryFragment();
            if (firstLibraryFragment != null) {
                navigationController.popTo(firstLibraryFragment, false);

                firstLibraryFragment.openCategory(category);
            }
        });
    }

    /**
     * Records an analytics entry, may schedule the feedback prompt, then picks a fragment by
     * document type and pushes it. A null document with a category id in gallery presentation gets
     * an image fragment for that category. Types with no matching fragment, and HTML documents
     * flagged to open externally, push nothing.
     */
    public void openDocument(TPDocument document, String categoryId) {
        // Send event to analytics
        if (document == null && categoryId != null) {
            // A null document with a category id counts as a gallery open. Any other call counts
            // as a document open, with an identifier only when a document is given.
            LinkedHashMap<String, String> data = new LinkedHashMap<>();
            data.put("identifier", categoryId);
            FMSAnalyticsManager.addEntry("gallery was opened from icon", data);
        } else {
            LinkedHashMap<String, String> data = new LinkedHashMap<>();
            if (document != null) {
                data.put("identifier", document.identifier());
            }
            FMSAnalyticsManager.addEntry("document was opened from icon", data);
        }

        // Reset first, so a call that builds no fragment leaves null here and onTouchEvent stops
        // forwarding to the previous document.
        this.documentFragment = null;

        // Show PFF
        Resources res = this.getResources();
        if (res.getBoolean(R.bool.tp_pff_enabled)) {
            Uri url = FMSFeedbackPromptTracker.getUri();

            // Determine whether we should display the dialog
            int triggerLength = res.getInteger(R.integer.tp_pff_trigger_length);
            int triggerMax = res.getInteger(R.integer.tp_pff_trigger_max);

            boolean shouldShowDialog = false;
            // One slot per allowed count; each slot holds the time an open was last counted.
            long[] trackPointTimes = new long[triggerMax];

            for (int i = 0; i < triggerMax; i++) {
                trackPointTimes[i] = FMSPreferences.preferenceLong(
                        "fms_preferences",
                        kFeedbackTrackerBase + i);
            }

            long now = System.currentTimeMillis();
            // Start of the window in milliseconds: hours × 60 × 60 × 1000. The 60L makes this long
            // arithmetic, so large hour counts do not overflow int; for 24 hours the start is now
            // − 86,400,000.
            long oldest = now - (triggerLength * 60L * 60 * 1000);

            int oldestKey = -1;
            // Finds the slot with the smallest time that is still before the window. Example: with
            // a 24-hour window and slots at now−30h, now−2h and now−50h, slot 0 qualifies first,
            // then slot 2 replaces it as older, so oldestKey is 2.
            for (int i = 0; i < triggerMax; i++) {
                if (trackPointTimes[i] < oldest) {
                    oldestKey = i;
                    oldest = trackPointTimes[i];
                }
            }

            // A qualifying slot is stamped with now and the tracker's count is raised. When every
            // slot lies inside the window the open is not counted, so at most triggerMax opens
            // count per window.
            if (oldestKey != -1) {
                FMSPreferences.setPreferenceLong(
                        "fms_preferences",
                        kFeedbackTrackerBase + oldestKey,
                        now
                );

                FMSFeedbackPromptTracker tracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(url);
                // The tracker's return value decides whether the prompt is due.
                shouldShowDialog = tracker.incrementTrackingCount();
            }

            if (shouldShowDialog) {
                try {
                    // Delays the prompt by 300 ms; the fragment push below is issued first, in
                    // this same call.
                    new Handler().postDelayed(() -> {
                        Intent intent = new Intent(TPMainActivity.this, FMSPromptForFeedbackActivity.class);

                        intent.putExtra("uri", url.toString());

                        TPMainActivity.this.startActivity(intent);
                    }, 300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The first matching type wins, so this order decides which fragment a document matching
        // more than one check gets.
        if (document instanceof TPFormDocument || document instanceof TPEmbeddedDocument) {
            this.documentFragment = new TPEmbeddedDocumentFragment();
        }
        else if (document instanceof TPPDFDocument) {
            this.documentFragment = new TPPDFDocumentFragment();
        }
        else if (document instanceof TPAudioDocument) {
            this.documentFragment = new TPAudioDocumentFragment();
        }
        else if (document instanceof TPVideoDocument) {
            this.documentFragment = new TPVideoDocumentFragment();
        }
        else if (document instanceof TPImageDocument) {
            this.documentFragment = new TPImageDocumentFragment();
        }
        else if (document instanceof TPHTMLDocument) {
            JSONObject metadata = document.metadata();
            // An HTML document whose metadata sets html-document-open-externally opens in a Custom
            // Tab and leaves documentFragment null, so nothing is pushed.
            if (metadata != null && metadata.optBoolean("html-document-open-externally")) {
                showWebBrowserWithArgs(((TPHTMLDocument) document).documentURL());
            }
            else {
                this.documentFragment = new TPHTMLDocumentFragment();

                // The local URL, when present, is passed as urlToShow; without it the fragment
                // gets no arguments at this point.
                if (document.localDocumentURL() != null) {
                    String url = document.localDocumentURL().toString();
                    Bundle args = new Bundle();
                    args.putString("urlToShow", url);
                    this.documentFragment.setArguments(args);
                }
            }
        }
        else if (document instanceof TPAggregateDocument) {
            this.documentFragment = new TPAggregateDocumentFragment();
        }
        else if (document instanceof TPFileDocument) {
            // A file document gets an HTML fragment only when TP accepts its mime type; otherwise
            // nothing opens.
            if (TP.linkCanBeOpenedByGoogleDocs(document.mimeType())) {
                this.documentFragment = new TPHTMLDocumentFragment();
            }
        }

        if (this.documentFragment != null) {
            // Arguments already set, such as urlToShow, are kept and extended with categoryId,
            // documentId and title.
            Bundle args = documentFragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }

            if (categoryId != null) {
                args.putString("categoryId", categoryId);
            }
            if (document != null) {
                args.putString("documentId", document.identifier());
                args.putString("title", document.title());
            }

            documentFragment.setArguments(args);

            // Needs the navigation controller; a call before it exists fails with a
            // NullPointerException.
            navigationController.push(documentFragment, true);
        }
        // Gallery fallback applies only to a null document, and only when the category exists and
        // uses gallery presentation. The image fragment then gets just the category id.
        if (this.documentFragment == null && (document == null)) {
            TPCategory category = TPCategory.categoryWithIdentifier(categoryId);
            if (category != null
                    && category.presentation() == TPCategory.TPCategoryPresentationMode.TPCategoryPresentationModeGallery) {

                this.documentFragment = new TPImageDocumentFragment();
                Bundle args = this.documentFragment.getArguments();
                if (args == null) {
                    args = new Bundle();
                }

                args.putString("categoryId", categoryId);
                this.documentFragment.setArguments(args);

                navigationController.push(this.documentFragment, true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        FMSFragment rootFragment = getRootFragment();
        TPUser user = TPAuthSession.getInstance().getUser();
        // Only let the root fragment handle the back button while the user is logged in.
        if (user.isValid() && rootFragment != null) {
            if (rootFragment.handleBackButton(true)) {
                return;
            }
        }

        // Reached when the user is signed out, there is no root fragment, or the root did not
        // consume the press.
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go first to the last opened document fragment if it implements
        // ActivityTouchEvents; a true return from it consumes the event.
        if (this.documentFragment instanceof ActivityTouchEvents) {
            if (((ActivityTouchEvents)this.documentFragment).onTouchEvent(event)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Handles the popup hamburger entries by id; returning false for any other id leaves that item
     * unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == R.id.hamburger_bookmarks) {
            showBookmarksFragment();
            return true;
        }
        if (item.getItemId() == R.id.hamburger_notifications) {
            showNotificationsFragment();
            // Notifications are marked read right after the list is presented.
            FMSNotifications.setAllNotificationsAsRead();
            return true;
        }
        if (item.getItemId() == R.id.hamburger_acknowledgements) {
            present(new FMSAcknowledgementsFragment(), true, null);
            return true;
        }
        if (item.getItemId() == R.id.hamburger_search) {
            showSearchFragment();
            return true;
        }
        if (item.getItemId() == R.id.hamburger_about) {
            FMSSimpleWebBrowser fragment = new FMSSimpleWebBrowser();
            Bundle args = new Bundle();

            args.putString("url", TP.getAboutUrl());
            args.putString("title", getString(R.string.library_hamburger_about_title));
            fragment.setArguments(args);

            present(fragment, true, null);

            return true;
        }
        // Each final local is assigned in only one branch, since every branch returns.
        final FMSSimpleWebBrowser browser;
        final Bundle browserArgs;
        if (item.getItemId() == R.id.hamburger_tou) {
            browser = new FMSSimpleWebBrowser();
            browserArgs = new Bundle();
            browserArgs.putString("url", getString(R.string.library_hamburger_terms_of_use_url));
            browserArgs.putString("title", getString(R.string.library_hamburger_terms_of_use_title));
            browser.setArguments(browserArgs);
            present(browser, true, null);
            return true;
        }
        if (item.getItemId() == R.id.hamburger_privacy_policy) {
            browser = new FMSSimpleWebBrowser();
            browserArgs = new Bundle();
            browserArgs.putString("url", getString(R.string.library_hamburger_privacy_policy_url));
            browserArgs.putString("title", getString(R.string.library_hamburger_privacy_policy_title));
            browser.setArguments(browserArgs);
            present(browser, true, null);
            return true;
        }
        // Delegates to the first library fragment; the item counts as handled even when there is
        // none.
        if (item.getItemId() == R.id.hamburger_tos) {
            TPLibraryFragment firstLibraryFragment = getLibraryFragment();
            if (firstLibraryFragment != null) {
                firstLibraryFragment.showTermsOfServiceFragment();
            }
            return true;
        }
        if (item.getItemId() == R.id.hamburger_share_app) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            final FMSApplication app = FMSApplication.getInstance();
            // The share link's host gains a -qa suffix for the qa build flavor, and the path ends
            // with the app id.
            String url = String.format("https://app%s.sample-publisher.example/apps/%s", app.getApplicationFLAVOR().equals("qa") ? "-qa" : "", app.getAppId());
            String subject = String.format(getString(R.string.tp_share_app_subject_format), app.getAppName());
            String body = String.format(getString(R.string.tp_share_app_body_format),  app.getAppName(), url);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);

            // Wraps the send intent in a system chooser with an empty title.
            startActivity(Intent.createChooser(sendIntent, ""));
            return true;
        }
        if (item.getItemId() == R.id.hamburger_log_out) {
            onLogOutClick();
            return true;
        }
        return false;
    }

    /**
     * Presents the notifications list with useTabletStyle set to false.
     */
    public void showNotificationsFragment() {
        Bundle args = new Bundle();
        args.putBoolean("useTabletStyle", false);
        FMSNotificationsFragment fragment = new FMSNotificationsFragment();
        fragment.setArguments(args);

        present(fragment, true, null);
    }

    public void showBookmarksFragment() {
        present(new TPBookmarksFragment(), true, null);
    }

    public void showSearchFragment() {
        present(new TPSearchFragment(), true, null);
    }

    /**
     * Opens the URL in a Custom Tab whose toolbar uses the fmsBarColor resource.
     */
    public void showWebBrowserWithArgs(Uri url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        int color = this.getResources().getColor(R.color.fmsBarColor);
        builder.setToolbarColor(color);

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(this, url);
    }

    /**
     * Inflates the two-line title layout without a parent, leaving attachment to the caller, and
     * fills line1 and line2.
     */
    public LinearLayout createTwoLineTitleView(String line1, String line2) {
        LinearLayout view = (LinearLayout)getLayoutInflater().inflate(R.layout.tp_pocketbooks_title_layout, null, false);
        FMSTextView text1 = (FMSTextView)view.findViewById(R.id.line1);
        FMSTextView text2 = (FMSTextView)view.findViewById(R.id.line2);

        text1.setText(line1);
        text2.setText(line2);
        return view;
    }

}
