/*
 * Wraps the app's private shared preferences, named after the package, behind one shared instance.
 * Callers read and write string settings by key, and getSetting reads the saved background colour
 * string under its fixed key.
 */
package com.telmeLix.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored choices (font, aspect, blender, background colour) as strings in its shared
 * preferences.
 */
public class PreferenceStore {

    /** Key of the last picked background colour, saved as a decimal colour int. */
    private static final String BACKGROUND_KEY = "BackGroundkey";

    private static PreferenceStore instance;

    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context builds the instance; later contexts are ignored, so every caller
     * shares one preferences object.
     */
    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but getString sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    /**
     * The stored setting applied at start: the last picked background colour, or null before the
     * first pick.
     */
    public String getSetting() {
        return preferences.getString(BACKGROUND_KEY, null);
    }
}
