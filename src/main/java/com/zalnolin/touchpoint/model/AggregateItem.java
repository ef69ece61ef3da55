package com.zalnolin.touchpoint.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One article of an aggregate document's data file (see AggregateController). The page
 * templates of AggregateFragment read sectionTitle, subsectionTitle, getTitle, source,
 * getPlainText, getHtmlText and the sections hasSource, hasPlainText, hasHTMLText.
 */
public class AggregateItem {

    private final String contentId;
    private final String sectionTitle;
    private final String subsectionTitle;
    private final String title;
    private final String source;
    private final String sourceURL;
    private final String plainText;
    private final String htmlText;

    /**
     * "content-id" and "title" are required; the other keys ("section", "subsection", "source",
     * "source-url", "plain-text", "html-text") default to "".
     */
    public AggregateItem(JSONObject json) throws JSONException {
        contentId = json.getString("content-id");
        title = json.getString("title");
        sectionTitle = json.optString("section", "");
        subsectionTitle = json.optString("subsection", "");
        source = json.optString("source", "");
        sourceURL = json.optString("source-url", "");
        plainText = json.optString("plain-text", "");
        htmlText = json.optString("html-text", "");
    }

    public String getContentId() { return contentId; }

    public String sectionTitle() { return sectionTitle; }

    public String subsectionTitle() { return subsectionTitle; }

    /** May hold HTML. */
    public String getTitle() { return title; }

    public String source() { return source; }

    public boolean hasSource() { return source.length() > 0; }

    /** The original article's URL; "" when there is none. */
    public String getSourceURl() { return sourceURL; }

    public String getPlainText() { return plainText; }

    public boolean hasPlainText() { return plainText.length() > 0; }

    public String getHtmlText() { return htmlText; }

    public boolean hasHTMLText() { return htmlText.length() > 0; }
}
