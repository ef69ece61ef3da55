/*
 * Keeps one library's parsed index: its metadata, lazily created collections of index nodes,
 * assets, categories and features, and its bookmark and like state. updateWithJSON is the main
 * entry point. It first registers the library with TPLibraryManager and resets the collections. It
 * then passes every category and document to their insert helpers, and only after that resolves
 * features, root categories, category item lists and the toolbar by identifier, so the order of
 * those steps matters. The query methods read the node and category sets afterwards. Like data is
 * refreshed separately through updateLikesWithJSON. Most methods that walk or rebuild the node
 * sets are synchronized on the instance, so they cannot interleave with an update.
 */
package com.zalnolin.touchpoint.model;

import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TouchpointControl;
import com.zalnolin.touchpoint.model.actionbar.TPActionBar;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Represents a library.
 * 
 * 
 */
public class TPLibrary implements Comparable<TPLibrary> {

    /**
     * Set from "preamble" with optString, so it is an empty string rather than null after an
     * update whose payload lacks the key.
     */
    private String preamble;
    private TPKnowledgeUIButtonStyle buttonStyle;
    /**
     * updateWithJSON sets this to true only when "completionCheckbox" appears in
     * "document-toolbar-options" and never sets it back to false, so a later update without the
     * option leaves it true.
     */
    private boolean documentToolbarShowsCompletionCheckbox;
    /**
     * Comes from the required "identifier" key of the payload and is separate from
     * libraryIdentifier, which is fixed at construction and used for registration and ordering.
     */
    private String indexIdentifier;
    private String title;             /* The library title */
    private Uri assetBaseURL;         /* Where all of the assets associated with this library can be found */
    private Uri documentLocation;     /* Where the documents associated with this library can be found */
    /**
     * Null until an update finds a non-null "toolbar-chrome" array; each update clears it before
     * rebuilding.
     */
    private TPActionBar toolbar = null;

    /**
     * These sets stay null until their accessor first runs. LinkedHashSet fields keep insertion
     * order, while TreeSet fields keep their elements sorted by the elements' own compareTo.
     */
    private Set<TPAlternateDocumentType> alternates; /* Alternate document types */
    private Set<TPIndexNode> nodes; /* Nodes in this library (categories and documents) */
    private Set<TPAsset> assets;    /* Assets in this library (images, etc.) */
    private Set<TPLibraryFeature> features;  /* Named document features */
    /**
     * updateWithJSON does not reset this set, so categories added by createSpecialCategories
     * survive a reparse of the library.
     */
    private Set<TPCategory> localCategories; /* Categories owned locally */
    private Set<TPCategory> rootCategories; /* Categories that can be displayed to the user as top-level categories */
    private Set<TPStaticFeature> staticFeatures; /* Named static feature objects */
    
    private Set<TPBookmark> bookmarks;  /* Bookmarked documents */
    private Set<String> userLikes;  /* Documents liked by the user */
    /**
     * Keyed by document identifier; updateLikesWithJSON replaces the whole map rather than merging
     * into it.
     */
    private Map<String, Integer> likeCounts; /* Like counts per document */
    private boolean allowsCategoryNotifications;
    private boolean allowsSharing;


    /**
     * Keyed by store identifier; defaultLocationId returns one of these keys when the library has
     * exactly one store.
     */
    private HashMap<String, TPStoreInformation> allStores = new HashMap<>();
    private String libraryIdentifier;

    /**
     * Private, so outside code must supply an identifier through the public constructor.
     */
    private TPLibrary() {
    }

    /**
     * Creates a new library with given identifier.
     *
     * @param libraryIdentifier
     */
    public TPLibrary(String libraryIdentifier) { this.libraryIdentifier = libraryIdentifier; }

    /**
     * Falls back to a default style when the payload had no "appearance"/"button" object, so
     * callers never receive null.
     */
    public TPKnowledgeUIButtonStyle getButtonStyle() {
        if (buttonStyle == null) {
            buttonStyle = new TPKnowledgeUIButtonStyle();
        }
        return buttonStyle;
    }

