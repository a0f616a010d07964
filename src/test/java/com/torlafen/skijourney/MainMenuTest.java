/*
 * Checks that each of the launcher's four buttons starts the screen listed at the same index. Each
 * button is clicked, the intent recorded by the shadow is read, and the started activity is then
 * built from that intent.
 */
package com.torlafen.skijourney;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /** The launcher opens and each of its buttons opens its screen. */
    @Test
    public void buttonsOpenTheirScreens() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        // The button array and the screen list are paired by index, so a button added here needs
        // its screen at the same position.
        int[] buttons = {R.id.btnTrack, R.id.btnHistory, R.id.btnSkiAreas, R.id.btnSettings};
        List<Class<? extends Activity>> screens = Arrays.asList(TrackingActivity.class, JourneyHistoryActivity.class,
                SkiAreasActivity.class, SettingsActivity.class);
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass reads only the
            // start caused by its own click.
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
            // Building the screen from the intent it was started with also makes its own setup
            // run.
            Robolectric.buildActivity(screens.get(i), next).setup();
        }
    }
}
