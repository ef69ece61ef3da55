package com.zalnolin.touchpoint.model.actionbar.locations;

import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.touchpoint.model.actionbar.ToolbarRequestManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store locations the server knows (GET "location-cities").
 */
public class TPStoreLocations {

    public static final String kSuccess = "success";
    public static final String kLocations = "locations";

    private TPStoreLocations() {
    }

    /**
     * Fetches the server's store list on a new thread and parses each store, which refreshes the
     * register that TPStoreInformation.getStoreInformationByID reads. Nothing is done offline; a
     * failure is only logged.
     */
    public static void fetchStoreLocations() {
        if (!FMSUtils.isOnline()) {
            return;
        }
        new Thread(() -> {
            try {
                Response response = new OkHttpClient().newCall(ToolbarRequestManager.getStoreLocations()).execute();
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    FMSLog.d("location-cities: HTTP " + response.code());
                    return;
                }
                JSONObject json = new JSONObject(body);
                if (!json.getBoolean(kSuccess)) {
                    FMSLog.d("location-cities: " + body);
                    return;
                }
                JSONArray locations = json.getJSONArray(kLocations);
                for (int i = 0; i < locations.length(); i++) {
                    new TPStoreInformation(locations.getJSONObject(i));
                }
            } catch (Exception e) {
                FMSLog.d("location-cities: " + e.getMessage());
            }
        }).start();
    }
}
