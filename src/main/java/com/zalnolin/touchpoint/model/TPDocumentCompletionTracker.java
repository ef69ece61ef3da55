/*
 * Keeps a completion flag for each document id in three sets (complete, incomplete, and changed
 * here but not yet uploaded), saves them as JSON in the documents directory, and reconciles them
 * with the server. The shared instance fills the sets on first use, and that first load starts a
 * sync. A sync uploads pending ids when there are any, and a successful upload then downloads the
 * server's complete list; with nothing pending it only downloads. setCompletion updates the sets,
 * saves, then tries an upload. The network callbacks change the sets under the tracker's own lock
 * and save again.
 */
package com.zalnolin.touchpoint.model;

import android.text.TextUtils;

import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonResponsePayload;
import com.zalnolin.touchpoint.TPDocumentCompletionResponseListener;
import com.zalnolin.touchpoint.TPDocumentCompletionsResponseListener;
import com.zalnolin.touchpoint.net.TPDocumentCompletionRequest;
import com.zalnolin.touchpoint.net.TPDocumentCompletionsRequest;
import com.zalnolin.touchpoint.net.TPDocumentCompletionsResponse;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPDocumentCompletionTracker {

    /**
     * Version that save writes; load reads version 1 files by migrating them and reads any version
     * of 2 or more with the current layout.
     */
    private static final int schemaVersion = 2;

    private static final String kFileName = "documentCompletion.json";

    private static final String kLastCheckPreference = "tpDocumentCompletionsLastCheck";

    private static final String kSchemaVersion = "schema-version";

    private static final String kCompleteDocumentIds = "complete";

    private static final String kIncompleteDocumentIds = "incomplete";

    private static final String kUnsynchronizedDocumentIds = "unsynchronized";

    /**
     * Key of the version-1 list of complete ids, read only while migrating an old file.
     */
    private static final String kCompleteDocumentIdsV1 = "document-ids";

    private static TPDocumentCompletionTracker instance;

    /**
     * The first call creates the instance and loads it, which also starts the first sync.
     */
    public static TPDocumentCompletionTracker getInstance() {
        if (instance == null) {
            instance = new TPDocumentCompletionTracker();
            instance.load();
        }

        return instance;
    }

    /**
     * A null value here means the sets are not loaded yet; load creates all three together, so the
     * other two are null exactly when this one is.
     */
    private HashSet<String> completeDocuments = null;

    private HashSet<String> incompleteDocuments = null;

    private HashSet<String> unsynchronizedDocuments = null;

    /**
     * Leaves the sets null; the first getCompletion or setCompletion loads them.
     */
    public TPDocumentCompletionTracker() {
    }

    /**
     * Marks the id pending even when its state does not change. For example, setCompletion("a",
     * false) with "a" complete removes "a" from complete, adds it to incomplete and to the pending
     * set, then saves and uploads.
     */
    public synchronized void setCompletion(String documentId, boolean complete) {
        load();

        if (complete) {
            completeDocuments.add(documentId);
            incompleteDocuments.remove(documentId);
        } else {
            completeDocuments.remove(documentId);
            incompleteDocuments.add(documentId);
        }

        unsynchronizedDocuments.add(documentId);

        save();

        upload();
    }

    /**
     * An id that is absent from both sets reads as not complete, the same as one marked
     * incomplete.
     */
    public synchronized boolean getCompletion(String documentId) {
        load();

        return completeDocuments.contains(documentId);
    }

    /**
     * Runs its body only once, while the sets are null. A missing or unreadable file is caught and
     * only printed, which leaves the sets empty or holding whatever was read before the failure. A
     * version below 1 reads nothing.
     */
    private synchronized void load() {
        if (completeDocuments == null) {
            completeDocuments = new HashSet<String>();
            incompleteDocuments = new HashSet<String>();
            unsynchronizedDocuments = new HashSet<String>();

            try {
                String jsonStr = FMSFile.stringFromFile(new File(FMSFile.fileForDocuments(), kFileName));
                JSONObject json = new JSONObject(jsonStr);

                int version = json.getInt(kSchemaVersion);
                if (version == 1) {
                    JSONArray ids = json.getJSONArray(kCompleteDocumentIdsV1);
                    for (int i = 0; i < ids.length(); i++) {
                        String documentId = ids.getString(i);
                        completeDocuments.add(documentId);
                    }

                    // A version-1 file records no upload state, so every complete id is queued to
                    // be sent again.
                    unsynchronizedDocuments.addAll(completeDocuments);
                }

                if (version >= 2) {
                    JSONArray ids = json.getJSONArray(kCompleteDocumentIds);
                    for (int i = 0; i < ids.length(); i++) {
                        String documentId = ids.getString(i);
                        completeDocuments.add(documentId);
                    }

                    ids = json.getJSONArray(kIncompleteDocumentIds);
                    for (int i = 0; i < ids.length(); i++) {
                        String documentId = ids.getString(i);
                        incompleteDocuments.add(documentId);
                    }

                    ids = json.getJSONArray(kUnsynchronizedDocumentIds);
                    for (int i = 0; i < ids.length(); i++) {
                        String documentId = ids.getString(i);
                        unsynchronizedDocuments.add(documentId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs even when reading failed, so a first start with no file still downloads the
            // server's list.
            sync();
        }
    }

    /**
     * Does nothing before load. Write errors are only printed, so the file can lag behind the sets
     * in memory until the next successful save.
     */
    private synchronized void save() {
        if (completeDocuments != null) {
            try {
                JSONObject json = new JSONObject();
                json.put(kSchemaVersion, schemaVersion);
                json.put(kCompleteDocumentIds, new JSONArray(completeDocuments));
                json.put(kIncompleteDocumentIds, new JSONArray(incompleteDocuments));
                json.put(kUnsynchronizedDocumentIds, new JSONArray(unsynchronizedDocuments));

                String jsonStr = json.toString(2);

                FMSFile.saveStringToFile(new File(FMSFile.fileForDocuments(), kFileName), jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends nothing while offline, and the ids then stay pending. Only ids that are both pending
     * and in a state set are sent. For example, complete {a,b}, incomplete {c} and pending {b,c}
     * send complete {b} and incomplete {c}.
     */
    private void upload() {
        if (FMSUtils.isOnline()) {
            // The success handler clears only those of these copies whose state is still the one
            // sent, so ids marked or changed after the request was built stay pending.
            final HashSet<String> tmpComplete = new HashSet<String>(completeDocuments);
            final HashSet<String> tmpIncomplete = new HashSet<String>(incompleteDocuments);
            tmpComplete.retainAll(unsynchronizedDocuments);
            tmpIncomplete.retainAll(unsynchronizedDocuments);

            TPDocumentCompletionRequest documentCompletionRequest = new TPDocumentCompletionRequest(tmpComplete, tmpIncomplete);
            TPProtocol.sendDocumentCompletionRequest(documentCompletionRequest, new TPDocumentCompletionResponseListener() {
                @Override
                public void documentCompletionWasSuccessful(TPDocumentCompletionRequest request) {
                    synchronized (TPDocumentCompletionTracker.this) {
                        // For example, if b was switched to incomplete after the request was
                        // built, b drops out of tmpComplete here and stays pending.
                        tmpComplete.retainAll(completeDocuments);
                        tmpIncomplete.retainAll(incompleteDocuments);
                        unsynchronizedDocuments.removeAll(tmpComplete);
                        unsynchronizedDocuments.removeAll(tmpIncomplete);

                        // If a completion has been uploaded, clear the incomplete flag.
                        incompleteDocuments.removeAll(tmpIncomplete);

                        // Downloads only after the upload succeeds, so the server's list already
                        // reflects the local changes it just accepted.
                        save();

                        download();
                    }
                }

                @Override
                public void documentCompletionDidFail(TPDocumentCompletionRequest request, FMSWebserviceCommonResponsePayload error) {
                    // A failed upload only logs the error; the ids stay pending for the next
                    // setCompletion or sync.
                    FMSLog.v("Failed to upload document completions: " + error.error.details);
                }
            });
        }
    }

    private void download() {
        if (FMSUtils.isOnline()) {
            TPDocumentCompletionsRequest documentCompletionsRequest = new TPDocumentCompletionsRequest();

            // With no stored time, for example on first run, the request uses the distant past as
            // its last check.
            documentCompletionsRequest.lastCheck = FMSPreferences.preferenceString("fms_preferences", kLastCheckPreference);
            if (TextUtils.isEmpty(documentCompletionsRequest.lastCheck)) {
                documentCompletionsRequest.lastCheck = FMSDate.stringFromDate(FMSDate.distantPast());
            }

            TPProtocol.sendDocumentCompletionsRequest(documentCompletionsRequest, new TPDocumentCompletionsResponseListener() {
                @Override
                public void documentCompletionsWasSuccessful(TPDocumentCompletionsRequest request, TPDocumentCompletionsResponse response) {
                    synchronized (TPDocumentCompletionTracker.this) {
                        // Stores the device time at the moment the response arrives as the next
                        // last check.
                        FMSPreferences.setPreferenceString("fms_preferences", kLastCheckPreference, FMSDate.stringFromDate(new Date()));

                        // The server's list replaces the local complete set, except for ids
                        // changed here and not yet uploaded, which keep their state. Every other
                        // listed id also loses any incomplete or pending-upload mark.
                        completeDocuments.retainAll(unsynchronizedDocuments);
                        for (String documentId : response.documents) {
                            // For example, if "d" was marked incomplete here and not yet uploaded,
                            // a server list that contains "d" leaves it incomplete and pending.
                            if (incompleteDocuments.contains(documentId) && unsynchronizedDocuments.contains(documentId))
                                continue;
                            completeDocuments.add(documentId);
                            incompleteDocuments.remove(documentId);
                            unsynchronizedDocuments.remove(documentId);
                        }

                        save();
                    }
                }

                @Override
                public void documentCompletionsDidFail(TPDocumentCompletionsRequest request, FMSWebserviceCommonResponsePayload error) {
                    FMSLog.v("Failed to download document completions: " + error.error.details);
                }
            });
        }
    }

    /**
     * Needs the sets to exist, so call it only after a load, for example through getInstance. With
     * pending ids it uploads, and that upload downloads on success; otherwise it only downloads.
     */
    public void sync() {
        if (!unsynchronizedDocuments.isEmpty()) {
            upload();
        } else {
            download();
        }
    }

}
