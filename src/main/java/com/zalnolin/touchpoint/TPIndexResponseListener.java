package com.zalnolin.touchpoint;

import org.json.JSONObject;

/**
 * Receives the library index, or is told that it could not be fetched. Called on the main thread.
 */
public interface TPIndexResponseListener {
    void indexWasSuccessful(JSONObject json);

    void indexDidFail();
}
