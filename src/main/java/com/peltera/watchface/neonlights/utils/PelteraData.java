package com.peltera.watchface.neonlights.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's data store: values that other parts fetch (weather) kept in the preference file
 * "name". The key is a placeholder and is not used.
 */
public class PelteraData {

    private final SharedPreferences preferences;

    public PelteraData(Context context, String name, String key) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
