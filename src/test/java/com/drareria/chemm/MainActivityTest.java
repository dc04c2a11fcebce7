/*
 * Clicks the third level button and the settings button on the launcher. It checks each started
 * intent's target class, and that the level travels as the string "3".
 */
package com.drareria.chemm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void levelButtonStartsTheGameAndSettingsButtonOpensSettings() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.buLevel3).performClick();
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // settings intent.
        Intent game = shadowOf(main).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("3", game.getStringExtra("LEVEL"));
        main.findViewById(R.id.buSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
