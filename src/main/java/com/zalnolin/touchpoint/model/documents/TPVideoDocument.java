package com.zalnolin.touchpoint.model.documents;

import android.net.Uri;

/**
 * A video document ("type": "video"); its content is the video file, played from the device when
 * downloaded and streamed otherwise.
 */
public class TPVideoDocument extends TPDocument {

    /**
     * Where the video streams from: "url" (an optional streaming URL), or else where the content
     * file is served; null when the entry names neither.
     */
    public Uri streamingURL() {
        return urlOrContentURL();
    }
}
