package com.zalnolin.touchpoint.model.documents;

import android.net.Uri;

import com.zalnolin.touchpoint.model.TPAsset;

import org.json.JSONObject;

/**
 * A web document ("type": "html"): a remote page ("url") or an HTML file of the library (the
 * content asset).
 */
public class TPHTMLDocument extends TPDocument {

    private Uri url;

    /**
     * Reads "url"; absent for a document whose page is its content file.
     */
    @Override
    protected void updateWithJSONObject(JSONObject json) throws Exception {
        String url = json.optString("url");
        this.url = (url.length() > 0) ? Uri.parse(url) : null;
    }

    /**
     * The page's remote URL: "url", or else where the content file is served; null when the
     * entry names neither.
     */
    public Uri documentURL() {
        if (url != null) {
            return url;
        }
        TPAsset content = content();
        return (content != null) ? content.remoteURL() : null;
    }
}
