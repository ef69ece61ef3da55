/*
 * Fetches the list of libraries from the server's "libraries" endpoint and caches the raw response
 * for less than a day. fetchLibraryList first serves a fresh cache directly. If there is none, it
 * reports an error when offline, or signals a start and sends a POST. Network results are written
 * to a cache file with a timestamp preference and then posted back through a Handler created on
 * the calling thread, so the method must be called on a thread with a Looper. clearCache removes
 * both the timestamp and the file, forcing the next call to go to the network.
 */
package com.zalnolin.touchpoint.model;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TPLibraryListHelper {
    /**
     * Preference key in "fms_preferences" that holds the save time, in milliseconds, of the cached
     * response.
     */
    public final static String PREFS_CACHED_LIST = "libraryListCachedFlag";


    private final Context context;
    private final LibraryListCallbacks libraryListCallbacks;

    public TPLibraryListHelper(Context context, LibraryListCallbacks libraryListCallbacks) {
        this.context = context;
        this.libraryListCallbacks = libraryListCallbacks;
    }

    /**
     * One fixed file in the app cache directory, shared by every instance of this helper.
     */
    private static File fileForCachedResponse(){
        return new File(FMSApplication.getInstance().getCacheDir(), "cachedList.cached");
    }

    public static void clearCache(){
        FMSPreferences.removePreference("fms_preferences", PREFS_CACHED_LIST);
        FMSFile.deleteFiles(fileForCachedResponse());
    }

    /**
     * A cache hit calls onListFetching synchronously and never calls onStartFetching. Only the
     * network path calls onStartFetching, and its results arrive later.
     */
    public void fetchLibraryList(){
        if(isCachedListAvailable()) {
            libraryListCallbacks.onListFetching(getResponseFromCache());
            return;
        }else if(FMSUtils.isOnline()){
            libraryListCallbacks.onStartFetching();
        }else{
            libraryListCallbacks.onErrorFromFetching(context.getString(R.string.error_connection));
            return;
        }

        OkhttpClientServerFactory server = new OkhttpClientServerFactory();
        final Uri baseURL = TouchpointControl.touchpointControl().getBaseURL();

        // Bound to the calling thread's Looper, so the listener's results, which may arrive on
        // another thread, are delivered back on the caller's thread.
        final Handler handler = new Handler();
        server.sendRequest(
                initPostRequest(baseURL),
                new ResponseListener() {
                    @Override
                    public void onResponseReceivedSuccess(InputStream stream) {
                        // If the receiving thread was interrupted, no callback is made and nothing
                        // is cached.
                        if (Thread.currentThread().isInterrupted())
                            return;

                        String response = null;
                        try {
                            response = FMSUtils.stringFromInputStream(stream);
                            // An empty body is treated as an error, so it is never cached.
                            if(response.length() == 0){
                                throw new Exception("Empty response");
                            }
                        }catch(final Exception e){
                            handler.post(() -> libraryListCallbacks.onErrorFromFetching(e.getMessage()));
                            e.printStackTrace();
                            return;
                        }

                        // The cache is written on the receiving thread before the result is
                        // posted, so the callback may start reading the cache once it runs.
                        cacheResult(response);
                        final String finalResponse = response;
                        handler.post(() -> libraryListCallbacks.onListFetching(finalResponse));
                    }

                    @Override
                    public void onResponseReceivedError(final String errorMessage) {
                        handler.post(() -> libraryListCallbacks.onErrorFromFetching(errorMessage));
                    }
                });
    }

    private void cacheResult(String response){
        long time = System.currentTimeMillis();
        File cache = fileForCachedResponse();
        FMSPreferences.setPreferenceLong("fms_preferences", PREFS_CACHED_LIST, time);
        FMSFile.saveStringToFile(cache, response);
    }

    /**
     * A stored value of 0 or less counts as no cache. Elapsed time is truncated to whole days, so
     * a list saved 23 hours 59 minutes ago gives 0 days and is used, while one saved 24 hours ago
     * gives 1 and triggers a new fetch.
     */
    private boolean isCachedListAvailable(){
        long cachedTime = FMSPreferences.preferenceLong("fms_preferences", PREFS_CACHED_LIST);
        if(cachedTime>0){
            // The cached list is valid for less than a day after it was saved
            return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - cachedTime) < 1;
        }
        return false;
    }

    private String getResponseFromCache(){
        return FMSFile.stringFromFile(fileForCachedResponse());
    }

    /**
     * Appends "libraries" to the base URL and posts the user identifier and device subscription id
     * as JSON. If building the JSON fails, the request is built without a body and so keeps the
     * builder's default GET method.
     */
    protected Request initPostRequest(Uri uri){
        uri = Uri.withAppendedPath(uri, "libraries");
        Request.Builder request = new Request.Builder()
                .url(uri.toString())
                .header("Accept", "application/json")
                .addHeader("Content-Type", "application/json; charset=UTF-8")
                .addHeader("CONNECTION", "keep-alive")
                .addHeader("X-Accept", "application/json");


        try {
            JSONObject deviceInfo = new JSONObject();

            String deviceId = FMSDevice.getSubscriptionId();

            deviceInfo.put("identifier", TPAuthSession.getInstance().getUser().getIdentifier());
            deviceInfo.put("deviceid", deviceId);

            RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), deviceInfo.toString());
            request.post(jsonBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request.build();
    }


    public interface LibraryListCallbacks {
        void onStartFetching();
        void onListFetching(String libraryListResponse);
        void onErrorFromFetching(String errorReason);
    }

}
