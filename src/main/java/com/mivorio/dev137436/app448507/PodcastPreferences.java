/*
 * Hosts the podcast settings screen. It inflates a layout, places a PodcastPreferencesFragment in
 * its content container and sets up the toolbar with an up arrow that closes the activity. The
 * static getDefaultPlayMode reads the stored DEFAULT_PLAY_MODE name from the default shared
 * preferences and turns it into a PlayMode, with STREAM as the default.
 */
package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    public static PlayMode getDefaultPlayMode(final Context context) {

        PlayMode defaultPlayMode = PlayMode.STREAM;

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs != null) {
            // A missing key yields STREAM. A stored string that is not a PlayMode constant name
            // makes valueOf throw IllegalArgumentException.
            defaultPlayMode = PlayMode.valueOf(sharedPrefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return defaultPlayMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Uses replace rather than add, so a recreated activity ends up with one fragment in the
        // container, not two.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only if the layout has one; the null check below
        // covers the case where there is none.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.invalidateOptionsMenu();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The up arrow enabled in onCreate arrives as android.R.id.home and closes this screen;
        // the item is still passed on to super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tells PlayerState about every stop of this activity, after the superclass has handled
        // it.
        PlayerState.onActivityStopped(this);
    }
}
