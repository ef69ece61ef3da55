package com.zalnolin.touchpoint.model.actionbar.locations;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One store, parsed from one element of the "location-data" asset: id, name, address,
 * coordinates, main phone, departments and services. Every store parsed is also kept in a
 * process-wide register by id, which {@link #getStoreInformationByID} reads; a store parsed again
 * replaces its older copy there.
 */
public class TPStoreInformation {

    public static final String kIdentifier = "id";
    public static final String kName = "name";
    public static final String kAddress = "address";
    public static final String kLatitude = "latitude";
    public static final String kLongitude = "longitude";
    public static final String kPhone = "phone";
    public static final String kDepartments = "departments";
    public static final String kServices = "services";

    private static final Map<String, TPStoreInformation> allStoreInformation = new ConcurrentHashMap<>();

    private final String identifier;
    private final String name;
    private final String address;
    private final TPLocation location;
    private final String phone;
    private final ArrayList<TPStoreDepartment> departments = new ArrayList<>();
    private final ArrayList<TPStoreService> services = new ArrayList<>();

    /**
     * "id", "name", "latitude" and "longitude" are required; "address" and "phone" default to "",
     * "departments" and "services" to empty lists.
     */
    public TPStoreInformation(JSONObject json) throws JSONException {
        this.identifier = json.getString(kIdentifier);
        this.name = json.getString(kName);
        this.address = json.optString(kAddress);
        this.location = new TPLocation(json.getDouble(kLatitude), json.getDouble(kLongitude));
        this.phone = json.optString(kPhone);
        JSONArray departmentsArray = json.optJSONArray(kDepartments);
        if (departmentsArray != null) {
            for (int i = 0; i < departmentsArray.length(); i++) {
                departments.add(new TPStoreDepartment(departmentsArray.getJSONObject(i)));
            }
        }
        JSONArray servicesArray = json.optJSONArray(kServices);
        if (servicesArray != null) {
            for (int i = 0; i < servicesArray.length(); i++) {
                services.add(new TPStoreService(servicesArray.getJSONObject(i)));
            }
        }
        allStoreInformation.put(identifier, this);
    }

    /**
     * The store parsed last with this id, or null when none (or the id is null).
     */
    public static TPStoreInformation getStoreInformationByID(String identifier) {
        return identifier == null ? null : allStoreInformation.get(identifier);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String name() {
        return name;
    }

    /**
     * The postal address, its parts separated by commas ("12 Main St, Springfield, IL 62701").
     */
    public String address() {
        return address;
    }

    public TPLocation location() {
        return location;
    }

    /**
     * The store's main phone number.
     */
    public String phone() {
        return phone;
    }

    public ArrayList<TPStoreDepartment> getDepartments() {
        return departments;
    }

    public ArrayList<TPStoreService> services() {
        return services;
    }

    /**
     * The phone contacts of all departments, in department order.
     */
    public ArrayList<TPStoreContact> callableContacts() {
        ArrayList<TPStoreContact> contacts = new ArrayList<>();
        for (TPStoreDepartment department : departments) {
            contacts.addAll(department.callableContacts());
        }
        return contacts;
    }

    /**
     * The e-mail contacts of all departments, in department order.
     */
    public ArrayList<TPStoreContact> emailableContacts() {
        ArrayList<TPStoreContact> contacts = new ArrayList<>();
        for (TPStoreDepartment department : departments) {
            contacts.addAll(department.emailableContacts());
        }
        return contacts;
    }
}
