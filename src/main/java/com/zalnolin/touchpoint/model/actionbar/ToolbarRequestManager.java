/*
 * Builds OkHttp requests for the location web service but never sends them; callers run them, as
 * saveDefaultLocation does with postPreferredLocation. builderForService sets the URL and headers
 * shared by every service. Each public method then adds a GET, a JSON POST body, or an empty JSON
 * object. The preferred-location body wraps the store id in the common webservice payload,
 * together with an environment made from the signed-in user's id.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.net.TPEnvironment;
import com.zalnolin.touchpoint.net.TPSetPreferredLocationRequest;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

public class ToolbarRequestManager {

    private final static String kRequestFindAStore = "find-a-location";
    private final static String kRequestServiceCodes = "services";
    private final static String kRequestStoreDetails = "location-details";
    private final static String kRequestStoreLocations = "location-cities";
    private final static String kRequestSetPreferedLocation = "set-preferred-location";

    /**
     * Media type given to every request body built here.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");


    /**
     * Appends the service name as one more path segment to the touchpoint control's base URL, so a
     * base path ending in "api" becomes "api/location-cities". header() replaces any earlier
     * Accept value, while addHeader appends. The subscription key comes from a string resource and
     * is sent with every request.
     */
    private static Request.Builder builderForService(String service) {
        Context context = FMSApplication.getInstance();
        String key = context.getString(R.string.location_services_subscription_key);
        DocumentFactory docFactory = DocumentFactory.getInstance();
        Uri locationServicesUrl = docFactory.getTouchpointControl().getBaseURL().buildUpon()
                .appendPath(service)
                .build();
        Request.Builder builder = new Request.Builder()
                .url(locationServicesUrl.toString())
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json")
                .addHeader("Ocp-Apim-Subscription-Key", key);

        return builder;
    }

    /**
     * Plain GET to "location-cities", with no body.
     */
    public static Request getStoreLocations() {
        Request.Builder builder = builderForService(kRequestStoreLocations);
        Request request = builder.get().build();
        return request;
    }

    /**
     * The JSON body is built first, so the current session user is read before the URL or headers
     * are set.
     */
    public static Request postPreferredLocation(String store) {
        String json = createJsonRequestForPreferredLocation(store);

        Request.Builder builder = builderForService(kRequestSetPreferedLocation);
        RequestBody body = RequestBody.create(JSON, json);
        Request request = builder.post(body).build();
        return request;
    }

    /**
     * The store id goes into the "location" field of a TPSetPreferredLocationRequest, which
     * becomes the payload's request. The environment is built from the current user's identifier,
     * and Gson serialises the whole payload into a single JSON string.
     */
    public static String createJsonRequestForPreferredLocation(String store) {

        String userID = TPAuthSession.getInstance().getUser().getIdentifier();
        TPEnvironment environment = new TPEnvironment(userID);

        FMSWebserviceCommonRequestPayload requestPayload = new FMSWebserviceCommonRequestPayload(environment);

        TPSetPreferredLocationRequest setPreferredLocationRequest = new TPSetPreferredLocationRequest();
        setPreferredLocationRequest.location = store;
        requestPayload.request = setPreferredLocationRequest;

        Gson gson = new Gson();
        String result = gson.toJson(requestPayload);
        return result;

    }

    /**
     * Posts an empty JSON object to "services", so no parameters are sent.
     */
    public static Request postServiceCodes() {
        Request.Builder builder = builderForService(kRequestServiceCodes);

        String json = "{}";
        RequestBody body = RequestBody.create(JSON, json);
        Request request = builder.post(body).build();
        return request;
    }
}