	public boolean documentToolbarShowsCompletionCheckbox() { return documentToolbarShowsCompletionCheckbox; }
    public String getPreamble() { return preamble; }
    public String getLibraryIdentifier() { return libraryIdentifier; }
    public String getIndexIdentifier() { return indexIdentifier; }
    public String title() { return title; }
    public Uri assetBaseURL() { return assetBaseURL; }
    public Uri documentLocation() { return documentLocation; }
    public void setDocumentLocation(Uri documentLocation) { this.documentLocation = documentLocation; }
    public TPActionBar getToolbar() { return toolbar; }

    /**
     * Each accessor returns the live set, so additions made through the returned set change the
     * library directly.
     */
    public Set<TPAlternateDocumentType> alternates() {
        if (alternates == null)
            alternates = new LinkedHashSet<TPAlternateDocumentType>();
        return alternates;
    }
    public void addAlternate(TPAlternateDocumentType alternate) { alternates().add(alternate); }

    public Set<TPIndexNode> nodes() {
        if (nodes == null)
            nodes = new TreeSet<TPIndexNode>();
        return nodes;
    }
    public void addNode(TPIndexNode node) { nodes().add(node); }

    public Set<TPAsset> assets() {
        if (assets == null)
            assets = new TreeSet<TPAsset>();
        return assets;
    }
    public void addAsset(TPAsset asset) { assets().add(asset); }

    public Set<TPLibraryFeature> features() {
        if (features == null)
            features = new LinkedHashSet<TPLibraryFeature>();
        return features;
    }
    public void addFeature(TPLibraryFeature feature) { features().add(feature); }

    public Set<TPCategory> localCategories() {
        if (localCategories == null)
            localCategories = new LinkedHashSet<TPCategory>();
        return localCategories;
    }
    /**
     * Also sets the category's back-reference to this library, so local categories know which
     * library owns them.
     */
    public void addLocalCategory(TPCategory category) {
        this.localCategories().add(category);
        category.setLocalLibrary(this);
    }

    public Set<TPCategory> rootCategories() {
        if (rootCategories == null)
            rootCategories = new LinkedHashSet<TPCategory>();
        return rootCategories;
    }
    public void addRootCategory(TPCategory category) { rootCategories().add(category); }

    public Set<TPStaticFeature> staticFeatures() {
        if (staticFeatures == null)
            staticFeatures = new TreeSet<TPStaticFeature>();
        return staticFeatures;
    }
    public void addStaticFeature(TPStaticFeature feature) { staticFeatures().add(feature); }

    /**
     * INSTANCE METHODS
     */

    public TPStaticFeature staticFeatureWithName(String name) {
        // Linear scan in TreeSet order; the first feature with an equal name wins, and null is
        // returned when none matches.
        for (TPStaticFeature staticFeature : staticFeatures()) {
            if (staticFeature.name().equals(name))
                return staticFeature;
        }
        return null;
    }

