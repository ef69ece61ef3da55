package com.zalnolin.touchpoint.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One element of a node's "deps" array: the auth ids the member must hold for the node to be
 * available, e.g. {"auth-ids": ["field-guide"], "unsatisfied-behavior": "hidden"}. The member's
 * auth ids are the ones DocumentFactory received last (getMemberAvailableIds); before any arrived,
 * no auth id is held.
 */
public class TPDependency {

    private final List<String> authIds = new ArrayList<String>();

    private TPUnsatisfiedDependencyBehavior unsatisfiedDependencyBehavior = TPUnsatisfiedDependencyBehavior.hidden;

    /**
     * "auth-ids" is required; "unsatisfied-behavior" (a TPUnsatisfiedDependencyBehavior name)
     * defaults to hidden, and so does an unknown name.
     */
    public static TPDependency dependencyFromJSON(JSONObject json) throws Exception {
        TPDependency dependency = new TPDependency();

        JSONArray array = json.getJSONArray("auth-ids");
        for (int i = 0; i < array.length(); i++) {
            dependency.authIds.add(array.getString(i));
        }

        String behavior = json.optString("unsatisfied-behavior", TPUnsatisfiedDependencyBehavior.hidden.name());
        try {
            dependency.unsatisfiedDependencyBehavior = TPUnsatisfiedDependencyBehavior.valueOf(behavior);
        } catch (IllegalArgumentException e) {
            dependency.unsatisfiedDependencyBehavior = TPUnsatisfiedDependencyBehavior.hidden;
        }

        return dependency;
    }

    public TPUnsatisfiedDependencyBehavior getUnsatisfiedDependencyBehavior() {
        return unsatisfiedDependencyBehavior;
    }

    /**
     * The required auth ids the member does not hold, in JSON order.
     */
    public Set<String> getUnsatisfiedDependencies() {
        List<String> available = null;
        DocumentFactory factory = DocumentFactory.getInstance();
        if (factory != null) {
            available = factory.getMemberAvailableIds();
        }

        Set<String> missing = new LinkedHashSet<String>();
        for (String authId : authIds) {
            if (available == null || !available.contains(authId)) {
                missing.add(authId);
            }
        }
        return missing;
    }

    public boolean isSatisfied() {
        return getUnsatisfiedDependencies().isEmpty();
    }
}
