package com.zalnolin.touchpoint.model.documents;

import android.net.Uri;

import com.zalnolin.touchpoint.model.TPAsset;

import org.json.JSONObject;

/**
 * A video document ("type": "video"); its content is the video file, played from the device when
 * downloaded and streamed otherwise.
 */
public class TPVideoDocument extends TPDocument {

    private Uri url;

    /**
     * Reads "url", an optional streaming URL.
     */
    @Override
    protected void updateWithJSONObject(JSONObject json) throws Exception {
        String url = json.optString("url");
        this.url = (url.length() > 0) ? Uri.parse(url) : null;
    }

    /**
     * Where the video streams from: "url", or else where the content file is served; null when
     * the entry names neither.
     */
    public Uri streamingURL() {
        if (url != null) {
            return url;
        }
        TPAsset content = content();
        return (content != null) ? content.remoteURL() : null;
    }
}
