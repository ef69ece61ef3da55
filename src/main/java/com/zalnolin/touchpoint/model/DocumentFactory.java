/*
 * Owns one document library, keyed by a preference name, and keeps it in step with a cached index
 * file and with the server, telling the registered OnDataChangedListeners when loading starts,
 * ends or fails. The constructor builds the cache folder, a Handler on the calling thread and a
 * configured TouchpointControl, then either reuses the library the manager has or creates one and
 * loads the cached index on a background thread. When online with a valid user it starts a
 * DocumentSyncThread, which reports back through onIndexDataReceiveListener; endGetAuthids decides
 * whether listeners are told the list is ready. Results from background work are passed back to
 * the handler's thread through handlerPost. lockThread keeps a second sync thread from starting
 * while one is pending.
 */
package com.zalnolin.touchpoint.model;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.controls.DocumentActionManager;
import com.zalnolin.touchpoint.controls.OnDataChangedListener;
import com.zalnolin.touchpoint.controls.OnIndexDataReceiveListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentFactory {

    protected static DocumentFactory instance;
    /**
     * Each call replaces the instance; getInstance returns null until the first call.
     */
    public static void initFactory(Context context, String preferenceName, OnDataChangedListener onDataChangedListener, String baseURL) {
        instance = new DocumentFactory(context, preferenceName, onDataChangedListener, baseURL);
    }
    public static DocumentFactory getInstance() { return instance; }

    /**
     * If the Handler could not be created, the runnable is dropped and nothing runs, including
     * listener callbacks.
     */
    final void handlerPost(Runnable r) {
        if(mHandler != null) {
            mHandler.post(r);
        }
    }

    protected final Context mContext;
    protected final DocumentFileHelper mFileHelper;
    protected final DocumentActionManager docActionManager;
    protected Handler mHandler;
    /**
     * Package-private so DocumentSyncThread can read the index identifier and update likes.
     */
    TPLibrary library;
    final TouchpointControl touchpointControl;
    /**
     * A set, so the same listener added twice is notified once, in no fixed order.
     */
    protected final HashSet<OnDataChangedListener> onDataChangedListeners;
    public TPLibrary library() { return library; }

    public DocumentActionManager getDocActionManager() {
        return docActionManager;
    }

    /**
     * Get an instance of {@link TouchpointControl}
     *
     * @return An instance of {@link TouchpointControl}
     */
    public TouchpointControl getTouchpointControl() {
        return touchpointControl;
    }

    /**
     * Auth ids available to the current member
     */
    private ArrayList<String> memberAvailableIds;

    public ArrayList<String> getMemberAvailableIds() {
        return memberAvailableIds;
    }

    /**
     * The list is reset before parsing, so a parse error leaves the ids read so far; text that is
     * not an array gives an empty list.
     */
    public void setMemberAvailableIds(String ids) {

        memberAvailableIds = new ArrayList<>();

        // Expects a JSON array of strings
        try {
            JSONArray idsArray = new JSONArray(ids);

            for(int i=0; i<idsArray.length(); i++) {
                String id = idsArray.getString(i);
                memberAvailableIds.add(id);
            }

        } catch (Exception ignored) { /* Error with array format */ }
    }

    /**
     * Name of the private shared preference.
     */
    protected final String kSharedPreference = "touch_cache";

    /**
     * Receives the index and auth id download notifications.
     */
    final OnIndexDataReceiveListener onIndexDataReceiveListener = new OnIndexDataReceiveListener() {

        @Override
        public void startGetAuthids() { }
        @Override
        public void startGetCategories() { initStartDownloading(false); }

        // Listeners hear showDocumentsList only when the ids changed; for example an old [b,a] and
        // a new [a,b] sort to equal lists and nothing is posted, while [a] against [a,c] differs
        // in size and is posted. Two empty lists, or a null on either side, also count as changed.
        @Override
        public void endGetAuthids(ArrayList<String> storesIDs) {

            boolean isNewStoreIdsWasFound = true;

            if(memberAvailableIds != null && storesIDs != null) {

                if(memberAvailableIds.size() == storesIDs.size() && !memberAvailableIds.isEmpty()) {

                    // Both lists are sorted in place, so the caller's list loses its order too.
                    Collections.sort(memberAvailableIds, String::compareTo);
                    Collections.sort(storesIDs, String::compareTo);

                    isNewStoreIdsWasFound = false;
                    for(int i = 0; i<storesIDs.size(); i++) {

                        if(!memberAvailableIds.get(i).contentEquals(storesIDs.get(i))) {
                            isNewStoreIdsWasFound = true;
                            break;
                        }
                    }
                }
            }

            // The new list replaces the old one whether or not it differed.
            memberAvailableIds = storesIDs;

            if(isNewStoreIdsWasFound) {
                handlerPost(() -> initStopDownloading(false, ""));
            }
        }

        @Override
        public void endGetCategories(ArrayList<TPCategory> categories) { }

        // Parse and download errors both go straight to every listener's onErorr.
        @Override
        public void errorOnDataParse(String error) { initStopDownloading(true, error); }

        @Override
        public void errorOnDataDownload(String error) { initStopDownloading(true, error); }
    };

    private boolean showAllExpanded = false;

    /**
     * True between initStartDownloading and initStopDownloading.
     */
    private boolean isDownloadingData = false;

    public DocumentFactory(Context context, String preferenceName, OnDataChangedListener initDataListener, String baseURL) {

        mContext = context;
        onDataChangedListeners = new HashSet<>();
        onDataChangedListeners.add(initDataListener);

        // One cache folder per preference name under the app cache; mkdirs leaves an existing
        // folder as it is.
        File cacheDir = new File(FMSApplication.getInstance().getCacheDir(), preferenceName);
        cacheDir.mkdirs();

        mFileHelper = new DocumentFileHelper(cacheDir);

        try {
            // A Handler created with no arguments binds to the calling thread's Looper; if that
            // fails it stays null and handlerPost drops all work.
            mHandler = new Handler();
        } catch(Exception e) {
            mHandler = null;
            e.printStackTrace();
        }

        // Built from what TouchpointControl.touchpointControl() returns, then set to this
        // factory's preference name and base URL, which the protocol calls and preferences rely
        // on.
        touchpointControl = new TouchpointControl(TouchpointControl.touchpointControl());
        touchpointControl.setPreferencesName(preferenceName);
        touchpointControl.setBaseURL(Uri.parse(baseURL));

        // An existing library for this name is reused as it is; only a newly made one is filled
        // from the cached index.
        library = TPLibraryManager.getInstance().libraryWithIdentifier(preferenceName);

        if(library == null) {
            library = new TPLibrary(preferenceName);

            if (mFileHelper.getIndexCacheFile().exists()) {
                loadCachedIndex();
            }
        }

        docActionManager = new DocumentActionManager(context,mFileHelper);

        // Online with a valid user starts a sync; online without one does nothing more; offline
        // with a cached index relies on that cache; offline with no cache and an Activity context
        // shows an error whose button closes the activity.
        if(FMSUtils.isOnline()) {
            if(TPAuthSession.getInstance().getUser().isValid()) {
                cleanCacheAndDownload();
            }

        } else if(!mFileHelper.getIndexCacheFile().exists() && mContext instanceof Activity) {
            DialogHelper.showErrorWindow(null, context.getString(R.string.error_connection), context.getString(R.string.dialog_button_ok), context, new Handler() {
                @Override
                public void handleMessage(Message msg) { ((Activity) mContext).finish(); }
            });
        }
    }

    /**
     * Set when a sync thread starts and cleared by that thread.
     */
    boolean lockThread = false;

    public void cleanCacheAndDownload() {
        // Listeners hear that loading started even when a running sync makes this call return
        // without a new thread.
        initStartDownloading(false);

        if(this.lockThread) {
            return;
        }

        this.lockThread = true;
        DocumentSyncThread thread = new DocumentSyncThread(this);
        thread.start();
    }
    
    private void initStartDownloading(boolean isLoadingFromCache) {

        for(OnDataChangedListener listener : onDataChangedListeners) {
            listener.startInitData(isLoadingFromCache);
        }

        isDownloadingData = true;
    }

    /**
     * Errors go to onErorr; success tells every listener to show the documents list.
     */
    private void initStopDownloading(boolean isError, String error) {

        isDownloadingData = false;

        if(isError) {
            for(OnDataChangedListener listener : onDataChangedListeners){
                listener.onErorr(error);
            }
        } else {
            for(OnDataChangedListener listener : onDataChangedListeners){
                listener.showDocumentsList();
            }
        }
    }

    /**
     * Runs both on the cache-loading thread and on the handler's thread.
     */
    final void updateWithJSON(JSONObject json) {

        library.setDocumentLocation(touchpointControl.getDocumentLocation());

        // optString gives "" for a missing identifier, and a library without an identifier is
        // always updated; an index whose identifier equals the library's, such as "abc" and "abc",
        // is skipped.
        String newIdentifier = json.optString("identifier");
        if (library.getIndexIdentifier() == null || !library.getIndexIdentifier().equals(newIdentifier)) {

                library.updateWithJSON(json);
                library.createSpecialCategories();

                // Only the first applied index marks every document read, then the flag is stored
                // so later updates keep the unread state.
                if (!FMSPreferences.preferenceExists(this.touchpointControl.getPreferencesName(), kNotFirstRun)) {
                    library.markAllDocumentsAsRead();
                    FMSPreferences.setPreferenceBoolean(this.touchpointControl.getPreferencesName(), kNotFirstRun, true);
                }

        } else {
            Log.d(FMSApplication.APP_LOG_TAG, "Not updating library because identifier hasn't changed.");
        }
    }

    final static private String kNotFirstRun = "notFirstRun";

    /**
     * Reads and applies the cached JSON off the main thread, then ends the loading on the
     * handler's thread.
     */
    public void loadCachedIndex() {
        initStartDownloading(true);

        Thread t = new Thread() {
            @Override
            public void run() {
                String jsonData = FMSFile.stringFromFile(mFileHelper.getIndexCacheFile());

                try {
                    JSONObject json = new JSONObject(jsonData);
                    updateWithJSON(json);

                    handlerPost(() -> initStopDownloading(false, ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Offline no download follows to end the loading, so an unreadable cache ends it.
                    if (!FMSUtils.isOnline())
                        handlerPost(() -> onIndexDataReceiveListener.errorOnDataParse(mContext.getString(R.string.tp_error_fetching_index)));
                }
            }
        };
        t.start();
    }
    
    public void addOnDataChangedListener(OnDataChangedListener onDataChangedListener) {
        onDataChangedListeners.add(onDataChangedListener);
    }
    
    public void removeOnDataChangedListener(OnDataChangedListener onDataChangedListener) {
        onDataChangedListeners.remove(onDataChangedListener);
    }

    public DocumentFileHelper getFileHelper() {
        return mFileHelper;
    }

    public boolean isShowAllExpanded() {
        return showAllExpanded;
    }

    public void setShowAllExpanded(boolean showAllExpanded) {
        this.showAllExpanded = showAllExpanded;
    }

    protected boolean markAllAsRead;
}
