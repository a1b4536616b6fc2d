/*
 * Callback that writes into an open SharedPreferences editor; committing the edit is left to the
 * caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

interface PreferenceEditor
{
    void write(SharedPreferences sharedPreferences, SharedPreferences.Editor editor);
}
