/*
 * Models a category node in the content index tree. insertOrUpdateCategoryWithJSONObject builds or
 * updates it from JSON, and it holds an ordered set of child nodes. Read, visibility, unread and
 * subscription queries are answered by walking those children, recursing into subcategories. Two
 * fixed identifiers mark the saved and downloaded-audio categories. Only their membership is
 * persisted, as boolean preferences keyed by a prefix plus the child id: saveItems runs after
 * setItems, addItem and removeItem, and loadItems rebuilds the set from those keys. Completion is
 * judged from a list of requirement ids resolved through TPIndexNode.nodeWithIdentifier.
 */
package com.zalnolin.touchpoint.model;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for modeling content categories.
 */
public class TPCategory extends TPIndexNode {

    // ================================================================================================================
    // KEYS
    // ================================================================================================================
    private static final String ParentCategoryKey = "parentCategory";
    private static final String IndexPathKey = "indexPath";
    private static final String VisibleItemsKey = "visibleItems";
    private static final String UnreadItemsKey = "unreadItems";
    private static final String VisibleDocumentsKey = "visibleDocuments";
    private static final String UnreadItemsSinceLastOpenKey = "unreadItemsSinceLastOpen";
    private static final String DateOfOldestUnreadItemSinceLastOpenKey = "dateOfOldestUnreadItemSinceLastOpen";
    private static final String SponsorKey = "sponsor";
    private static final String AllDocumentsKey = "allDocuments";
    private static final String AllCategorieskey = "allCategories";
    private static final String SupportsSubscriptionsKey = "supportsSubscriptions";

    /**
     * Identifiers of the only two categories whose items saveItems and loadItems persist.
     */
    public final static String kSavedCategoryIdentifier = "345C5840-3000-441A-A6EF-BC405463467C";
    public final static String kDownloadedAudioCategoryIdentifier = "5011F71A-D289-49A0-BA71-E304D466E279";

    // Completion Requirements
    // Models without completion requirements are not completable
    boolean requireAllComplete;
    /**
     * Stays null unless the JSON carried "completion-requirements"; requireAllComplete chooses
     * between all-of and any-of matching in isCompleted.
     */
    ArrayList<String> completionRequirements;


    // ================================================================================================================
    // INITIALIZATION & FACTORY METHODS
    // ================================================================================================================

    public static TPCategory categoryWithIdentifier(String id) {
        // Returns null both when no node has this id and when the node is not a category.
        TPIndexNode node = TPIndexNode.nodeWithIdentifier(id);
        if (node instanceof TPCategory) {
            return (TPCategory) node;
        }
        return null;
    }

    public static void insertOrUpdateCategoryWithJSONObject(JSONObject json, JSONObject assetsJson, TPLibrary library) {
        // insertOrUpdateNode is given TPCategory.class, so the cast holds; all steps below mutate
        // that returned instance, which may be an existing node.
        TPCategory category = (TPCategory) insertOrUpdateNode(json, assetsJson, library, TPCategory.class);

        JSONObject assetsDictionary = json.optJSONObject("assets");
        if (assetsDictionary != null) {
            // optString gives "" for a missing key, so no sponsor is added; a missing size in
            // assetsJson throws and is only logged, and the category is kept without its sponsor.
            String sponsorName = assetsDictionary.optString("sponsor");
            if (sponsorName.length() > 0) {
                try {
                    long sponsorSize = assetsJson.getLong(sponsorName);
                    TPAsset sponsorAsset = TPAsset.assetWithName("sponsor", "image", sponsorName, sponsorSize, library);
                    category.addAsset(sponsorAsset);
                }
                catch (Exception e) {
                    Log.d(FMSApplication.APP_LOG_TAG,"Error creating a sponsor asset " + sponsorName + " on Category " + category.identifier());
                }
            }
        }

        // Set only when the key is present and non-null, so an updated node otherwise keeps its
        // previous autoOpen value.
        if (json.has("auto-open") && !json.isNull("auto-open"))
            category.setAutoOpen(json.optBoolean("auto-open"));
        String presentation = json.optString("presentation");
        // A missing "presentation" key yields "", which, like any unknown value, selects the
        // default mode.
        switch (presentation)
        {
            case "list": category.presentation = TPCategoryPresentationMode.TPCategoryPresentationModeList; break;
            case "gallery": category.presentation = TPCategoryPresentationMode.TPCategoryPresentationModeGallery; break;
            default: category.presentation = TPCategoryPresentationMode.TPCategoryPresentationModeDefault; break;
        }

        //Parse any completion requirements
        category.requireAllComplete = json.optBoolean("require-all-complete", false);
        // When the array is absent, completionRequirements is not touched, so an updated node
        // keeps its earlier list.
        JSONArray completionRequirementsJSON = json.optJSONArray("completion-requirements");
        if (completionRequirementsJSON != null)
        {
            // A fresh list replaces any earlier requirements rather than adding to them.
            category.completionRequirements = new ArrayList<>();

            for (int i=0; i < completionRequirementsJSON.length(); i++)
            {
                String reqId = completionRequirementsJSON.optString(i);
                if (reqId != null)
                    category.completionRequirements.add(reqId);
            }
        }
    }

