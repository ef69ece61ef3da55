package com.zalnolin.touchpoint.model.documents;

import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPDocumentCompletionTracker;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.TPUnsatisfiedDependencyBehavior;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A document of the library index. The entry's "type" picks the subclass (pdf, html, image,
 * video, audio, form, embedded, aggregate, file). Its main file is the "content" asset. The date
 * it was read is kept in the library's preferences (named after the library identifier) as
 * "dateRead_<id>" in milliseconds; completion is kept by TPDocumentCompletionTracker.
 */
public abstract class TPDocument extends TPIndexNode {

    /**
     * How the next document opens after this one is completed with "continue".
     */
    public enum TPNextAction {
        /** This document is closed first, so the next one takes its place. */
        REPLACE,
        /** The next document opens on top of this one. */
        PUSH
    }

    private static final String kDateReadPrefix = "dateRead_";

    private String mimeType;
    private Uri url;
    private Date dateCreated;
    private String nextDoc;
    private TPNextAction nextAction;
    private boolean showDone;
    private boolean hideToolbar;
    private final ArrayList<String> completionMechanisms = new ArrayList<String>();

    // ================================================================================================================
    // FACTORY METHODS
    // ================================================================================================================

    public static TPDocument documentWithIdentifier(String identifier) {
        TPIndexNode node = TPIndexNode.nodeWithIdentifier(identifier);
        if (node instanceof TPDocument) {
            return (TPDocument) node;
        }
        return null;
    }

    /**
     * The class for an index entry's "type", or null for an unknown type.
     */
    static Class<? extends TPDocument> documentClassForType(String type) {
        switch (type) {
            case "pdf": return TPPDFDocument.class;
            case "html": return TPHTMLDocument.class;
            case "image": return TPImageDocument.class;
            case "video": return TPVideoDocument.class;
            case "audio": return TPAudioDocument.class;
            case "form": return TPFormDocument.class;
            case "embedded": return TPEmbeddedDocument.class;
            case "aggregate": return TPAggregateDocument.class;
            case "file": return TPFileDocument.class;
            default: return null;
        }
    }

    /**
     * Creates or updates the document of one "documents" entry: the common node keys
     * (TPIndexNode.insertOrUpdateNode), then "assets.content", "mime-type", "url", "date-created",
     * "next-document", "next-action", "show-done", "hide-toolbar" and "completion-mechanisms".
     * An entry whose "type" is missing or unknown is skipped (null).
     * Other errors are printed and leave the document partly updated.
     */
    public static TPDocument insertOrUpdateDocumentWithJSONObject(JSONObject json, JSONObject assetSizes, TPLibrary library) {
        Class<? extends TPDocument> klass = documentClassForType(json.optString("type"));
        if (klass == null) {
            Log.d(FMSApplication.APP_LOG_TAG, "Skipping document " + json.optString("identifier") + " of unknown type " + json.optString("type"));
            return null;
        }

        TPDocument document = (TPDocument) insertOrUpdateNode(json, assetSizes, library, klass);
        if (document == null) {
            return null;
        }

        try {
            JSONObject assetsJSON = json.optJSONObject("assets");
            if (assetsJSON != null) {
                String content = assetsJSON.optString("content");
                if (content.length() > 0) {
                    document.addAsset(TPAsset.assetWithName("content", json.getString("type"), content, assetSizes.optLong(content), library));
                }
            }

            document.mimeType = json.optString("mime-type", null);

            String url = json.optString("url");
            document.url = (url.length() > 0) ? Uri.parse(url) : null;

            // Without a date the document counts as created at the epoch.
            Date dateCreated = FMSDate.dateFromString(json.optString("date-created", null));
            document.dateCreated = (dateCreated != null) ? dateCreated : new Date(0);

            document.nextDoc = json.optString("next-document", null);
            document.nextAction = "replace".equals(json.optString("next-action")) ? TPNextAction.REPLACE : TPNextAction.PUSH;
            document.showDone = json.optBoolean("show-done", false);
            document.hideToolbar = json.optBoolean("hide-toolbar", false);

            document.completionMechanisms.clear();
            JSONArray array = json.optJSONArray("completion-mechanisms");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    document.completionMechanisms.add(array.getString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return document;
    }

    // ================================================================================================================
    // PROPERTIES
    // ================================================================================================================

    /**
     * The document's main file; null when the entry names none (e.g. a remote HTML document).
     */
    public TPAsset content() {
        return assetWithName("content");
    }

    /** E.g. "application/pdf"; null when the entry has none. */
    public String mimeType() {
        return mimeType;
    }

    /**
     * The entry's "url" (a remote page, a streaming URL), or else where the content file is served;
     * null when the entry names neither.
     */
    protected Uri urlOrContentURL() {
        if (url != null) {
            return url;
        }
        TPAsset content = content();
        return (content != null) ? content.remoteURL() : null;
    }

    /**
     * The content's local file when it is downloaded, otherwise null.
     */
    public Uri localDocumentURL() {
        TPAsset content = content();
        if (TPAsset.isDownloaded(content)) {
            return content.localURL();
        }
        return null;
    }

    public Date dateCreated() {
        return dateCreated;
    }

    /** Identifier of the document that follows this one, or null. */
    public String getNextDoc() {
        return nextDoc;
    }

    public TPNextAction getNextAction() {
        return nextAction;
    }

    /** Whether the document screen shows a Done item instead of the back button. */
    public boolean showDone() {
        return showDone;
    }

    /** Whether the document screen hides its toolbar. */
    public boolean hideToolbar() {
        return hideToolbar;
    }

    /**
     * How the document gets completed, e.g. "scene" (by the user on the document screen). Empty
     * when the document is not completable.
     */
    public List<String> getCompletionMechanisms() {
        return completionMechanisms;
    }

    // ================================================================================================================
    // READ STATE
    // ================================================================================================================

    /**
     * When the document was read, or null when it is unread.
     */
    public Date dateRead() {
        String preferencesName = library().getLibraryIdentifier();
        String key = kDateReadPrefix + identifier();
        if (!FMSPreferences.preferenceExists(preferencesName, key)) {
            return null;
        }
        return new Date(FMSPreferences.preferenceLong(preferencesName, key));
    }

    /**
     * Stores the date the document was read; null makes it unread again.
     */
    public void setDateRead(Date dateRead) {
        String preferencesName = library().getLibraryIdentifier();
        String key = kDateReadPrefix + identifier();
        if (dateRead == null) {
            FMSPreferences.removePreference(preferencesName, key);
        } else {
            FMSPreferences.setPreferenceLong(preferencesName, key, dateRead.getTime());
        }
    }

    @Override
    public boolean isRead() {
        return dateRead() != null;
    }

    /**
     * Shown when available, or when its unsatisfied dependencies do not hide it.
     */
    @Override
    public boolean isVisible() {
        return isAvailable() || getUnsatisfiedBehavior() != TPUnsatisfiedDependencyBehavior.hidden;
    }

    // ================================================================================================================
    // COMPLETION
    // ================================================================================================================

    @Override
    public boolean isCompletable() {
        return !getCompletionMechanisms().isEmpty();
    }

    @Override
    public boolean isCompleted() {
        return TPDocumentCompletionTracker.getInstance().getCompletion(identifier());
    }

    public void setCompleted(boolean completed) {
        TPDocumentCompletionTracker.getInstance().setCompletion(identifier(), completed);
    }
}
