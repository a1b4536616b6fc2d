/*
 * A deferred preference write that puts one fixed boolean under one fixed key into a
 * SharedPreferences editor passed in by the caller, who then applies or commits it.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements PreferenceEditor
{
    final SettingsStore preferencesStore;
    final String key;
    final boolean value;

    BooleanPrefWriter(SettingsStore preferencesStore, String key, boolean value)
    {
        this.preferencesStore = preferencesStore;
        this.key = key;
        this.value = value;
    }

    public void write(SharedPreferences sharedPreferences, SharedPreferences.Editor editor)
    {
        editor.putBoolean(key, value);
    }
}