    /**
     * Null until a node with the saved identifier has been inserted.
     */
    public static TPCategory savedCategory() {
        return TPCategory.categoryWithIdentifier(kSavedCategoryIdentifier);
    }

    public static TPCategory downloadedAudioCategory() {
        return TPCategory.categoryWithIdentifier(kDownloadedAudioCategoryIdentifier);
    }

    // ================================================================================================================
    // TYPES
    // ================================================================================================================
    public enum TPCategoryPresentationMode {
        TPCategoryPresentationModeDefault,
        TPCategoryPresentationModeGallery,
        TPCategoryPresentationModeList
    }


    // ================================================================================================================
    // INSTANCE VARIABLES
    // ================================================================================================================
    private boolean autoOpen = false;
    private boolean isOpen = false;
    /**
     * True until the first isOpen call, which consumes it.
     */
    private boolean shownFirst = true;

    private TPCategoryPresentationMode presentation;
    private LinkedHashSet<TPIndexNode> items = new LinkedHashSet<TPIndexNode>();
    /**
     * Final and initialised to the distant past, so unreadItemsSinceLastOpen always compares
     * against that date.
     */
    private final Date dateLastOpened = FMSDate.distantPast();


    // ================================================================================================================
    // PROPERTIES
    // ================================================================================================================
    public boolean isAutoOpen() {
        return autoOpen;
    }

