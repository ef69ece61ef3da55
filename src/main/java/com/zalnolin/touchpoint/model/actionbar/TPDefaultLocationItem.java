/*
 * Shows the library's default store, or asks the user to choose one when none is set. A click
 * reads the library's default location id. An empty id opens the store-choice prompt from the base
 * class, and any other id opens the store details screen for that id. saveDefaultLocation sends a
 * chosen store to the location service on a new thread, using a request built by
 * ToolbarRequestManager. Only when the reply's "success" flag is true does it store the id in
 * preferences, and it then reports the outcome through SaveLocationCallback.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.locations.TPDetailsStoreLocatorFragment;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;

import java.io.IOException;

public class TPDefaultLocationItem extends TPActionBarItem implements View.OnClickListener {
    public static final String DEFAULT_LOCATION_ID = "DEFAULT_LOCATION_ID";

    public interface SaveLocationCallback {

        void onLocationSavedSuccess();

        void onLocationSavedError();
    }

    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_info;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_pref_location;
    }

    /**
     * This item has no keys beyond its type, so there is nothing to read.
     */
    @Override
    public void fillSpecificKeys(JSONObject dict, JSONObject mediaSize, TPLibrary library) {
    }


    /**
     * The details screen gets both the library identifier and the store id. With a non-empty id
     * and a context other than TPMainActivity, the click only logs telemetry.
     */
    @Override
    public void onClick(View view) {
        logTelemetry();
        Context c = view.getContext();
        String defaultLocationId = library.defaultLocationId();
        if(defaultLocationId.isEmpty()){
            showChooseDefaultStoreDialog(view.getContext());
        } else {
            if (c instanceof TPMainActivity) {
                TPDetailsStoreLocatorFragment fragment = new TPDetailsStoreLocatorFragment();
                Bundle bundle = new Bundle();
                bundle.putString("libraryIdentifier", library.getLibraryIdentifier());
                bundle.putString("storeId", defaultLocationId);
                fragment.setArguments(bundle);
                ((TPMainActivity)c).showNextFragment(fragment);
            }
        }
    }

    @Override
    public String itemType() {
        return DEFAULT_LOCATION_TYPE;
    }


    /**
     * The callback runs on the new background thread, not the caller's thread, so UI work inside
     * it must be posted to the main thread. When offline, when the status is not successful, or
     * when the reply has no body, bad JSON, a missing "success" key or a false value, the error
     * callback fires. A null callback skips reporting, but the request and the preference write
     * still happen.
     */
    public static void saveDefaultLocation(TPStoreInformation store, SaveLocationCallback callback){

        new Thread(() -> {

            boolean isSuccess = false;

            if(FMSUtils.isOnline()){
            Request request = ToolbarRequestManager.postPreferredLocation(store.getIdentifier());
            OkHttpClient client = new OkHttpClient();

                try {
                    Response response = client.newCall(request).execute();
                    if (response.isSuccessful()) {
                        ResponseBody responseBody = response.body();
                        if (responseBody == null || responseBody.contentLength() == 0) {
                            // No answer to read: the catch below leaves isSuccess false, so the
                            // error callback fires.
                            throw new IOException("empty answer");
                        }
                        String responseStr = responseBody.string();
                        JSONObject jsonObject = new JSONObject(responseStr);
                        boolean success = jsonObject.getBoolean("success");
                        if(success){
                            // isSuccess is set before the preference write, so an exception while
                            // writing is caught and the success callback still fires.
                            isSuccess = true;

                            String pref = DocumentFactory.getInstance().getTouchpointControl().getPreferencesName();
                            // The id is stored under DEFAULT_LOCATION_ID in the preference file
                            // named by the touchpoint control.
                            FMSPreferences.setPreferenceString(pref, DEFAULT_LOCATION_ID, store.getIdentifier());
                        }
                    } else {
                        // Closing the body on a failed status releases the response before the
                        // error callback runs.
                        response.body().close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(isSuccess) {
                if (callback != null) {
                    callback.onLocationSavedSuccess();
                }
            } else {
                if (callback != null) {
                    callback.onLocationSavedError();
                }
            }
        }).start();
    }
}
