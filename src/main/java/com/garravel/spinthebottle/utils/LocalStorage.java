/*
 * Wraps one private preferences file behind a process-wide instance set by init. Writes take
 * effect in memory at once and reach disk in the background. Reads return null or false for a
 * missing key.
 */
package com.garravel.spinthebottle.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStorage {
    private static LocalStorage instance;
    private final SharedPreferences preferences;

    private LocalStorage(Context context) {
        preferences = context.getSharedPreferences("spk_storage", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new LocalStorage(context);
    }

    public static LocalStorage getInstance() {
        return instance;
    }

    /** A null value removes the key. */
    public void put(String key, String value) {
        // A literal null picks this overload, since a boolean cannot be null.
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getStringPreference(String key) {
        return preferences.getString(key, null);
    }

    public boolean getFlagValue(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean isExist(String key) {
        // True for a stored false flag as well, which getFlagValue cannot tell apart from a
        // missing one.
        return preferences.contains(key);
    }
}
