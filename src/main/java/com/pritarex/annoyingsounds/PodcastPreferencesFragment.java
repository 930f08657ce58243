/*
 * Builds the podcast settings screen from the podcast_preferences XML, starting at whatever root
 * key the framework passes in.
 */
package com.pritarex.annoyingsounds;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The DEFAULT_PLAY_MODE list, one entry for each StreamMode.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
    }
}
