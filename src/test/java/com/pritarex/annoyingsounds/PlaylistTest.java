/*
 * Checks Playlist navigation on a fixed three-track list: next and previous under each repeat and
 * advance mode, walking an explicit shuffle order, reshuffling, and isSame. Each test builds fresh
 * playlists, so modes set in one test never reach another.
 */
package com.pritarex.annoyingsounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The four arrays line up by position, giving file, title, description and type for tracks A,
     * B and C.
     */
    private static Playlist threeTracks(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.playlistId = id;
        return builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""},
                new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks("list");
        // A fresh list steps onto index 0, and previous from 0 stays at 0 instead of wrapping.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.previous());
        playlist.setCurrentIndex(2);
        // With the default repeat mode, completion past the last track answers -1 and leaves the
        // index at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK replays index 1 only on completion; a manual next still moves on to 2.
        assertEquals(1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.next(Playlist.AdvanceMode.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2 again.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = threeTracks("list");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        // Next follows shuffleOrder's values 2, 0, 1 rather than the indices. At the end of that
        // order, completion answers -1, and previous steps back one place in the order, to 0.
        assertEquals(2, playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.previous());

        // Comparing as sets proves that shuffle() produced a permutation of 0 to 2, whatever its
        // order.
        playlist.shuffle();
        assertEquals(3, playlist.shuffleOrder.size());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(playlist.shuffleOrder));
    }

    @Test
    public void sameListMeansSameIdAndTracks() {
        assertTrue(threeTracks("list").isSame(threeTracks("list")));
        assertFalse(threeTracks("list").isSame(threeTracks("other")));
        assertFalse(threeTracks("list").isSame(null));
        Playlist reordered = threeTracks("list");
        // Moving the first track to the end keeps the id and the tracks but not their order, and
        // that alone must fail the match.
        reordered.items.add(reordered.items.remove(0));
        assertFalse(threeTracks("list").isSame(reordered));
    }
}
