package com.zalnolin.touchpoint;

import org.json.JSONObject;

/**
 * Receives the library's likes: "like-counts" {document id: count} and "user-likes" [document id].
 * Called on the main thread, only when the server answered.
 */
public interface TPLikesResponseListener {
    void likesReceived(JSONObject json);
}
