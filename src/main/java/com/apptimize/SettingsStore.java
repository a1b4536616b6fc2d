/*
 * Writes settings into one SharedPreferences: each putBoolean opens an editor, lets
 * BooleanPrefWriter fill it, then applies it.
 */
package com.apptimize;

import android.content.SharedPreferences;

public class SettingsStore
{
    private final SharedPreferences sharedPreferences;

    public SettingsStore(SharedPreferences sharedPreferences)
    {
        this.sharedPreferences = sharedPreferences;
    }

    public void putBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        new BooleanPrefWriter(this, key, value).write(sharedPreferences, editor);
        // apply updates the in-memory preferences at once and saves them to disk in the
        // background.
        editor.apply();
    }
}
