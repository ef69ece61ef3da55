/*
 * Lets the user add a library by redeeming an activation code. showAlertOnAddLibrary offers the
 * code option as an action sheet, and choosing it opens showActivationCodeAlert. That alert
 * collects the code, and its Add action passes it to activateCode, which sends a
 * TPActivateCodeRequest through TPProtocol. The server's answer is reduced to success or failure
 * on the LibraryCallback given at construction, and no detail of the reply reaches it. The context
 * and callback are kept for the manager's life and used by every alert and request it starts.
 */
package com.zalnolin.touchpoint.bll;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPActivateCodeResponseListener;
import com.zalnolin.touchpoint.net.TPActivateCodeRequest;
import com.zalnolin.touchpoint.net.TPActivateCodeResponse;
import com.zalnolin.touchpoint.net.TPProtocol;

/**
 * Adds a library to the user's list: the add-library alert offers the ways to add one, and the
 * activation code alert redeems a code with the server. The result goes to the LibraryCallback.
 */
public class AddLibraryManager {

    /**
     * Told how adding a library ended. The calls may come from any thread.
     */
    public interface LibraryCallback {
        void onAddResponseSuccess();

        void onAddResponseFail();
    }

    private final Context context;
    private final LibraryCallback callback;

    public AddLibraryManager(Context context, LibraryCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Shows the add-library alert: adding a library by activation code, or cancel.
     */
    public void showAlertOnAddLibrary() {
        FMSAlertController alertController = new FMSAlertController(context,
                context.getString(R.string.drawer_right_add_lib_header), (String) null,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet);
        // Choosing this action only opens the second alert; nothing is sent from the action sheet
        // itself.
        alertController.addAction(new FMSAlertAction(R.string.drawer_right_add_lib_item_code,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                action -> showActivationCodeAlert()));
        alertController.addAction(new FMSAlertAction(R.string.fms_cancel,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
        alertController.show();
    }

    /**
     * Shows the activation code alert. "Add" is enabled once a code is typed; it sends the code
     * (without white space) to the server.
     */
    public void showActivationCodeAlert() {
        // The view is inflated without a parent and handed to the alert as its content.
        View layout = LayoutInflater.from(context).inflate(R.layout.tp_activation_code_edit_layout, null, false);
        FMSEditText editText = (FMSEditText) layout.findViewById(R.id.editText);
        // Letters are turned to upper case as they are typed, so the code sent is upper case.
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        FMSAlertController alertController = new FMSAlertController(context,
                context.getString(R.string.tp_activation_code_alert_title),
                context.getString(R.string.tp_activation_code_alert_message),
                layout,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        alertController.addAction(new FMSAlertAction(R.string.fms_cancel,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));

        FMSAlertAction addAction = new FMSAlertAction(R.string.tp_activation_code_alert_add,
                FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                action -> {
                    Editable editable = editText.getText();
                    // Every run of white space is removed. For example, typed "ab 12 cd" shows as
                    // "AB 12 CD" and is sent as "AB12CD"; a null Editable sends "".
                    String code = editable != null ? editable.toString().replaceAll("\\s+", "") : "";
                    activateCode(code);
                });
        // Starts disabled until the watcher sees text, so an untouched field cannot be submitted.
        addAction.setEnabled(false);
        alertController.addAction(addAction);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checked on every change, so deleting all the text disables Add again.
                addAction.setEnabled(!TextUtils.isEmpty(editText.getText()));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        alertController.show();
    }

    private void activateCode(String code) {
        // Each tap of Add sends a new request; the listener only maps the outcome onto the
        // callback.
        TPProtocol.sendActivateCodeRequest(new TPActivateCodeRequest(code), new TPActivateCodeResponseListener() {
            @Override
            public void activateCodeWasSuccessful(TPActivateCodeRequest request, TPActivateCodeResponse response) {
                callback.onAddResponseSuccess();
            }

            @Override
            public void activateCodeDidFail(TPActivateCodeRequest request, FMSWebserviceCommonResponsePayload response) {
                // The failure payload is dropped; the callback learns only that adding failed.
                callback.onAddResponseFail();
            }
        });
    }
}
