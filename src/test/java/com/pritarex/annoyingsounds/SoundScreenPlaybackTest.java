/*
 * Exercises playback from the Audio165829 screen through the bound audio service, with
 * Robolectric's ShadowMediaPlayer in place of the real player. A receiver registered in setup
 * records the state string of each STATE_CHANGED broadcast into states. Tests assert on the whole
 * sequence or on its last entry. The helpers tap rows or buttons and then run started services.
 * Timed behaviour, such as completion, open retries and the blinking paused time, is driven by
 * idling the main looper for set durations. The tracks here last one second (total time 0:01), so
 * idling 1000 ms plays one through.
 */
package com.pritarex.annoyingsounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SoundScreenPlaybackTest {
    /**
     * Kept so that tests can drive the activity lifecycle (pause, stop, restart, resume) after
     * setup.
     */
    private ActivityController<Audio165829> controller;
    private Audio165829 screen;
    /**
     * Filled in delivery order and never cleared within a test, so the last entry is the current
     * state.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void openScreen() {
        AppHost.bindServices();
        controller = Robolectric.buildActivity(Audio165829.class).setup();
        screen = controller.get();
        idle();
        // Registered after the first idle, so states broadcast while the screen was being set up
        // are not recorded.
        screen.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.pritarex.annoyingsounds.extra.STATE"));
            }
        }, new IntentFilter("com.pritarex.annoyingsounds.broadcast.STATE_CHANGED"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapRow(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // position must be visible at the configured screen size.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppHost.runStartedServices();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItsSound() {
        tapRow(1);
        // A single tap must yield exactly Preparing and then Playing; any extra broadcast would
        // fail this list comparison.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Siren", text(R.id.track_title));
        // The bar's range is the track length in milliseconds: 1000 ms shows as a total of 0:01.
        // The seek test below confirms that progress maps one to one onto the service position.
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndStopResetsTheControls() {
        tapRow(0);
        click(R.id.pause);
        assertEquals("Paused", states.get(states.size() - 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks on a 500 ms cycle: it is hidden after the first
        // 500 ms and shown again after the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals("Playing", states.get(states.size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Stop resets the controls: progress and current time go back to zero and the title
        // becomes empty.
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.runStartedServices();
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveTheServiceTrackOnlyWhileItHoldsThisPlaylist() {
        tapRow(2);
        click(R.id.next);
        // From row 2, next goes to 3 (Alarm clock), and two previous steps land on 1, all in the
        // service's playlist.
        assertEquals(3, AppHost.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Alarm clock", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(1, AppHost.audioService.getPlaylist().getCurrentIndex());

        Playlist own = adapter().playlist;
        // With a one-track list from elsewhere placed in the service, next on the screen must
        // touch neither list. The screen's own list still reports 2, the tapped row, and the
        // foreign list stays at -1.
        Playlist other = new Playlist.PlaylistBuilder(screen).setTracks(new String[]{"squeak.wav"}, new String[]{"Squeak"}, new String[]{""}, new String[]{"asset"}).build();
        AppHost.audioService.setPlaylist(other);
        click(R.id.next);
        assertEquals(2, own.getCurrentIndex());
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would. The service must
        // then report position 600, and the bar keeps 600 after the looper runs.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        idle();
        assertEquals(600, AppHost.audioService.getPosition());
        assertEquals(600, seekBar.getProgress());
    }

    @Test
    public void completionAdvancesByTheRepeatMode() {
        // Row 3 of five, under the default repeat mode: one track length later completion plays
        // row 4, and after another it stops instead of wrapping.
        tapRow(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(4, AppHost.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Playing", states.get(states.size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Stopped", states.get(states.size() - 1));

        // One click on the repeat indicator selects ONE_TRACK, so completing row 4 replays row 4.
        click(R.id.indicator_repeat);
        tapRow(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(4, AppHost.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Playing", states.get(states.size() - 1));

        // A second click selects ALL_TRACKS while row 4 plays, so its completion wraps to row 0.
        click(R.id.indicator_repeat);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, AppHost.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Playing", states.get(states.size() - 1));
    }

    @Test
    public void aTrackReachedByCompletionGetsItsOwnRetry() {
        // A one-element array lets the anonymous provider update the count, because captured
        // locals must be effectively final. The count runs across all tracks: opens 0 and 2 fail,
        // for rows 3 and 4. The test therefore fails if the retry already spent on row 3 counts
        // against row 4.
        final int[] opened = {0};
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Each track fails on its first open and plays on the second.
                return (opened[0]++ % 2 == 0) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        tapRow(3);
        assertEquals("Playing", states.get(states.size() - 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(4, AppHost.audioService.getPlaylist().getCurrentIndex());
        assertEquals("Playing", states.get(states.size() - 1));
    }

    @Test
    public void errorsAndEmptyTextsShowInTheTitle() {
        // A provider that always returns null makes every open fail. The tap ends in Stopped, with
        // an error title naming the track.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return null;
            }
        });
        tapRow(1);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertEquals("Unable to play Siren", text(R.id.track_title));

        // Sent from the service's context. An empty now-playing text must make the title fall back
        // to the no_track string instead of showing a blank.
        Intent emptyText = new Intent("com.pritarex.annoyingsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
        emptyText.putExtra("com.pritarex.annoyingsounds.extra.NOW_PLAYING_TEXT", "");
        AppHost.audioService.sendBroadcast(emptyText);
        idle();
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void returningAdoptsTheServicePlaylistWithTheSameTracks() {
        tapRow(0);
        // The screen is paused and stopped before the service playlist is swapped, so adoption is
        // checked on the restart and resume path.
        controller.pause().stop();
        Resources resources = screen.getResources();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
        // The same id and the same four resource arrays give an equal but separate Playlist. After
        // the return, the adapter must hold that exact service instance.
        builder.playlistId = "Audio165829/playlist_638482_548695_165829";
        Playlist sameTracks = builder.setTracks(resources.getStringArray(R.array.Audio165829_track_files), resources.getStringArray(R.array.Audio165829_track_titles),
                resources.getStringArray(R.array.Audio165829_track_descriptions), resources.getStringArray(R.array.Audio165829_track_types)).build();
        AppHost.audioService.setPlaylist(sameTracks);
        controller.restart().resume();
        idle();
        assertSame(sameTracks, adapter().playlist);

        controller.pause().stop();
        // The same tracks under a different id must not be adopted, so the screen keeps a list
        // other than the service's.
        builder.playlistId = "another list";
        Playlist otherList = builder.build();
        AppHost.audioService.setPlaylist(otherList);
        controller.restart().resume();
        idle();
        assertNotSame(otherList, adapter().playlist);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }
}
