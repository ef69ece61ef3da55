/*
 * Builds a department from its JSON object in the constructor: the name, one TPStoreHours per
 * "hours" element and one TPStoreContact per "contacts" element, each contact filed into one of
 * three lists by its type. The getters return these same lists rather than copies, so a caller's
 * changes show up here. A malformed nested element throws JSONException out of the constructor, so
 * no department object is created from that JSON.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A department of a store (e.g. the pharmacy) with its opening hours and contacts. Parsed from
 * {"name": ..., "hours": [TPStoreHours...], "contacts": [TPStoreContact...]}; both lists may be
 * absent.
 */
public class TPStoreDepartment {

    public static final String kName = "name";
    public static final String kHours = "hours";
    public static final String kContacts = "contacts";

    private final String name;
    private final ArrayList<TPStoreHours> hours = new ArrayList<>();
    /**
     * Each of the three lists holds contacts of one type in the order they appear in the JSON;
     * TPStoreInformation concatenates them across departments.
     */
    private final ArrayList<TPStoreContact> callableContacts = new ArrayList<>();
    private final ArrayList<TPStoreContact> emailableContacts = new ArrayList<>();
    private final ArrayList<TPStoreContact> faxableContacts = new ArrayList<>();

    /**
     * Contacts are sorted by their type; a contact of another type is left out.
     */
    public TPStoreDepartment(JSONObject json) throws JSONException {
        // A missing name gives "".
        this.name = json.optString(kName);
        JSONArray hoursArray = json.optJSONArray(kHours);
        if (hoursArray != null) {
            for (int i = 0; i < hoursArray.length(); i++) {
                // getJSONObject throws when an element is not an object, so one bad entry aborts
                // the whole department instead of being skipped.
                hours.add(new TPStoreHours(hoursArray.getJSONObject(i)));
            }
        }
        JSONArray contacts = json.optJSONArray(kContacts);
        if (contacts != null) {
            for (int i = 0; i < contacts.length(); i++) {
                TPStoreContact contact = new TPStoreContact(contacts.getJSONObject(i));
                // type() is never null because TPStoreContact requires "type"; a contact such as
                // {"type": "sms", "contact": "..."} still parses but lands in no list.
                switch (contact.type()) {
                    case TPStoreContact.PHONE_TYPE:
                        callableContacts.add(contact);
                        break;
                    case TPStoreContact.EMAIL_TYPE:
                        emailableContacts.add(contact);
                        break;
                    case TPStoreContact.FAX_TYPE:
                        faxableContacts.add(contact);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public String name() {
        return name;
    }

    /**
     * The department's sets of opening hours (possibly empty).
     */
    public ArrayList<TPStoreHours> getHours() {
        return hours;
    }

    public ArrayList<TPStoreContact> callableContacts() {
        return callableContacts;
    }

    public ArrayList<TPStoreContact> emailableContacts() {
        return emailableContacts;
    }

    public ArrayList<TPStoreContact> faxableContacts() {
        return faxableContacts;
    }
}