    /**
     * Any exception is caught and printed, and fields already assigned stay as they were, so a
     * payload that fails midway leaves the library partially updated. getString throws when
     * "identifier", "language" or "asset-base-url" is missing. The library is registered before
     * the "language" check, so it stays registered even if that check fails.
     */
    public synchronized void updateWithJSON(JSONObject jsonObject) {
        try {
            indexIdentifier = jsonObject.getString("identifier");
            TPLibraryManager.getInstance().addLibrary(this, this.libraryIdentifier);
            // Required key: fails the update when missing
            jsonObject.getString("language");
            assetBaseURL = Uri.parse(jsonObject.getString("asset-base-url"));
            preamble = jsonObject.optString("preamble");
            // Sharing defaults to allowed when the key is absent, and category notifications below
            // default the same way.
            allowsSharing = jsonObject.optBoolean("allows-sharing", true);
            jsonObject.optBoolean("allows-library-sharing", false);
            allowsCategoryNotifications = jsonObject.optBoolean("category-notifications-enabled", true);
            title = jsonObject.optString("title");
            // Clearing these sets makes each update rebuild them from the payload alone; local
            // categories and bookmarks are kept.
            alternates = null;
            assets = null;
            nodes = null;
            features = null;
            rootCategories = null;
            staticFeatures = null;

            // Determine button style
            JSONObject appearanceDic = jsonObject.optJSONObject("appearance");
            // The style is replaced only when both objects are present; otherwise the previous or
            // default style remains.
            if (appearanceDic != null) {
                JSONObject btnObj = appearanceDic.optJSONObject("button");
                if (btnObj != null) {
                    buttonStyle = new TPKnowledgeUIButtonStyle(btnObj);
                }
            }

            JSONArray documentToolbarOptions = jsonObject.optJSONArray("document-toolbar-options");
            if (documentToolbarOptions != null) {
                for (int i=0; i < documentToolbarOptions.length(); i++) {
                    String option = documentToolbarOptions.getString(i);
                    if (option.contentEquals("completionCheckbox")) {
                        documentToolbarShowsCompletionCheckbox = true;
                    }
                }
            }

            // An empty object stands in for a missing one, so later size lookups with optLong
            // return 0 instead of needing null checks.
            JSONObject assetSizesDictionary = jsonObject.optJSONObject("asset-sizes");
            if (assetSizesDictionary == null)
                assetSizesDictionary = new JSONObject();

            JSONObject alternateDictionary = jsonObject.optJSONObject("alternates");
            if (alternateDictionary != null) {
                // Each key is a file extension mapped to a URL string, and one alternate document
                // type is built per pair.
                Iterator keys = alternateDictionary.keys();
                while (keys.hasNext()) {
                    String extension = (String) keys.next();
                    String URL = alternateDictionary.optString(extension);
                    TPAlternateDocumentType alternateDocument = TPAlternateDocumentType.alternateDocumentWithExtension(extension, URL, this);
                    this.alternates().add(alternateDocument);
                }
            }

            // First pass: every category is inserted or updated before any document, so documents
            // can refer to categories that already exist.
            JSONArray categoryArray = jsonObject.optJSONArray("categories");
            if (categoryArray != null) {
                for (int i=0; i < categoryArray.length(); i++) {
                    JSONObject categoryDictionary = categoryArray.optJSONObject(i);
                    TPCategory.insertOrUpdateCategoryWithJSONObject(categoryDictionary, assetSizesDictionary, this);
                }
            }

            JSONArray documentsArray = jsonObject.optJSONArray("documents");
            if (documentsArray != null) {
                for (int i = 0; i < documentsArray.length(); i++) {
                    JSONObject documentDictionary = documentsArray.optJSONObject(i);
                    TPDocument.insertOrUpdateDocumentWithJSONObject(documentDictionary, assetSizesDictionary, this);
                }
            }

            // Each feature name maps to a document identifier; names whose document cannot be
            // found are skipped silently.
            JSONObject documentFeatures = jsonObject.optJSONObject("document-features");
            if (documentFeatures != null) {
                Iterator keys = documentFeatures.keys();
                while (keys.hasNext()) {
                    String featureName = (String) keys.next();
                    String featureDocumentID = documentFeatures.optString(featureName);
                    TPDocument featureDocument = TPDocument.documentWithIdentifier(featureDocumentID);
                    if (featureDocument != null) {
                        TPLibraryFeature.insertOrUpdateFeatureWithName(featureName, featureDocument, this);
                    }
                }
            }

            // This local shadows the staticFeatures field and holds the raw JSON object, not the
            // set.
            JSONObject staticFeatures = jsonObject.optJSONObject("static-features");
            if (staticFeatures != null) {
                this.updateStaticFeaturesFromJSONObject(staticFeatures, assetSizesDictionary);
            }

            // Identifiers that resolve to no category are skipped, and the LinkedHashSet keeps the
            // payload's order for the ones that do.
            JSONArray rootCategories = jsonObject.optJSONArray("root-categories");
            if (rootCategories != null) {
                for (int i=0; i < rootCategories.length(); i++) {
                    String categoryID = rootCategories.optString(i);
                    TPCategory category = TPCategory.categoryWithIdentifier(categoryID);
                    if (category != null) {
                        this.addRootCategory(category);
                    }
                }
            }

            // Second pass over the same "categories" array. By now every category and document in
            // the payload has gone through its insert helper, so an item identifier can name a
            // node that appears later in either array.
            JSONArray completeCategories = jsonObject.optJSONArray("categories");
            if (completeCategories != null) {
                for (int i=0; i < completeCategories.length(); i++) {
                    JSONObject categoryDictionary = completeCategories.optJSONObject(i);
                    TPCategory category = TPCategory.categoryWithIdentifier(categoryDictionary.optString("identifier"));
                    if (category != null) {
                        JSONArray items = categoryDictionary.optJSONArray("items");
                        if (items != null) {
                            // A LinkedHashSet keeps the items in payload order and drops a node
                            // listed twice.
                            LinkedHashSet<TPIndexNode> categoryItems = new LinkedHashSet<TPIndexNode>();
                            for (int j = 0; j < items.length(); j++) {
                                String childID = items.optString(j);
                                if (childID != null) {
                                    TPIndexNode node = TPIndexNode.nodeWithIdentifier(childID);
                                    if (node != null)
                                        categoryItems.add(node);
                                }
                            }
                            // Replaces the category's items only when the payload has an "items"
                            // array; otherwise the category keeps whatever it had.
                            category.setItems(categoryItems);
                        }
                    }
                }
            }

            // Cleared first, so a library whose payload lacks "toolbar-chrome" or has it as JSON
            // null ends up with no toolbar.
            this.toolbar = null;
            if (jsonObject.has("toolbar-chrome") && !jsonObject.isNull("toolbar-chrome")) {
                JSONObject misc = null;
                // The miscellaneous assets are optional and are passed as null when absent or JSON
                // null.
                if (jsonObject.has("miscellaneous-assets") && !jsonObject.isNull("miscellaneous-assets")) {
                    misc = jsonObject.getJSONObject("miscellaneous-assets");
                }
                this.toolbar = TPActionBar.getToolbarFromJson(jsonObject.getJSONArray("toolbar-chrome"), misc,  assetSizesDictionary, this);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each key is a feature name and its value an asset name. An existing feature with that name
     * is reused, otherwise a new one is created. The asset's size comes from asset-sizes under the
     * asset name and is 0 when not listed.
     */
    public void updateStaticFeaturesFromJSONObject(JSONObject jsonObject, JSONObject assetSizesDictionary) {
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            String featureName = (String) keys.next();
            String asset = jsonObject.optString(featureName);
            TPStaticFeature feature = staticFeatureWithName(featureName);
            if (feature == null)
                feature = new TPStaticFeature();
            feature.setName(featureName);
            feature.setLibrary(this);
            feature.setAsset(TPAsset.assetWithName(featureName, "image", asset, assetSizesDictionary.optLong(asset), this));
        }
    }

    /**
     * Builds a fresh sorted snapshot on each call by filtering nodes() by type, so changing the
     * returned set does not affect the library.
     */
    public synchronized Set<TPCategory> allCategories() {
        Set<TPCategory> categories = new TreeSet<TPCategory>();
        for (TPIndexNode node : this.nodes()) {
            if (node instanceof TPCategory) {
                categories.add((TPCategory) node);
            }
        }
        return categories;
    }
    public synchronized Set<TPDocument> allDocuments() {
        Set<TPDocument> documents = new TreeSet<TPDocument>();
        for (TPIndexNode node : this.nodes()) {
            if (node instanceof TPDocument) {
                documents.add((TPDocument) node);
            }
        }
        return documents;
    }

    /**
     * Root categories come first, then local ones. A category is kept only when it is visible and
     * has at least one visible item. Because the result is a list, a category present in both sets
     * appears twice.
     */
    public synchronized ArrayList<TPCategory> visibleCategories() {
        ArrayList<TPCategory> visibleCategories = new ArrayList<TPCategory>();
        for (TPCategory category : this.rootCategories()) {
            if (category.isVisible() && category.visibleItems().size() > 0) {
                visibleCategories.add(category);
            }
        }
        for (TPCategory category : this.localCategories()) {
            if (category.isVisible() && category.visibleItems().size() > 0) {
                visibleCategories.add(category);
            }
        }
        return visibleCategories;
    }

    /**
     * The saved-articles category is created only when the document save method is SavedCategory,
     * while the downloaded-media category is always created. Each is built from a minimal JSON
     * object with no asset sizes, registered as a local category, then has its items loaded. Any
     * exception ends the method silently.
     */
    public synchronized void createSpecialCategories() {
        try {
            if (DocumentFactory.getInstance().getTouchpointControl().getDocumentSaveMethod()
                    == TouchpointControl.DocumentSaveMethod.SavedCategory) {
                JSONObject objectDictionary = new JSONObject();
                objectDictionary.put("identifier", TPCategory.kSavedCategoryIdentifier);
                objectDictionary.put("title", FMSApplication.getInstance().getString(R.string.touchpoint_saved_articles_title));
                objectDictionary.put("description", FMSApplication.getInstance().getString(R.string.touchpoint_saved_articles_description));
                objectDictionary.put("metadata", new JSONObject());
                TPCategory category = (TPCategory) TPIndexNode.insertOrUpdateNode(objectDictionary, null, this, TPCategory.class);
                this.addLocalCategory(category);
                category.loadItems();
            }
            JSONObject objectDictionary = new JSONObject();
            objectDictionary.put("identifier", TPCategory.kDownloadedAudioCategoryIdentifier);
            objectDictionary.put("title", FMSApplication.getInstance().getString(R.string.touchpoint_downloaded_media_title));
            objectDictionary.put("description", FMSApplication.getInstance().getString(R.string.touchpoint_downloaded_media_description));
            objectDictionary.put("metadata", new JSONObject());
            TPCategory category = (TPCategory) TPIndexNode.insertOrUpdateNode(objectDictionary, null, this, TPCategory.class);
            this.addLocalCategory(category);
            category.loadItems();
        }catch (Exception e) {

        }
    }

    /**
     * Every document gets the same Date instance, so all of them share one read timestamp.
     */
    public synchronized void markAllDocumentsAsRead() {
        Date todaysDate = new Date();
        for (TPIndexNode node : this.nodes()) {
            if (node instanceof TPDocument) {
                TPDocument document = (TPDocument) node;
                document.setDateRead(todaysDate);
            }
        }
    }

    /** Bookmarks management */
    public Set<TPBookmark> bookmarks() {
        // Lazily created and sorted by TPBookmark's compareTo; the add/remove helpers below go
        // through TPBookmark's static methods rather than this set.
        if (bookmarks == null)
            bookmarks = new TreeSet<TPBookmark>();
        return bookmarks;
    }
    public void addBookmark(TPBookmark bookmark) {
        bookmarks().add(bookmark);
    }

    /**
     * A bookmark is created only when none exists for the document, so repeated calls do not
     * duplicate it.
     */
    public void addBookmarkForDocument(TPDocument document) {
        TPBookmark bookmark = TPBookmark.bookmarkForDocumentInLibrary(document, this);
        if (bookmark == null) {
            TPBookmark.addBookmarkForDocumentInLibrary(document, this);
        }
    }

    public void removeBookmarkForDocument(TPDocument document) {
        TPBookmark bookmark = TPBookmark.bookmarkForDocumentInLibrary(document, this);
        if (bookmark != null) {
            TPBookmark.removeBookmark(bookmark);
        }
    }

    /**
     * Toggles the bookmark: the first call adds it, and a second call with the same document
     * removes it.
     */
    public void addOrRemoveBookmarkForDocument(TPDocument document) {
        TPBookmark bookmark = TPBookmark.bookmarkForDocumentInLibrary(document, this);
        if (bookmark == null) {
            addBookmarkForDocument(document);
        } else {
            removeBookmarkForDocument(document);
        }
    }

    /**
     * Exact mode matches the normalized phrase against the title, the detailed description, then
     * each keyword. Any mode needs at least one term in the title. Any other mode needs every term
     * in the title. match starts true, so in that last mode an empty terms() list matches every
     * document. Titles are lowercased but terms are compared as returned. In the two term modes
     * the regex built below is not used.
     */
    public Set<TPDocument> documentsWithTitleContainingSearchTerm(TPSearchTerm searchTerm) {

        Set<TPDocument> documents = new TreeSet<TPDocument>();
        TPSearchTerm.SearchType searchType = searchTerm.searchType();
        String pattern = ""; // The pattern that will be used for exact search
        if (searchType == TPSearchTerm.SearchType.SearchTypeExact)
            pattern = Pattern.quote(searchTerm.searchString().trim().toLowerCase()).replaceAll("\\s+", "\\\\E\\\\s+\\\\Q");
        // String.matches needs the whole text to match, hence the surrounding .* (across lines),
        // e.g. "(?s).*\Qheart\E\s+\Qrate\E.*".
        pattern = "(?s).*" + pattern + ".*";
        Set<TPDocument> allDocuments = this.allDocuments();
        for (TPDocument document : allDocuments) {
            String titleToSearch = document.title().toLowerCase();
            String desctiptionToSearch = document.detailedDescription().toLowerCase();

            boolean match = true;
            if (searchType == TPSearchTerm.SearchType.SearchTypeExact) {
                match = titleToSearch.matches(pattern)
                        || desctiptionToSearch.matches(pattern);

                if (!match) {
                    for (String tag : document.getKeywords()) {
                        match = tag.toLowerCase().matches(pattern);
                        if (match) break;
                    }
                }
            } else if (searchType == TPSearchTerm.SearchType.SearchTypeAny) {
                match = false;
                for (String term : searchTerm.terms()) {
                    if (titleToSearch.contains(term)) {
                        match = true;
                        break;
                    }
                }
            } else {
                for (String term : searchTerm.terms()) {
                    if (!titleToSearch.contains(term)) {
                        match = false;
                        break;
                    }
                }
            }

            if (match)
                documents.add(document);
        }
        return documents;
    }

    /** Comparable **/

	@Override
	public int compareTo(TPLibrary library) {
		// Orders libraries by their constructor identifier, which decides their order in any
		// TreeSet of libraries.
		return this.getLibraryIdentifier().compareTo(library.getLibraryIdentifier());
	}

	public Set<String> userLikes() {
		if (userLikes == null) {
			userLikes = new HashSet<String>();
		}
		return userLikes;
	}

	public Map<String, Integer> likeCounts() {
		if (likeCounts == null) {
			likeCounts = new HashMap<String, Integer>();
		}
		return likeCounts;
	}

	/**
	 * Returns 0 for documents missing from the last like-count payload.
	 */
	public int getLikesCountForDocumentId(String documentId) {
		Map<String, Integer> counts = likeCounts();
		Integer count = counts.get(documentId);
		return (count == null) ? 0 : count;
	}

	public boolean getUserLikeForDocumentId(String documentId) {
		Set<String> userLikes = userLikes();
		return userLikes.contains(documentId);
	}

	/**
	 * Each section is replaced only when its key is present, so a payload with only "user-likes"
	 * keeps the old counts. optInt stores 0 for values that are not numbers. An exception is
	 * swallowed silently and can leave a freshly started, partially filled map or set.
	 */
	public void updateLikesWithJSON(JSONObject json) {
		try {
			if (json.has("like-counts")) {
				this.likeCounts = new HashMap<String, Integer>();
				JSONObject likes = json.getJSONObject("like-counts");
				Iterator<String> iterator = likes.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					Integer count = likes.optInt(key);
					this.likeCounts.put(key, count);
				}
			}

			if (json.has("user-likes")) {
				this.userLikes = new HashSet<>();
				JSONArray likes = json.getJSONArray("user-likes");
				for (int i = 0; i < likes.length(); i++) {
					String item = likes.getString(i);
					this.userLikes.add(item);
				}
			}
		}catch (Exception e) {

		}
	}

	public boolean isAllowsCategoryNotifications() {
		return allowsCategoryNotifications;
	}

	public boolean isAllowsSharing() {
		return allowsSharing;
	}

	public HashMap<String, TPStoreInformation> allStores () {
		if (allStores == null) {
			allStores = new HashMap<>();
		}

		return allStores;
	}
	/**
	 * Returns the default location id for this library or a blank string if one has not been specified.
	 * @return The Default Location Id
	 *
	 */
	public String defaultLocationId() {
		// The stored preference wins when it resolves to a known store through
		// TPStoreInformation's lookup, which is not limited to this library's allStores.
		// Otherwise, if the library has exactly one store, its key is returned; for example, with
		// no preference and allStores holding only "12", the result is "12". In every other case
		// the result is "".
		String defaultId = FMSPreferences.preferenceString(DocumentFactory.getInstance().getTouchpointControl().getPreferencesName(), "DEFAULT_LOCATION_ID");
		if (TPStoreInformation.getStoreInformationByID(defaultId) != null) {
			return defaultId;
		} else if (this.allStores().size() == 1) {
			Map.Entry<String, TPStoreInformation> entry = this.allStores().entrySet().iterator().next();
			if (entry != null && entry.getKey() != null) {
				return entry.getKey();
			}
		} else {
			return "";
		}
		return "";
	}

}
