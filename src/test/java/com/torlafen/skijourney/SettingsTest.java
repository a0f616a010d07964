/*
 * Opens settings from the launcher and checks that every preference key the app reads is on the
 * screen. It then sets the unit system to "2" and shows that a stats row for a stored journey
 * prints its max speed in mph. The choice reaches the stats screen only through the default shared
 * preferences, so the stored value is read back before that screen is built.
 */
package com.torlafen.skijourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The settings screen holds every key the code reads; imperial units show mph where the code reads the setting. */
    @Test
    public void imperialUnitSystem() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        menu.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        // A key missing from the preference screen makes findPreference return null, and passing
        // the key as the message names the one that failed.
        String[] keys = {"pref_unit_system", "gps_min_interval", "gps_max_interval", "min_displacement",
                "min_segment_delta", "min_segment_length", "slope_percentile", "slope_distance", "altitude_smoothing_factor"};
        for (String key : keys) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((ListPreference) settings.findPreference("pref_unit_system")).setValue("2");
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(menu).getString("pref_unit_system", "1"));

        SkiArea area = TestSupport.area("Mont Test");
        // The fixed start gives a journey whose descent fills row 0 of the stats list.
        TestSupport.store(menu, area, TestSupport.journey(area, 1768050000000L));
        SkiAreaStatsActivity stats = Robolectric.buildActivity(SkiAreaStatsActivity.class,
                new Intent(menu, SkiAreaStatsActivity.class).putExtra("ID", area.ID)).setup().get();
        ListView runs = (ListView) stats.findViewById(R.id.listSkiAreaStats);
        // getView asks the adapter to build row 0 directly, so the check does not depend on the
        // list having laid out its children.
        TextView speed = (TextView) runs.getAdapter().getView(0, null, runs).findViewById(R.id.txtSkiAreaStatsMaxSpeed);
        assertTrue(speed.getText().toString(), speed.getText().toString().endsWith(" mph"));
    }
}
