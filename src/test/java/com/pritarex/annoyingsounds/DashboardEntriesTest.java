/*
 * Tests of the dashboard entries named in R.array.activity_000_classes. Each entry is tapped
 * through AppHost.tapEntry, and the data string of the activity it starts is read back as the link
 * it opened. StoreHelper's store switches are static and some tests turn them on, so @After resets
 * them. handleScheme makes activity resolution strict, so a link with no matching handler starts
 * nothing and the dashboard shows a toast instead.
 */
package com.pritarex.annoyingsounds;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardEntriesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DashboardActivity dashboard;
    /**
     * The entry names, in the same order as the dashboard list, so an entry's index here is its
     * list position.
     */
    private String[] classes;

    @Before
    public void openDashboard() {
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        classes = app.getResources().getStringArray(R.array.activity_000_classes);
    }

    @After
    public void storeSwitchesOff() {
        // The switches are static and would otherwise carry over into later tests in the same
        // process.
        StoreHelper.amazonStore = false;
        StoreHelper.alternateStore = false;
        StoreHelper.alternateStoreLink = "";
    }

    private String open(String entry) {
        // indexOf gives the list position of the entry name, or -1 if the name is not in the
        // array.
        AppHost.tapEntry(dashboard, Arrays.asList(classes).indexOf(entry));
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        // Null when the tap started no activity, as when no handler takes the link.
        return (started != null) ? started.getDataString() : null;
    }

    private String subLink(String entry) {
        // Looks up the string resource named entry + "_sublink" by name at run time.
        return app.getString(app.getResources().getIdentifier(entry + "_sublink", "string", app.getPackageName()));
    }

    /**
     * Lets only the activities for the scheme take VIEW links, as on a device with those apps.
     */
    private void handleScheme(String scheme) {
        // With checkActivities on, starting an intent that no registered activity resolves fails.
        // The one viewer added here takes VIEW links of this scheme only.
        shadowOf(app).checkActivities(true);
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void everyMarketEntryOpensItsStoreLink() {
        int markets = 0;
        for(String entry : classes) {
            if(entry.startsWith("Market")) {
                // Without strict resolution any link starts, so every Market entry yields the
                // market scheme followed by its sublink string.
                assertEquals("market://" + subLink(entry), open(entry));
                markets++;
            }
        }
        // Counting 19 also catches an entry whose name no longer starts with Market.
        assertEquals(19, markets);
    }

    @Test
    public void withoutAStoreAppTheWebPageOpensElseAToast() {
        handleScheme("http");
        // Only http is handled, so the market link cannot start and the dashboard falls back to a
        // web page. These two entries show the developer-page shape and the app-details shape.
        assertEquals("http://play.google.com/store/apps/developer?id=Pritarex", open("Market121890"));
        assertEquals("http://play.google.com/store/apps/details?id=com.pritarex.soundapp01", open("Market121892"));

        // With the viewer removed nothing handles either link. No activity starts and the toast is
        // shown.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("viewer.http", "Viewer"));
        assertNull(open("Market121893"));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonAndAlternateStoreLinks() {
        // With amazonStore set, app entries use the amzn scheme with their package. Market121890
        // starts nothing and shows the toast.
        StoreHelper.amazonStore = true;
        assertEquals("amzn://apps/android?p=com.pritarex.soundapp01", open("Market121892"));
        assertEquals("amzn://apps/android?p=com.pritarex.annoyingsounds", open("Market121891"));
        assertNull(open("Market121890"));
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());

        StoreHelper.amazonStore = false;
        StoreHelper.alternateStore = true;
        // alternateStoreLink is a format string, and %1$s receives the entry's package name.
        StoreHelper.alternateStoreLink = "https://store.test/app/%1$s";
        assertEquals("https://store.test/app/com.pritarex.soundapp02", open("Market121893"));
        assertNull(open("Market121890"));
    }

    @Test
    public void preferencesSetTheDefaultPlayMode() throws Exception {
        // The last entry opens the settings screen.
        AppHost.tapEntry(dashboard, classes.length - 1);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        Toolbar toolbar = (Toolbar) preferences.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The list preference's entry values must equal the StreamMode names, in declaration
        // order.
        String[] modes = new String[StreamMode.values().length];
        for(int i = 0; i < modes.length; i++) {
            modes[i] = StreamMode.values()[i].name();
        }
        assertArrayEquals(modes, Arrays.stream(playMode.getEntryValues()).map(CharSequence::toString).toArray());
        // STREAM is returned before any value has been stored.
        assertEquals(StreamMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        playMode.setValue(StreamMode.DOWNLOAD.name());
        assertEquals(StreamMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));

        AppHost.bindServices();
        Audio165829 screen = Robolectric.buildActivity(Audio165829.class).setup().get();
        // A sound screen opened after the change holds DOWNLOAD in its private streamMode field.
        Field streamMode = Audio165829.class.getDeclaredField("streamMode");
        streamMode.setAccessible(true);
        assertEquals(StreamMode.DOWNLOAD, streamMode.get(screen));

        // The toolbar's home item finishes the settings screen.
        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());
    }
}
