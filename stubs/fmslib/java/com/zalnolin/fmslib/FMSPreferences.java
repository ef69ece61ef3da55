/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): named
 * SharedPreferences of the application, reached without a Context.
 */
package com.zalnolin.fmslib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Static access to the application's named SharedPreferences. The first argument of each call is
 * the preferences file name. Missing values read as "" (string), 0 (long) and false (boolean).
 * Safe to call from any thread.
 */
public final class FMSPreferences {

    private FMSPreferences() {
    }

    private static SharedPreferences preferences(String prefs) {
        return FMSApplication.getInstance().getSharedPreferences(prefs, Context.MODE_PRIVATE);
    }

    /**
     * The string stored under key, or "" when there is none.
     */
    public static String preferenceString(String prefs, String key) {
        return preferences(prefs).getString(key, "");
    }

    /**
     * Stores the string; null removes the key.
     */
    public static void setPreferenceString(String prefs, String key, String value) {
        preferences(prefs).edit().putString(key, value).apply();
    }

    /**
     * The long stored under key, or 0 when there is none.
     */
    public static long preferenceLong(String prefs, String key) {
        return preferences(prefs).getLong(key, 0L);
    }

    public static void setPreferenceLong(String prefs, String key, long value) {
        preferences(prefs).edit().putLong(key, value).apply();
    }

    /**
     * The boolean stored under key, or false when there is none.
     */
    public static boolean preferenceBoolean(String prefs, String key) {
        return preferences(prefs).getBoolean(key, false);
    }

    public static void setPreferenceBoolean(String prefs, String key, boolean value) {
        preferences(prefs).edit().putBoolean(key, value).apply();
    }

    /**
     * True when a value of any type is stored under key.
     */
    public static boolean preferenceExists(String prefs, String key) {
        return preferences(prefs).contains(key);
    }

    public static void removePreference(String prefs, String key) {
        preferences(prefs).edit().remove(key).apply();
    }

    /**
     * The full keys that match the regular expression as a whole (e.g. "saved_.*").
     */
    public static Set<String> keysMatching(String prefs, String regex) {
        Set<String> keys = new HashSet<>();
        for (String key : preferences(prefs).getAll().keySet()) {
            if (key.matches(regex)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
