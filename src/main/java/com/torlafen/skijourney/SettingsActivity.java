package com.torlafen.skijourney;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The unit system and the tracking thresholds, kept as strings in the default shared preferences
 * where the tracker, the journey and the screens read them.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
