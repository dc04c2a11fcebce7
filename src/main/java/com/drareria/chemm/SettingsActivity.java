/*
 * Settings screen built from the settings XML resource. Its static readers let other screens fetch
 * the two stored options from the default shared preferences. The screen writes these options and
 * the readers read them under the same keys.
 */
package com.drareria.chemm;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    /**
     * Easy mode gives the player 2000 ms a bar instead of 1000. Off unless chosen.
     */
    public static boolean getOptionEasy(Context context) {
        // This key must match the key the settings XML gives the easy option, or ticking it on the
        // screen has no effect here.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("easy", false);
    }

    /**
     * Whether the game plays its sounds. On unless switched off.
     */
    public static boolean getOptionSound(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound", true);
    }
}
