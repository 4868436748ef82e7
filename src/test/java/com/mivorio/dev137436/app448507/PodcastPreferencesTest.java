/*
 * A single Robolectric test of the PodcastPreferences screen. It starts the screen and checks its
 * title and that the default play mode is STREAM. It then changes the DEFAULT_PLAY_MODE list in
 * the fragment and checks that the summary and the value from
 * PodcastPreferences.getDefaultPlayMode follow. Finally it confirms that the home item finishes
 * the activity.
 */
package com.mivorio.dev137436.app448507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void theScreenShowsAndSavesTheDefaultPlayMode() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class);
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, start).setup().get();
        assertEquals("Preferences", screen.getSupportActionBar().getTitle());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // The preference fragment lives in the podcast_pref_content container, and the play-mode
        // list is found by its key.
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary());
        // Setting the value stores it at once: the summary changes to "Download", and the static
        // getter reads DOWNLOAD straight after.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
