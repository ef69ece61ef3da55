package com.zalnolin.touchpoint.model.actionbar.locations;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One way to reach a store department: a phone number, an e-mail address or a fax number, with
 * its label. Parsed from {"type": "phone"|"email"|"fax", "name": label, "contact": value}.
 */
public class TPStoreContact {

    public static final String kType = "type";
    public static final String kName = "name";
    public static final String kContact = "contact";

    public static final String PHONE_TYPE = "phone";
    public static final String EMAIL_TYPE = "email";
    public static final String FAX_TYPE = "fax";

    private final String type;
    private final String name;
    private final String contact;

    /**
     * "type" and "contact" are required; a missing "name" gives "".
     */
    public TPStoreContact(JSONObject json) throws JSONException {
        this.type = json.getString(kType);
        this.name = json.optString(kName);
        this.contact = json.getString(kContact);
    }

    public String type() {
        return type;
    }

    /**
     * The label, e.g. "Pharmacy".
     */
    public String name() {
        return name;
    }

    /**
     * The number or address.
     */
    public String contact() {
        return contact;
    }
}
