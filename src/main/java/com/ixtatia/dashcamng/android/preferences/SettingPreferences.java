/*
 * Reads and writes the fixed file SETTING_PREFERENCES the same way as PreferenceStore. Its plain
 * getters fall back to false, 0 or an empty string when a key is absent.
 */
package com.ixtatia.dashcamng.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingPreferences {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public SettingPreferences(Context context) {
        prefs = context.getSharedPreferences("SETTING_PREFERENCES", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean getBooleanWithDefault(String key, boolean value) {
        return prefs.getBoolean(key, value);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public int getIntWithDefault(String key, int value) {
        return prefs.getInt(key, value);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Writes through the single editor made in the constructor, and commit() stores the change
     * synchronously before returning. Types other than String, Integer, Boolean and Long are not
     * written.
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