    public void setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen;
    }

    public boolean isOpen() {
        // On the first call only, the category opens if the factory shows everything expanded or
        // the category auto-opens. Later calls just return the stored flag, so setOpen(false)
        // after that sticks.
        boolean showOpen = (shownFirst && (DocumentFactory.getInstance().isShowAllExpanded() || isAutoOpen()));
        shownFirst = false;
        if (showOpen)
            isOpen = true;

        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    /**
     * A non-null localLibrary makes supportsSubscriptions false.
     */
    private TPLibrary localLibrary;
    private TPLibrary rootLibrary;

    public TPCategoryPresentationMode presentation() {
        return presentation;
    }

    public LinkedHashSet<TPIndexNode> items() {
        // Returns the live set; changing it directly bypasses saveItems and the preferences.
        return items;
    }

    private void saveItems() {
        String filter;
        // Other categories return immediately and persist nothing.
        if (identifier().equals(kSavedCategoryIdentifier)) {
            filter = "saved_";
        }
        else if (identifier().equals(kDownloadedAudioCategoryIdentifier)) {
            filter = "downloadedAudio_";
        }
        else return;

        String preferencesName = DocumentFactory.getInstance().getTouchpointControl().getPreferencesName();
        // Existing keys such as "saved_A" and "saved_B" are stripped to ids A and B below. With
        // items {B, C}, saved_A is removed, saved_B is kept, and saved_C is created with value
        // true.
        Set<String> savedIds = FMSPreferences.keysMatching(preferencesName, filter + ".*");
        TreeSet<String> idsToDelete = new TreeSet<String>();
        TreeSet<String> idsToCreate = new TreeSet<String>();

        for (String id : savedIds) {
            // replaceFirst treats the prefix as a regex; both prefixes contain no special
            // characters, so they are removed literally.
            idsToDelete.add(id.replaceFirst(filter, ""));
        }

        for (TPIndexNode node : items()) {
            String id = node.identifier();
            if (idsToDelete.contains(id)) {
                idsToDelete.remove(id);
            }
            else {
                idsToCreate.add(id);
            }
        }

        for (String id : idsToDelete) {
            FMSPreferences.removePreference(preferencesName, filter + id);
        }

        for (String id : idsToCreate) {
            FMSPreferences.setPreferenceBoolean(preferencesName, filter + id, true);
        }
    }

    /**
     * Adds to the current set without clearing it; the set ignores duplicates, and stored ids with
     * no matching node are skipped.
     */
    public void loadItems() {
        String filter;
        if (identifier().equals(kSavedCategoryIdentifier)) {
            filter = "saved_";
        }
        else if (identifier().equals(kDownloadedAudioCategoryIdentifier)) {
            filter = "downloadedAudio_";
        }
        else return;

        String preferencesName = DocumentFactory.getInstance().getTouchpointControl().getPreferencesName();
        Set<String> savedIds = FMSPreferences.keysMatching(preferencesName, filter + ".*");
        for (String id : savedIds) {
            TPIndexNode node = TPIndexNode.nodeWithIdentifier(id.replaceFirst(filter, ""));
            if (node != null) {
                items().add(node);
                // The back-link is added directly to the node's categories set.
                node.categories().add(this);
            }
        }
    }

    public void setItems(LinkedHashSet<TPIndexNode> items) {
        // The caller's set becomes this category's own set, not a copy. Each node gets this
        // category added, then membership is persisted.
        this.items = items;
        for (TPIndexNode node : items) {
            node.addCategory(this);
        }
        saveItems();
    }

    public void addItem(TPIndexNode node) {
        // Unlike setItems, neither addItem nor removeItem updates the node's categories.
        items().add(node);
        saveItems();
    }

    public void removeItem(TPIndexNode node) {
        items().remove(node);
        saveItems();
    }

    // ================================================================================================================
    // PrivateAPI
    // ================================================================================================================
    public void setLocalLibrary (TPLibrary library)
    {
        this.localLibrary = library;
    }

    // ================================================================================================================
    // PUBLIC API METHODS
    // ================================================================================================================
    @Override
    public boolean isRead() {
        // Stops at the first unread visible child; with no visible children the category counts as
        // read.
        boolean read = true;
        for (TPIndexNode item : visibleItems()) {
            read = item.isRead();
            if (!read)
                break;
        }
        return read;
    }

    @Override
    public boolean isVisible() {
        // Visible if any child is visible, so an empty category is hidden; a visible category is
        // still hidden when unavailable and its unsatisfied behaviour is hidden.
        boolean visible = false;
        for (TPIndexNode item : items()){
            visible = item.isVisible();
            if (visible)
                break;
        }
        if (visible && !isAvailable() && this.getUnsatisfiedBehavior() == TPUnsatisfiedDependencyBehavior.hidden)
            visible = false; //item passes requirements, but this category is unsatisfied & hides when unsatisfied
        return visible;
    }

    /**
     * Keeps insertion order; the later queries build on this filtered set.
     */
    public LinkedHashSet<TPIndexNode> visibleItems() {
        LinkedHashSet<TPIndexNode> result = new LinkedHashSet<TPIndexNode>();
        for (TPIndexNode node : items()) {
            if (node.isVisible())
                result.add(node);
        }
        return result;
    }

    public LinkedHashSet<TPDocument> visibleDocuments() {
        LinkedHashSet<TPDocument> result = new LinkedHashSet<TPDocument>();
        for (TPIndexNode node : visibleItems()) {
            if (node instanceof TPDocument) {
                result.add((TPDocument)node);
            }
        }
        return result;
    }

    public LinkedHashSet<TPIndexNode> unreadItems() {
        LinkedHashSet<TPIndexNode> result = new LinkedHashSet<TPIndexNode>();
        for (TPIndexNode node : visibleItems()) {
            if (node.isUnread())
                result.add(node);
        }
        return result;
    }

    public LinkedHashSet<TPCategory> allCategories() {
        LinkedHashSet<TPCategory> result = new LinkedHashSet<TPCategory>();
        // Direct children only, visible or not; nested categories are not flattened.
        for (TPIndexNode node : items()) {
            if (node instanceof TPCategory) {
                result.add((TPCategory)node);
            }
        }
        return result;
    }

    public LinkedHashSet<TPDocument> allDocuments () {
        LinkedHashSet<TPDocument> result = new LinkedHashSet<TPDocument>();
        for (TPIndexNode node : items()) {
            if (node instanceof TPDocument) {
                result.add((TPDocument) node);
            }
        }
        return result;
    }

    public LinkedHashSet<TPIndexNode> unreadItemsSinceDate(Date date) {
        // A null date gives an empty set. Documents count when created strictly after the date;
        // subcategories count when they have at least one such unread descendant, found
        // recursively.
        if (date == null) return new LinkedHashSet<TPIndexNode>();
        LinkedHashSet<TPIndexNode> node_unreads = unreadItems();
        LinkedHashSet<TPIndexNode> result = new LinkedHashSet<TPIndexNode>();
        for (TPIndexNode node : node_unreads) {
            if (node instanceof TPDocument) {
                if (((TPDocument)node).dateCreated().after(date))
                    result.add(node);
            }
            else if (node instanceof TPCategory) {
                if (((TPCategory)node).unreadItemsSinceDate(date).size() > 0)
                    result.add(node);
            }
        }
        return result;
    }

    public LinkedHashSet<TPIndexNode> unreadItemsSinceLastOpen() {
        return unreadItemsSinceDate(dateLastOpened);
    }

    public boolean supportsSubscriptions() {
        // Only categories with no local library, whose library allows category notifications, can
        // be subscribed to.
        return (localLibrary == null) && (library().isAllowsCategoryNotifications());
    }

    public Date dateOfOldestUnreadItemSinceLastOpen() {
        // Orders nodes by date: subcategories use their own oldest unread date recursively, and
        // any other node is cast to TPDocument. The TreeSet keeps one node per equal date, which
        // does not change the earliest date.
        TreeSet<TPIndexNode> orderedUnreadsSinceOpen = new TreeSet<TPIndexNode>(new Comparator<TPIndexNode>() {
            @Override
            public int compare(TPIndexNode lhs, TPIndexNode rhs) {
                Date lhsDate, rhsDate;
                if (lhs instanceof TPCategory) {
                    lhsDate = ((TPCategory)lhs).dateOfOldestUnreadItemSinceLastOpen();
                } else {
                    lhsDate = ((TPDocument)lhs).dateCreated();
                }

                if (rhs instanceof TPCategory) {
                    rhsDate = ((TPCategory)rhs).dateOfOldestUnreadItemSinceLastOpen();
                } else {
                    rhsDate = ((TPDocument)rhs).dateCreated();
                }

                return lhsDate.compareTo(rhsDate);
            }
        });

        orderedUnreadsSinceOpen.addAll(unreadItemsSinceLastOpen());

        Date result;
        // With no unread items the distant past is returned, the same sentinel used for
        // dateLastOpened.
        if (orderedUnreadsSinceOpen.isEmpty()) {
            result = FMSDate.distantPast();
        } else {
            // first() is the node with the earliest date; a subcategory's date is recomputed for
            // the result.
            TPIndexNode oldest = orderedUnreadsSinceOpen.first();
            if (oldest instanceof TPCategory) {
                result = ((TPCategory)oldest).dateOfOldestUnreadItemSinceLastOpen();
            } else {
                TPDocument document = (TPDocument)oldest;
                result = document.dateCreated();
            }
        }
        return result;

    }

    public TPAsset sponsor() { return assetWithName("sponsor"); }

    public TPCategory parentCategory() {
        Set<TPCategory> categories = categories();
        if (categories().size() == 0) return null;
        // Takes whichever element the categories set yields first; null when the node has no
        // category.
        return (TPCategory) categories.toArray()[0];
    }

    //Completion
    @Override
    public boolean isCompletable() {
        // Only categories with at least one requirement id are completable.
        if (completionRequirements == null || completionRequirements.isEmpty())
            return false;
        return true;
    }

    @Override
    public boolean isCompleted() {
        //Only complete if every single requirement is complete
        if (requireAllComplete )
        {
            // All-of mode: any id with no node or an incomplete node fails; with [A, B], where A
            // is complete and B is missing, the result is false. completionRequirements must be
            // non-null here.
            for (String id : completionRequirements)
            {
                TPIndexNode requiredNode = TPIndexNode.nodeWithIdentifier(id);
                if (requiredNode == null || !requiredNode.isCompleted())
                    return false;
            }
            return true;
        }
        else //otherwise only require one node to be complete
        {
            // Any-of mode: the first completed requirement wins, so the same [A, B] example
            // returns true.
            for (String id : completionRequirements)
            {
                TPIndexNode requiredNode = TPIndexNode.nodeWithIdentifier(id);
                if (requiredNode != null && requiredNode.isCompleted())
                    return true;
            }
        }
        // Reached in any-of mode when no required node is completed.
        return false;
    }

}
