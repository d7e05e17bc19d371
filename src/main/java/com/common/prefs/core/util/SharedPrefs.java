/*
 * Wraps the app's default shared preferences: getPrefs opens them, and putValue writes one value
 * through a fresh editor, choosing the typed setter by the value's runtime class and committing
 * before it returns.
 */
package com.common.prefs.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's shared preferences.
 */
public class SharedPrefs {

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores a String, Integer, Long, Float or Boolean and commits it at once.
     */
    public static void putValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as Double or a custom object, is stored as its toString text,
            // so it reads back only as a String; a null value is passed on as a null string.
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit writes synchronously, so the value is already saved when putValue returns.
        editor.commit();
    }
}
