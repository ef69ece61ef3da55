/*
 * Builds the right drawer's list of headers and items, attaches it to a ListView and turns taps
 * into calls on the host listener. A tap is routed by comparing the tapped item's title with
 * titles recorded while getItems built the list, so the list has to be built before any click is
 * handled, which getAdapter ensures. The change-password item opens a dialog whose Change button
 * is enabled only while the three fields are valid. Pressing it posts JSON to the server's
 * update-information endpoint, and the outcome goes back through the host's ChangePasswordListener
 * callbacks.
 */
package com.zalnolin.touchpoint.bll;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.controls.drawer.RightDrawerAdapter;
import com.zalnolin.touchpoint.controls.drawer.RightDrawerListItem;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class containing methods and functionality relating to the right navigation drawer
 */
public class RightDrawerHelper {
    private final Context context;
    private final DrawerItemListener drawerHost;
    /**
     * Cached list that the adapter shows; the click handler indexes it by the tapped position, so
     * both must refer to the same list.
     */
    private List<RightDrawerListItem> currentList;

    /**
     * These titles are recorded by getItems and are the only key the click handler uses to tell
     * items apart.
     */
    private String itemCodeTitle;
    private String changePasTitle;
    private String termTitle;
    private String logoutTitle;
    private String feedBackTitle;

    public RightDrawerHelper(Context context, DrawerItemListener drawerHost) {
        this.context = context;
        this.drawerHost = drawerHost;
    }

    /**
     * Every call builds a new list and overwrites the stored titles. The layout is 10 entries in
     * header/item pairs: 0 library header, 1 item code, 2 account header, 3 change password, 4
     * about header, 5 terms, 6 feedback header, 7 send feedback, 8 untitled header, 9 logout.
     */
    public List<RightDrawerListItem> getItems() {
        List<RightDrawerListItem> drawerItems = new ArrayList<>();
        drawerItems.add(new RightDrawerListItem(context.getString(R.string.drawer_right_add_lib_header), RightDrawerAdapter.ItemType.HEADER));
        itemCodeTitle = context.getString(R.string.drawer_right_add_lib_item_code);
        drawerItems.add(new RightDrawerListItem(itemCodeTitle, RightDrawerAdapter.ItemType.ITEM));

        drawerItems.add(new RightDrawerListItem(context.getString(R.string.drawer_right_my_account_header), RightDrawerAdapter.ItemType.HEADER));
        changePasTitle = context.getString(R.string.drawer_right_my_account_item_change_password);
        drawerItems.add(new RightDrawerListItem(changePasTitle, RightDrawerAdapter.ItemType.ITEM));

        drawerItems.add(new RightDrawerListItem(context.getString(R.string.drawer_right_about_header), RightDrawerAdapter.ItemType.HEADER));
        termTitle = context.getString(R.string.drawer_right_about_item_terms_of_use);
        drawerItems.add(new RightDrawerListItem(termTitle, RightDrawerAdapter.ItemType.ITEM));

        drawerItems.add(new RightDrawerListItem(context.getString(R.string.drawer_right_feedback_header), RightDrawerAdapter.ItemType.HEADER));
        feedBackTitle = context.getString(R.string.drawer_right_feedback_item_send_feedback);
        drawerItems.add(new RightDrawerListItem(feedBackTitle, RightDrawerAdapter.ItemType.ITEM));

        // An untitled header that separates the logout entry from the sections above it.
        drawerItems.add(new RightDrawerListItem("", RightDrawerAdapter.ItemType.HEADER));
        logoutTitle = context.getString(R.string.drawer_right_logout);
        drawerItems.add(new RightDrawerListItem(logoutTitle, RightDrawerAdapter.ItemType.LOGOUT));
        return drawerItems;
    }

    public RightDrawerAdapter getAdapter() {
        // The list is built only when it is missing or empty, so the titles stay in step with the
        // list the adapter shows.
        if (currentList == null || currentList.size() <= 0)
            currentList = getItems();
        return new RightDrawerAdapter(context, currentList);
    }

