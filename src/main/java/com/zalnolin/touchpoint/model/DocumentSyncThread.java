/*
 * Checks the server for a newer document index and applies it to the factory's library, with the
 * work queued on the factory's handler rather than run on this thread. If the server's identifier
 * differs from the library's, the full index is fetched, applied, written to the cache file and
 * its time stored, then categories and auth ids are reported; otherwise categories and auth ids
 * are reported and likes are refreshed. A failed fetch reports errorOnDataDownload.
 */
package com.zalnolin.touchpoint.model;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPIndexResponseListener;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

class DocumentSyncThread extends Thread {

    DocumentSyncThread(DocumentFactory factory) { this.factory = factory; }

    final DocumentFactory factory;

    @Override
    public void run() {

        // Everything is queued on the factory's handler; with no handler nothing runs and
        // lockThread is never cleared, so no later sync can start.
        factory.handlerPost(() -> {

            TPProtocol.sendIndexIdentifierRequest(identifier -> {

                // A library with no identifier yet never matches, so the full index is fetched.
                if (!identifier.equals(factory.library.getIndexIdentifier())) {
                    factory.handlerPost(() -> TPProtocol.sendIndexRequest(new TPIndexResponseListener() {

                        @Override
                        public void indexWasSuccessful(final JSONObject json) {
                            // Applied before being saved, so the cache file and the library hold
                            // the same index.
                            factory.updateWithJSON(json);
                            FMSFile.saveStringToFile(factory.mFileHelper.getIndexCacheFile(), json.toString());
                            FMSPreferences.setPreferenceLong(factory.touchpointControl.getPreferencesName(), "cachedDate", System.currentTimeMillis());

                            factory.handlerPost(() -> {
                                factory.onIndexDataReceiveListener.endGetCategories(new ArrayList<>(factory.library().allCategories()));

                                // Request the auth ids available to the member
                                TPProtocol.sendAuthidsRequest(authIds -> factory.onIndexDataReceiveListener.endGetAuthids(new ArrayList<>(Arrays.asList(authIds))));
                            });
                        }

                        @Override
                        public void indexDidFail() {
                            factory.handlerPost(() -> factory.onIndexDataReceiveListener.errorOnDataDownload(factory.mContext.getString(R.string.tp_error_fetching_index)));
                        }
                    }));

                } else {

                    factory.handlerPost(() -> {
                        factory.onIndexDataReceiveListener.endGetCategories(new ArrayList<>(factory.library().allCategories()));
                        TPProtocol.sendAuthidsRequest(authIds -> factory.onIndexDataReceiveListener.endGetAuthids(new ArrayList<>(Arrays.asList(authIds))));
                        TPProtocol.sendLikesRequest(json -> factory.library.updateLikesWithJSON(json));
                    });
                }
            });

            // Cleared once sendIndexIdentifierRequest returns, inside the same queued runnable,
            // whether or not its callbacks have run.
            factory.lockThread = false;

        });
    }
}
