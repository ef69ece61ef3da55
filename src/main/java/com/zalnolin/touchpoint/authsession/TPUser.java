/*
 * Carries a user's account data between TPAuthSession and the account API and keeps it between app
 * runs. cacheData, retrieveFromCache and clearCache all use the "fms_preferences" store with the
 * same five keys: email, identifier, last name, first name and method. The password is never
 * written there. The public success flag records the server's answer, and isValid reports whether
 * an identifier is present.
 */
package com.zalnolin.touchpoint.authsession;

import android.text.TextUtils;

import com.zalnolin.fmslib.FMSPreferences;

public class TPUser {
    private static final String CACHE_USER_EMAIL = "Email";
    private static final String CACHE_USER_ID = "Id";
    private static final String CACHE_USER_LAST = "Last";
    private static final String CACHE_USER_FIRST = "First";
    private static final String CACHE_USER_METHOD = "Method";

    /**
     * TPAuthSession caches a response user only when this is true.
     */
    public boolean success;

    private String email;
    private String password;
    private String firstname;
    private String lastname;
    private String identifier;
    private String method; //Fountainhead, Facebook, Linked In or Google

    public TPUser( ) {

    }

    public TPUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a fresh TPUser, or one loaded after
     * clearCache, is not valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(identifier);
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }


    /**
     * Null fields are passed to FMSPreferences unchanged; the password and success fields are not
     * stored.
     */
    public void cacheData() {
        FMSPreferences.setPreferenceString("fms_preferences", CACHE_USER_EMAIL, this.email);
        FMSPreferences.setPreferenceString("fms_preferences", CACHE_USER_ID, this.identifier);
        FMSPreferences.setPreferenceString("fms_preferences", CACHE_USER_LAST, this.lastname);
        FMSPreferences.setPreferenceString("fms_preferences", CACHE_USER_FIRST, this.firstname);
        FMSPreferences.setPreferenceString("fms_preferences", CACHE_USER_METHOD, this.method);
    }

    /**
     * Overwrites all five cached fields, including ones already set; password and success keep
     * their current values.
     */
    public void retrieveFromCache() {
       this.email = FMSPreferences.preferenceString("fms_preferences", CACHE_USER_EMAIL);
       this.identifier = FMSPreferences.preferenceString("fms_preferences", CACHE_USER_ID);
       this.lastname = FMSPreferences.preferenceString("fms_preferences", CACHE_USER_LAST);
       this.firstname = FMSPreferences.preferenceString("fms_preferences", CACHE_USER_FIRST);
       this.method = FMSPreferences.preferenceString("fms_preferences", CACHE_USER_METHOD);
    }

    @Override
    public String toString() {
        return ""+this.email+","+this.identifier+","+this.lastname+","+this.firstname;
    }

    /**
     * Writes empty strings instead of removing the keys, so a later retrieveFromCache loads ""
     * into each field.
     */
    public void clearCache() {
        FMSPreferences.setPreferenceString("fms_preferences", CACHE_USER_EMAIL, "");
        FMSPreferences.setPreferenceString("fms_preferences", CACHE_USER_ID,"");
        FMSPreferences.setPreferenceString("fms_preferences", CACHE_USER_LAST, "");
        FMSPreferences.setPreferenceString("fms_preferences", CACHE_USER_FIRST,"");
        FMSPreferences.setPreferenceString("fms_preferences", CACHE_USER_METHOD, "");
    }
}