    public void setupList(final ListView rightListView) {
        rightListView.setAdapter(getAdapter());
        rightListView.setOnItemClickListener((parent, view, position, id) -> {
            // Headers sit in the same list, so tapping one still reaches this code; it matches a
            // branch only if its text equals one of the stored titles.
            if (currentList == null || currentList.get(position) == null)
                return;
            String title = currentList.get(position).getTitleText();
            // Branches are checked in order, so if two resource strings held the same text, the
            // earlier branch would always win.
            if (title.equals(itemCodeTitle))
                itemCodeClicked();
            else if (title.equals(changePasTitle))
                changePassClicked();
            else if (title.equals(termTitle))
                termsOfUseClicked();
            else if (title.equals(feedBackTitle))
                sendFeedBackClicked();
            else if (title.equals(logoutTitle))
                logoutClicked();
        });
    }

    private void itemCodeClicked() {
        drawerHost.onActivationCodeClick();
    }

    private void changePassClicked() {
        // Null arguments leave all three fields empty; the overload below also lets fields be
        // pre-filled.
        changePassClicked(null, null, null);
    }

    private void changePassClicked(String oldPas, String newPas, String confirmPas) {
        View changePasView = LayoutInflater.from(context).inflate(R.layout.drawer_right_change_pas_alert, null, false);
        final FMSEditText edtOldPas = (FMSEditText) changePasView.findViewById(R.id.edtOldPas);
        final FMSEditText edtNewPas = (FMSEditText) changePasView.findViewById(R.id.edtNewPas);
        final FMSEditText edtNewPasConfirm = (FMSEditText) changePasView.findViewById(R.id.edtConfirmPas);
        if (oldPas != null)
            edtOldPas.setText(oldPas);
        if (newPas != null)
            edtNewPas.setText(newPas);
        if (confirmPas != null)
            edtNewPasConfirm.setText(confirmPas);
        final FMSAlertController alertController = new FMSAlertController(context,
                R.string.change_pas_alert_title, R.string.change_pas_alert_message,
                changePasView, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        alertController.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
        final FMSAlertAction changeAction = new FMSAlertAction(R.string.change_pas_alert_change_button, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                action -> {
                    Editable newPasEditable = edtNewPas.getText();
                    Editable oldPasEditable = edtOldPas.getText();

                    // Does nothing if either field has no text object, and then no progress is
                    // shown.
                    if (newPasEditable == null || oldPasEditable == null)
                        return;
                    String newPassword = newPasEditable.toString();
                    String oldPassword = oldPasEditable.toString();
                    // Progress is shown before the request starts; the host has to hide it in
                    // requestChangePasSuccess or requestChangePasFail.
                    drawerHost.showProgress();
                    changePassword(oldPassword, newPassword);
                });
        // Starts disabled because all three fields are empty; only the watcher below can enable
        // it.
        changeAction.setEnabled(false);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable oldPas = edtOldPas.getText();
                Editable newPas = edtNewPas.getText();
                Editable confirmPas = edtNewPasConfirm.getText();

                // Enabled only when the old and new passwords are non-empty, the confirmation
                // equals the new one and the new one differs from the old. For example, old "a",
                // new "b", confirm "b" enables the button; confirm "c" disables it, and so does
                // new "a".
                boolean isEnable = !TextUtils.isEmpty(oldPas) && !TextUtils.isEmpty(newPas) && TextUtils.equals(newPas, confirmPas)
                        && !TextUtils.equals(newPas, oldPas);
                changeAction.setEnabled(isEnable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // The same watcher listens to all three fields, so editing any of them re-checks the whole
        // rule.
        edtOldPas.addTextChangedListener(textWatcher);
        edtNewPas.addTextChangedListener(textWatcher);
        edtNewPasConfirm.addTextChangedListener(textWatcher);
        alertController.addAction(changeAction);
        alertController.show();
    }

    private void termsOfUseClicked() {
        drawerHost.onTermsClick();
    }

    private void sendFeedBackClicked() {
        drawerHost.onSendFeedBackClick();
    }

    private void logoutClicked() {
        drawerHost.onLogOutClick();
    }

    private void changePassword(String oldPas, String newPas) {
        // When offline, no request is made and the host gets the connection error string straight
        // away.
        if(FMSUtils.isOnline()) {
            OkhttpClientServerFactory clientFactory = new OkhttpClientServerFactory();
            Request request = initPostRequestForChangePass(TouchpointControl.touchpointControl().getBaseURL(), oldPas, newPas);
            clientFactory.sendRequest(request, new ResponseListener() {
                @Override
                public void onResponseReceivedSuccess(InputStream inputStream) {
                    String jsonString = FMSUtils.stringFromInputStream(inputStream);
                    try {
                        JSONObject response = new JSONObject(jsonString);
                        // getBoolean throws if "success" is missing or not a boolean, and the
                        // catch below turns that into "Bad request".
                        if (response.getBoolean("success")) {
                            drawerHost.requestChangePasSuccess();
                        }
                        else {
                            JSONObject errorObject = response.getJSONObject("error");
                            // A missing or empty "details" value falls back to "Bad request"; a
                            // missing "error" object throws and ends up in the same fallback.
                            String errorDetail = errorObject.optString("details", "");
                            if (TextUtils.isEmpty(errorDetail))
                                errorDetail = "Bad request";
                            drawerHost.requestChangePasFail(errorDetail);
                        }
                    } catch (Throwable e) {
                        // Throwable is caught, so parse errors and any exception thrown from the
                        // host's success or failure callback both lead to
                        // requestChangePasFail("Bad request").
                        e.printStackTrace();
                        drawerHost.requestChangePasFail("Bad request");
                    }
                }

                @Override
                public void onResponseReceivedError(String error) {
                    // The error text from the HTTP layer is passed to the host unchanged.
                    drawerHost.requestChangePasFail(error);
                }
            });
        }
        else
            drawerHost.requestChangePasFail(context.getString(R.string.error_connection));
    }

    /**
     * The endpoint is the base URL with the "update-information" segment appended.
     */
    private Request initPostRequestForChangePass(Uri baseURL, String oldPas, String newPas) {
        //noinspection ConstantConditions
        Uri changePasUri = Uri.withAppendedPath(baseURL, "update-information");
        // Both Accept and X-Accept ask for JSON, matching the JSON parsing in the response
        // listener.
        Request.Builder builder = new Request.Builder()
                .url(changePasUri.toString())
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json");
        try {
            JSONObject jsonBuilder = new JSONObject();
            // The body carries the session user's identifier and the device subscription id along
            // with both passwords.
            String deviceId = FMSDevice.getSubscriptionId();
            String identifier = TPAuthSession.getInstance().getUser().getIdentifier();
            jsonBuilder.put("identifier", identifier);
            jsonBuilder.put("deviceid", deviceId);
            jsonBuilder.put("newPassword", newPas);
            jsonBuilder.put("oldPassword", oldPas);

            builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBuilder.toString()));
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.build();
    }

    public interface AddLibraryListener {
        void onActivationCodeClick();
    }

    public interface ChangePasswordListener {
        void showProgress();

        void requestChangePasSuccess();

        void requestChangePasFail(String error);
    }
    public interface SendFeedbackListener{
        void onSendFeedBackClick();
    }
    public interface TermsOfUseListener{
        void onTermsClick();
    }
    public interface LogOutListener{
        void onLogOutClick();
    }
    /**
     * Combines all five listener roles, so one host object can handle every drawer action.
     */
    public interface DrawerItemListener extends AddLibraryListener, ChangePasswordListener, SendFeedbackListener, TermsOfUseListener, LogOutListener{}

}
