package com.mivorio.dev137436.app448507;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException(
                "This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = this.a_4.a(d_3, a_4.c);
        final PreferenceManager manager = this.a_4;
        boolean result = true;
        if (preferenceScreen != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = preferenceScreen;
            result = true;
        } else
            result = false;
        if (result && preferenceScreen != null) {
            this.b = true;
            // Message 1 is posted at most once, so repeated calls do not queue duplicates.
            if (this.c_3 && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // Looked up by the same key that getDefaultPlayMode reads. A missing key leaves this null
        // and onResume would fail.
        playModePreference = (ListPreference)a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPrefs != null) {
            // The listener is only registered while the fragment is resumed, which matches the
            // onResume registration.
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the play mode entry from its current value when the screen comes back.
        playModePreference.a((CharSequence)playModePreference.f().toString());

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference pref = a(key);

        // Only list preferences are refreshed here. Other keys and keys not on this screen are
        // ignored.
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference)pref;
            pref.a(listPref.f());
        }
    }
}
