/*
 * Drives the Audio165829 screen under Robolectric at a width of 360dp and a height of 800dp, and
 * checks its mode controls and menus: the shuffle and repeat indicator buttons, the options
 * submenus, sharing, and the refresh action. Each mode change is checked in three places that must
 * agree: the preferences read by modes(), the bound audio service, and the checked items of the
 * menu rebuilt by optionsMenu(). Every test opens a new screen after binding the services. The
 * click helpers call AppHost.runStartedServices() before any assertion reads the service.
 */
package com.pritarex.annoyingsounds;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SoundScreenMenuTest {
    /**
     * Reassigned by the tests that need the screen recreated from stored modes or from a saved
     * bundle.
     */
    private Audio165829 screen;

    @Before
    public void openScreen() {
        // Services are bound before the activity is built. Idling the main looper afterwards runs
        // whatever setup posted before the test body starts.
        AppHost.bindServices();
        screen = Robolectric.buildActivity(Audio165829.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences modes() {
        // The modes live in a preferences file named after AudioActivity, opened in private mode
        // (0), and are stored as enum names.
        return screen.getSharedPreferences("com.pritarex.annoyingsounds.AudioActivity", 0);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.runStartedServices();
    }

    private Menu optionsMenu() {
        // A PopupMenu anchored on the toolbar supplies a blank Menu. Running both create and
        // prepare on it yields the items and checked states the screen would show.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.toolbar)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String sharedText() {
        // getNextStartedActivity consumes one started intent, so each share click must be paired
        // with exactly one call here.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleButtonTogglesTheStoredAndServiceMode() {
        ImageButton indicator = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // Captures the filter while shuffle is off, so later checks can tell on from off without
        // knowing the colours.
        ColorFilter offFilter = indicator.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // The change must reach the playlist held by the service, which gets a five-entry shuffle
        // order, and not just the stored preference.
        Playlist servicePlaylist = AppHost.audioService.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, servicePlaylist.shuffleMode);
        assertEquals(5, servicePlaylist.shuffleOrder.size());
        assertNotEquals(offFilter, indicator.getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        // A second click turns shuffle off again, and the indicator must return to exactly the
        // filter captured at the start.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, servicePlaylist.shuffleMode);
        assertEquals(offFilter, indicator.getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatButtonCyclesOffOneAllWithToasts() {
        // The arrays are read together by i. Starting from OFF, each click moves repeat to
        // ONE_TRACK, then ALL_TRACKS, then OFF. Step i expects that toast, that stored name, the
        // same name from the service, and that menu item checked.
        String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
        String[] stored = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for(int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(stored[i], modes().getString("REPEAT_MODE", null));
            assertEquals(stored[i], AppHost.audioService.getRepeatMode().name());
            assertTrue(optionsMenu().findItem(checked[i]).isChecked());
        }
    }

    @Test
    public void reopenedScreenShowsTheStoredModesInTheAccent() {
        // commit() writes synchronously, so both values are stored before the new screen reads
        // them.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        screen = Robolectric.buildActivity(Audio165829.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The play button's filter serves as the accent. Both indicators must show it when their
        // stored modes are active.
        ColorFilter accent = ((ImageButton) screen.findViewById(R.id.play)).getColorFilter();
        assertEquals(accent, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(accent, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void optionsSubmenusSetTheModes() {
        optionsMenu();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHost.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppHost.audioService.getShuffleMode());
        // A newly prepared menu must reflect both choices, not only the one clicked last.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheCurrentItemOrTheEntryTitle() {
        // The share text depends on what the screen knows. With nothing played it uses the entry
        // title. While Siren plays it uses the track title. After a stop, the service's current
        // item still supplies the title.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Annoying Sounds", sharedText());

        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Siren", sharedText());

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.runStartedServices();
        // The item is edited in place, and the next share must pick up the change. Album, artist
        // and year are appended in parentheses, separated by commas.
        AudioItem siren = AppHost.audioService.getCurrentItem();
        siren.album = "Toys";
        siren.artist = "Band";
        siren.year = "2001";
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Siren (Toys, Band, 2001)", sharedText());
        siren.url = "http://sounds.test/siren.wav";
        // Once the album is empty it drops out of the parentheses, giving Siren (Band, 2001)
        // followed by the url.
        siren.album = "";
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Siren (Band, 2001) http://sounds.test/siren.wav", sharedText());
    }

    @Test
    public void contextShareSendsTheLongPressedRow() {
        // Builds the context item for row 2 in group 4. Its id is expected to carry the row
        // position, and row 2 is Buzzer.
        MenuItem share = AppHost.contextItem(screen, 2, 4);
        assertEquals(2, share.getItemId());
        screen.onContextItemSelected(share);
        assertEquals("Listening to Buzzer", sharedText());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsOnlyForAnExpandablePlaylist() {
        // By default share is present and refresh is absent. A saved state with NeedRefreshAction
        // set to true must bring refresh back when the screen is recreated from it.
        assertNull(optionsMenu().findItem(R.id.refresh));
        assertNotNull(optionsMenu().findItem(R.id.share));

        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        screen = Robolectric.buildActivity(Audio165829.class).setup(saved).get();
        assertNotNull(optionsMenu().findItem(R.id.refresh));
    }
}
