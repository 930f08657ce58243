/*
 * An activity that shows PodcastPreferencesFragment under a toolbar and offers a static reader for
 * the default play mode kept in the default shared preferences. The up button finishes the
 * activity, and onStop notifies AdManager.
 */
package com.pritarex.annoyingsounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when no value is stored. A stored value must be a StreamMode constant name,
     * because valueOf throws IllegalArgumentException otherwise.
     */
    public static StreamMode getDefaultPlayMode(Context context)
    {
        StreamMode lReturn = StreamMode.STREAM;

        SharedPreferences lPrefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if(lPrefs != null)
        {
            lReturn = StreamMode.valueOf(lPrefs.getString("DEFAULT_PLAY_MODE", StreamMode.STREAM.name()));
        }

        return lReturn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace is used rather than add, so the container holds one fragment instead of a stack
        // of them.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            // Shows the title and the up arrow while hiding the app icon.
            supportActionBar.setDisplayShowHomeEnabled(false);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, and the item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AdManager.onActivityStop(this);
    }
}
