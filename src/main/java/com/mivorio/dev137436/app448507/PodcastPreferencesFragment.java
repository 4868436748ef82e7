/*
 * Shows the preferences from the podcast_preferences XML and keeps each list preference's summary
 * equal to its chosen entry. The play-mode summary is set on every resume. While resumed, the
 * fragment listens to the default shared preferences and refreshes the summary of any
 * ListPreference that changes.
 */
package com.mivorio.dev137436.app448507;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // This key must match the one that PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPrefs != null) {
            // Unregistering here pairs with registering in onResume, so changes are handled only
            // while the screen is in front.
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before the listener is registered, so the summary starts from the current value
        // instead of waiting for a change.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference pref = findPreference(key);

        // Changed keys that have no preference on this screen, and preference types other than
        // lists, are ignored.
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
