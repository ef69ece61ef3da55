/*
 * Base type for entries of a content index that belong to a library. It builds or refreshes
 * entries from index JSON and keeps them in a static map keyed by identifier, so parsing the same
 * identifier again updates the same object. Each parse registers the entry with its library,
 * replaces its assets with a thumbnail that is queued for download, and reads its keywords,
 * dependencies and button style. The availability methods combine the entry's own dependencies
 * with those of its categories. Subclasses decide what completable and completed mean.
 */
package com.zalnolin.touchpoint.model;

import com.zalnolin.fmslib.FMSDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TPIndexNode implements Comparable<TPIndexNode> {
    private ArrayList<TPAsset> assets;

    private TPLibrary library;

    private String identifier, title, detailedDescription;

    private Set<TPCategory> categories;

    private Set<TPDependency> dependencies;

    private ArrayList<String> keywords;
    private JSONObject metadata;

    private TPKnowledgeUIButtonStyle buttonStyle;

    /**
     * klass must be a TPIndexNode subclass with a no-argument constructor; otherwise the exception
     * is caught and null is returned for a new identifier. A new node goes into the map before its
     * fields are set, so a later parse error leaves a registered node that is only partly filled.
     */
    public static TPIndexNode insertOrUpdateNode(JSONObject json, JSONObject fileSizes, TPLibrary library, Class<?> klass) {
        TPIndexNode node = null;
        try {
            String identifier = json.getString("identifier");

            // The lookup also creates the map, so it is never null by the time a node is put into
            // it.
            node = TPIndexNode.nodeWithIdentifier(identifier);
            if (node == null) {
                node = (TPIndexNode) klass.newInstance();
                nodes.put(identifier, node);
            }

            node.identifier = identifier;
            // Calls library.addNode on every update, not only when the node is created.
            node.setLibrary(library);
            node.title = json.getString("title");
            node.metadata = json.optJSONObject("metadata");
            node.detailedDescription = json.getString("description");

            // Starts a fresh list, so any assets added earlier through addAsset are dropped on
            // update.
            node.assets = new ArrayList<TPAsset>();

            JSONObject assetsJSON = json.getJSONObject("assets");

            String name = assetsJSON.optString("thumbnail");
            // fileSizes must have an entry for the thumbnail name; getLong throws otherwise, and
            // the parse stops with the asset list left empty.
            TPAsset asset = TPAsset.assetWithName("thumbnail", "image", name, fileSizes.getLong(name), library);
            node.assets.add(asset);

            asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityDefault, null, null, null);

            // Keywords are replaced only when the array is present; if it is missing, the earlier
            // keywords stay. Dependencies below are reset to null first instead.
            JSONArray array = json.optJSONArray("keywords");
            if (array != null) {
                node.keywords = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    String keyword = array.optString(i);
                    if (keyword != null) {
                        node.keywords.add(keyword);
                    }
                }
            }

            node.dependencies = null;
            array = json.optJSONArray("deps");
            if (array != null) {
                int length = array.length();

                // Keeps the order of the JSON array and collapses duplicates according to how
                // TPDependency defines equality.
                node.dependencies = new LinkedHashSet<TPDependency>();
                for (int index = 0; index < length; ++index) {
                    TPDependency dependency = TPDependency.dependencyFromJSON(array.getJSONObject(index));
                    node.dependencies.add(dependency);
                }
            }

            // Reuses json for the button object; with no button, the style is null and
            // getButtonStyle falls back to the library's style.
            json = json.optJSONObject("button");
            if (json != null) {
                node.buttonStyle = new TPKnowledgeUIButtonStyle(json);
            } else {
                node.buttonStyle = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return node;
    }

    /**
     * One map for the whole process, keyed by identifier and shared by every library and subclass.
     */
    private static HashMap<String, TPIndexNode> nodes;

    public static TPIndexNode nodeWithIdentifier(String identifier) {
        if (nodes == null) {
            nodes = new HashMap<String, TPIndexNode>();
        }

        return nodes.get(identifier);
    }

    /**
     * Caches the library's style in the field on first use; the next parse without a button resets
     * it to null.
     */
    public TPKnowledgeUIButtonStyle getButtonStyle(){
        if (buttonStyle == null)
            buttonStyle = library.getButtonStyle();
        return buttonStyle;
    }

    public String identifier() {
        return this.identifier;
    }

    public String title() {
        return this.title;
    }

    public JSONObject metadata() {
        return this.metadata;
    }

    public String detailedDescription() {
        return this.detailedDescription;
    }

    public ArrayList<TPAsset> assets() {
        if (this.assets == null) {
            this.assets = new ArrayList<TPAsset>();
        }

        return this.assets;
    }

    public void addAsset(TPAsset asset) {
        assets().add(asset);
    }

    public TPLibrary library() {
        return this.library;
    }

    private void setLibrary(TPLibrary library) {
        this.library = library;

        library.addNode(this);
    }

    public Set<TPCategory> categories() {
        if (this.categories == null) {
            this.categories = new TreeSet<TPCategory>();
        }

        return this.categories;
    }

    /**
     * Updates both sides of the link: the category gains this item, then the node's sorted
     * category set gains the category.
     */
    public void addCategory(TPCategory category) {
        category.addItem(this);

        categories().add(category);
    }

    public void removeCategory(TPCategory category) {
        categories().remove(category);

        category.removeItem(this);
    }

    public ArrayList<String> getKeywords() {
        if (keywords == null) {
            keywords = new ArrayList<String>();
        }

        return keywords;
    }

    public TPAsset assetWithName(String name) {
        for (TPAsset asset : assets()) {
            if (asset.name().equals(name)) {
                return asset;
            }
        }

        return null;
    }

    public TPAsset thumbnail() {
        return assetWithName("thumbnail");
    }

    /**
     * The base entry is never visible or read, so isUnread returns true unless a subclass
     * overrides these.
     */
    public boolean isVisible() {
        return false;
    }

    public boolean isUnread() {
        return !isRead();
    }

    public abstract boolean isCompletable();

    public boolean isRead() {
        return false;
    }

    public abstract boolean isCompleted();

    //-------------------------------------------------------------------------
    // Comparable

    @Override
    public int compareTo(TPIndexNode another) {
        // Orders nodes by identifier, which is also the order a TreeSet of nodes uses.
        return identifier().compareTo(another.identifier());
    }

    //-------------------------------------------------------------------------
    // Dependency Testing

    public boolean isAvailable() {
        // With no dependencies the node is available; otherwise every dependency must be
        // satisfied.
        if (dependencies != null) {
            for (TPDependency dependency : dependencies) {
                if (!dependency.isSatisfied()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The node's own dependencies must hold, and then it needs either no categories or at least
     * one category that is itself ultimately available.
     */
    public boolean isUltimatelyAvailable() {
        if (isAvailable()) {
            if (categories().isEmpty()) {
                return true;
            }

            for (TPCategory category : categories()) {
                if (category.isUltimatelyAvailable()) {
                    return true;
                }
            }
        }

        return false;
    }

    public Set<String> getUnsatisfiedDependencies() {
        // Combines the names reported by each dependency into one set, so a name reported twice
        // appears once.
        HashSet<String> set = new HashSet<String>();
        if (dependencies != null) {
            for (TPDependency dependency : dependencies) {
                set.addAll(dependency.getUnsatisfiedDependencies());
            }
        }

        return set;
    }

    public Set<TPDependency> getDependencies() {
        return dependencies;
    }

    protected void setDependencies(Set<TPDependency> dependencies) {
        this.dependencies = dependencies;
    }

    public boolean hasDependencies() {
        return ((dependencies != null) && !dependencies.isEmpty());
    }

    public TPUnsatisfiedDependencyBehavior getUnsatisfiedBehavior() {
        // Picks the lowest-ordinal behavior among unsatisfied dependencies, starting from
        // placeholder. If nothing ranks below placeholder, including when every dependency is
        // satisfied, the result is hidden, so placeholder is never returned.
        TPUnsatisfiedDependencyBehavior unsatisfiedBehavior = TPUnsatisfiedDependencyBehavior.placeholder;

        if (dependencies != null) {
            for (TPDependency dependency : dependencies) {
                if (!dependency.isSatisfied()) {
                    TPUnsatisfiedDependencyBehavior behavior = dependency.getUnsatisfiedDependencyBehavior();
                    if (behavior.ordinal() < unsatisfiedBehavior.ordinal()) {
                        unsatisfiedBehavior = behavior;
                    }
                }
            }
        }

        if (unsatisfiedBehavior == TPUnsatisfiedDependencyBehavior.placeholder) {
            unsatisfiedBehavior = TPUnsatisfiedDependencyBehavior.hidden;
        }

        return unsatisfiedBehavior;
    }

}
