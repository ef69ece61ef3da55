/*
 * Shows one library's detail page in a WebView and lets the user remove that library from their
 * account. getInstance packs the list item's details URL, title and id into the fragment
 * arguments, and onViewCreated reads them back, shows a loading indicator and loads the URL. The
 * WebViewClient installed by initWebView hides the indicator when the page finishes. Removal runs
 * from the remove button to an action-sheet confirmation, then onRemoveClicked, which posts a
 * request built by initPostRequest using the libraryId stored in onViewCreated. On success it
 * clears the cached library list and dismisses the fragment.
 */
package com.zalnolin.touchpoint.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.ui.FMSActivityIndicator;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.model.TPLibraryListHelper;
import com.zalnolin.touchpoint.model.TPLibraryListItem;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TPLibraryDetailsFragment extends TPFragment {


    private WebView webView;
    private View rootView;
    /**
     * Created lazily by showActivityIndicator and stays null while the fragment has no activity,
     * which is why hideActivityIndicator checks for null.
     */
    private FMSActivityIndicator activityIndicator;

    /**
     * Argument key whose value is handed to WebView.loadUrl in onViewCreated, so it must hold a
     * loadable URL.
     */
    public static final String LIBRARY_DESCRIPTION_URL = "libraryHtmlContent";
    public static final String LIBRARY_ID = "libraryId";
    public static final String LIBRARY_TITLE = "libraryTitle";

    /**
     * Filled from the arguments in onViewCreated and sent as the "library" field by
     * initPostRequest, so a removal request depends on onViewCreated having run first.
     */
    private String libraryId;

    /**
     * Stores the details URL, title and id from the list item in the argument bundle, so the
     * fragment can read them back in onViewCreated even if it is recreated.
     */
    public static TPLibraryDetailsFragment getInstance(final TPLibraryListItem libraryData) {
        TPLibraryDetailsFragment detailsFragment = new TPLibraryDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(LIBRARY_DESCRIPTION_URL, libraryData.getDetails());
        bundle.putString(LIBRARY_TITLE,libraryData.getTitle());
        bundle.putString(LIBRARY_ID, libraryData.getId());
        detailsFragment.setArguments(bundle);
        return detailsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tplibrary_detail_fragment, container, false);
        webView = (WebView) rootView.findViewById(R.id.webView);
        final View cancelTextView = rootView.findViewById(R.id.tvCancel);
        // Cancel closes the fragment without removing anything; the remove button only opens a
        // confirmation sheet.
        cancelTextView.setOnClickListener(view -> {
            dismiss(true,null);
        });
        final View removeLibraryTextView = rootView.findViewById(R.id.tvRemoveLibrary);
        removeLibraryTextView.setOnClickListener(view -> showRemovedConfirmationAlert());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The indicator is shown before any branch, and every branch below hides it again, either
        // directly or later through onPageFinished.
        showActivityIndicator();
        Bundle bundle = getArguments();

        if (bundle != null) {
            final String libraryDetailUrl = bundle.getString(LIBRARY_DESCRIPTION_URL);
            String libraryTitle = bundle.getString(LIBRARY_TITLE);
            // A missing title becomes an empty string, so setTitle always receives a non-null
            // value.
            if (null == libraryTitle) {
                libraryTitle = "";
            }
            libraryId = bundle.getString(LIBRARY_ID);
            if (getNavigationController() != null) {
                setTitle(libraryTitle);
            }
            updateBottomBar();
            // initWebView must run before loadUrl so the client that hides the indicator is in
            // place before the page starts loading.
            if (!TextUtils.isEmpty(libraryDetailUrl)) {
                initWebView();
                webView.loadUrl(libraryDetailUrl);
            } else {
                hideActivityIndicator();
                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        } else {
            hideActivityIndicator();
        }

    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled for the loaded details page.
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideActivityIndicator();
            }
        });
    }

    /**
     * Builds an action sheet with a destructive Remove action that calls onRemoveClicked and a
     * Cancel action with no handler. When the fragment is detached it returns without showing
     * anything.
     */
    private void showRemovedConfirmationAlert() {
        FragmentActivity fragmentActivity = getActivity();

        if (null == fragmentActivity) {
            return;
        }

        FMSAlertController alertController = new FMSAlertController(fragmentActivity
                , R.string.tplibrary_detail_alert_remove_title
                , R.string.tplibrary_detail_alert_remove_message
                , FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet);

        FMSAlertAction removeAction = new FMSAlertAction(R.string.tplibrary_detail_alert_action_remove
                , FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, action -> {
            onRemoveClicked();
        });
        FMSAlertAction cancelAction = new FMSAlertAction(R.string.fms_cancel
                , FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
        alertController.addAction(removeAction);
        alertController.addAction(cancelAction);
        alertController.show();
    }

    private void onRemoveClicked() {

        // The request is sent only when FMSUtils reports the device online; otherwise nothing is
        // sent and the fragment stays open.
        if (FMSUtils.isOnline()) {
            Request request = initPostRequest(TouchpointControl.touchpointControl().getBaseURL());
            OkhttpClientServerFactory okhttpClientServerFactory = new OkhttpClientServerFactory();
            okhttpClientServerFactory.sendRequest(request, new ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(InputStream inputStream) {
                    String strResponse = FMSUtils.stringFromInputStream(inputStream);
                    Log.v("response", strResponse);
                    JSONObject jsonRoot = null;
                    try {
                        jsonRoot = new JSONObject(strResponse);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Any success callback, whatever the body holds, clears the cached library
                    // list and then dismisses the fragment.
                    TPLibraryListHelper.clearCache();
                    dismiss(true,null);
                }

                @Override
                public void onResponseReceivedError(String error) {

                }
            });
        }
    }

    /**
     * The layout carries its own FMSToolbar, which is only a source of items: they are copied onto
     * the navigation controller's toolbar and the embedded copy is hidden so the buttons appear
     * only once. It runs again in onResume to reapply the items when the fragment returns to the
     * foreground.
     */
    private void updateBottomBar() {
        FMSNavigationController navigationController = getNavigationController();

        if (null == navigationController || navigationController.getToolbar() == null) {
            return;
        }

        FMSToolbar emptyToolbar = rootView.findViewById(R.id.fmsToolbar);

        navigationController.getToolbar().setItems(emptyToolbar.getItems());
        emptyToolbar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateBottomBar();
    }

    /**
     * Appends the segment "remove-library" to the base URI, so a base path of /api becomes
     * /api/remove-library. It posts a JSON body holding the signed-in user's identifier, the
     * device subscription id and libraryId. The method is protected so subclasses can override it.
     */
    protected Request initPostRequest(Uri base) {
        Uri removeUri = Uri.withAppendedPath(base, "remove-library");

        Request.Builder requestBuilder = new Request.Builder()
                .url(removeUri.toString())
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json");
        try {
            JSONObject json = new JSONObject();
            String deviceid = FMSDevice.getSubscriptionId();
            String identifier = TPAuthSession.getInstance().getUser().getIdentifier();
            json.put("identifier", identifier);
            json.put("deviceid", deviceid);
            json.put("library", libraryId);
            String body = json.toString();
            requestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestBuilder.build();
    }

    /**
     * Creates the indicator on first use and reuses it afterwards; with no activity attached,
     * nothing is created or shown.
     */
    private void showActivityIndicator() {
        if (activityIndicator == null) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                activityIndicator = new FMSActivityIndicator(fragmentActivity, null, getString(R.string.dialog_loading));
            }
        }
        if (activityIndicator != null) {
            activityIndicator.show();
        }
    }

    private void hideActivityIndicator() {
        if (activityIndicator != null) {
            activityIndicator.hide();
        }
    }
}
