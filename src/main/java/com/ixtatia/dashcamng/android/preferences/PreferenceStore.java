/*
 * Wraps one private SharedPreferences file, named by the caller, for reading booleans and writing
 * values of four types. The editor is made once and reused by every write, and each write is
 * committed at once.
 */
package com.ixtatia.dashcamng.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PreferenceStore(Context context, String preferenceId) {
        prefs = context.getSharedPreferences(preferenceId, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public boolean getBooleanWithDefault(String key, boolean value) {
        return prefs.getBoolean(key, value);
    }

    /**
     * A value of any other type, or null, matches no branch, yet the commit still runs.
     */
    public void putValue(String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } if(value instanceof Long) {
            editor.putLong(key, (Long) value);
        }

        editor.commit();
    }
}
