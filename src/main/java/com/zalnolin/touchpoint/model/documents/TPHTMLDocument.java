package com.zalnolin.touchpoint.model.documents;

import android.net.Uri;

/**
 * A web document ("type": "html"): a remote page ("url") or an HTML file of the library (the
 * content asset).
 */
public class TPHTMLDocument extends TPDocument {

    /**
     * The page's remote URL: "url", or else where the content file is served; null when the
     * entry names neither.
     */
    public Uri documentURL() {
        return urlOrContentURL();
    }
}
