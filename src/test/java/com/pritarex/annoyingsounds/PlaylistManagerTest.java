/*
 * Tests of Audio165829_PlaylistManager's SAVE, LOAD, EXPAND and CANCEL actions. onHandleIntent is
 * called directly, so the work runs synchronously, and each answer is read from the newest
 * broadcast's action and STATUS extra. The current playlist is static state shared with the
 * screen, so @Before clears it. A loopback server serves a PLS playlist only after release; tests
 * either release it at once or use the wait to cancel a build while its request is in flight. The
 * last test feeds the same broadcasts to the sound screen and checks its refresh progress and
 * adapter.
 */
package com.pritarex.annoyingsounds;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.pritarex.annoyingsounds.Audio165829.PlaylistManager.";
    private static final String EXTRA = "com.pritarex.annoyingsounds.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built and created through Robolectric so it has a context. Tests then call onHandleIntent on
     * their own thread instead of through the service queue.
     */
    private final Audio165829_PlaylistManager manager = Robolectric.buildService(Audio165829_PlaylistManager.class).create().get();
    private LoopbackServer server;

    /**
     * Serves a PLS playlist of two streams, after the test releases it.
     */
    @Before
    public void startServer() throws Exception {
        // The handler holds before answering. Tests that need the reply at once count release down
        // first.
        server = new LoopbackServer("/radio.pls", exchange -> {
            server.hold();
            // The PLS body has two entries: the first has a title, the second has none.
            LoopbackServer.respond(exchange, 200, "audio/x-scpls",
                    "[playlist]\nFile1=http://127.0.0.1/one\nTitle1=One\nFile2=http://127.0.0.1/two\nNumberOfEntries=2\n".getBytes("UTF-8"));
        });
        // The static current playlist is cleared so a value set by an earlier test does not leak
        // in.
        Audio165829_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast; this throws if nothing has been sent.
        return sent.get(sent.size() - 1);
    }

    private void handle(String action, String fileName) {
        Intent intent = new Intent(PREFIX + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        manager.onHandleIntent(intent);
    }

    private void assertAnswer(String action, String status) {
        assertEquals(PREFIX + "broadcast." + action, lastBroadcast().getAction());
        assertEquals(status, lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    private static Playlist soundList() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Builds the playlist from the same four resource arrays that define the sound list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio165829/list", "source");
        return builder.setTracks(resources.getStringArray(R.array.Audio165829_track_files), resources.getStringArray(R.array.Audio165829_track_titles),
                resources.getStringArray(R.array.Audio165829_track_descriptions), resources.getStringArray(R.array.Audio165829_track_types)).build();
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() {
        Playlist saved = soundList();
        // Non-default repeat and shuffle modes, a shuffled order and index 3, so the round trip
        // checks each of them.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        saved.setCurrentIndex(3);
        Audio165829_PlaylistManager.setCurrentPlaylist(saved);
        handle("SAVE", "list.json");
        assertAnswer("PLAYLIST_SAVED", null);
        // The result is also stored as a status that readStatus returns later.
        assertEquals(PlaylistStatus.SAVED, Audio165829_PlaylistManager.readStatus(app));

        Audio165829_PlaylistManager.setCurrentPlaylist(null);
        handle("LOAD", "list.json");
        assertAnswer("PLAYLIST_LOADED", null);
        Playlist loaded = Audio165829_PlaylistManager.getCurrentPlaylist();
        // isSame alone is not relied on; every item, the index, both modes and the shuffle order
        // are compared as well.
        assertTrue(loaded.isSame(saved));
        for(int i = 0; i < saved.getCount(); i++) {
            assertEquals(saved.getItem(i), loaded.getItem(i));
        }
        assertEquals(3, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
    }

    @Test
    public void saveWithoutPlaylistOrNameIsAnError() {
        handle("SAVE", "list.json");
        assertAnswer("ERROR", "ERROR_SAVING");
        Audio165829_PlaylistManager.setCurrentPlaylist(soundList());
        handle("SAVE", null);
        assertAnswer("ERROR", "ERROR_SAVING");
    }

    @Test
    public void loadTellsStaleMissingCorruptAndNamelessFilesApart() throws Exception {
        Audio165829_PlaylistManager.setCurrentPlaylist(soundList());
        handle("SAVE", "list.json");
        File file = app.getFileStreamPath("list.json");
        // Backdating the file by 25 hours makes LOAD report STALE, so the freshness limit is at
        // most 25 hours.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        handle("LOAD", "list.json");
        assertAnswer("PLAYLIST_NOT_LOADED", "STALE");

        handle("LOAD", "none.json");
        assertAnswer("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        // Truncated JSON is answered with PLAYLIST_NOT_LOADED and ERROR_LOADING, while an empty
        // file name gets the ERROR broadcast instead.
        try(FileOutputStream out = new FileOutputStream(file)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        handle("LOAD", "list.json");
        assertAnswer("PLAYLIST_NOT_LOADED", "ERROR_LOADING");

        handle("LOAD", "");
        assertAnswer("ERROR", "ERROR_LOADING");
    }

    /**
     * EXPAND over the sound list's arrays, as Audio165829 sends it.
     */
    private static Intent expandIntent() {
        Intent expand = new Intent(PREFIX + "action.EXPAND");
        // Resource ids are passed rather than the arrays. The manager reads them through its own
        // getResources, which RemoteListManager overrides.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio165829_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio165829_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio165829_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio165829_track_types);
        return expand;
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() {
        Audio165829_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio165829/list", "source").build());
        Intent expand = expandIntent();
        expand.putExtra(EXTRA + "FILENAME", "list.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(expand);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Expanding with SAVE_AFTER_EXPANDING sends two broadcasts: EXPANDED first, then SAVED.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", sent.get(sent.size() - 1).getAction());
        Playlist expanded = Audio165829_PlaylistManager.getCurrentPlaylist();
        // The arrays hold five entries, and entry 1 is titled Siren.
        assertEquals(5, expanded.getCount());
        assertEquals("Siren", expanded.getItem(1).title);
        assertEquals(Playlist.PlaylistBuilder.BuilderSourceType.RESOURCE_ARRAYS, expanded.sourceType);
    }

    @Test
    public void expandWithoutPlaylistOrCancelledIsReported() {
        handle("EXPAND", null);
        assertAnswer("ERROR", "ERROR_EXPANDING");

        Audio165829_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio165829/list", "source").build());
        // CANCEL reaches the service through onStartCommand before EXPAND is handled.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        handle("EXPAND", null);
        // A CANCEL before the build is reported as cancelled, then as the expansion error that
        // follows, which is the one the screen hides its refresh progress on.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("CANCELLED_EXPANDING", sent.get(sent.size() - 2).getStringExtra(EXTRA + "STATUS"));
        assertAnswer("ERROR", "ERROR_EXPANDING");
    }

    @Test
    public void aRemotePlaylistEntryIsReadIntoItsTracks() {
        // Released first because the builder fetches the PLS synchronously, on this thread.
        server.release.countDown();
        String url = server.address("/radio.pls");
        Playlist playlist = new Playlist.PlaylistBuilder("id", "source")
                .setResources(new String[]{"a.wav", url}, new String[]{"A", "Radio"}, new String[]{"", ""}, new String[]{"asset", "playlist"}).build();
        // Two resources give three items: a.wav, plus the two PLS entries that take the place of
        // the playlist entry. The untitled second entry is titled with its URL, and it is REMOTE.
        assertEquals(3, playlist.getCount());
        assertEquals("One", playlist.getItem(1).title);
        assertEquals("http://127.0.0.1/two", playlist.getItem(2).title);
        assertEquals(AudioItem.Type.REMOTE, playlist.getItem(2).type);
    }

    /**
     * Resources whose sound list has one entry: the track type array holds the type, every other
     * array the item.
     */
    private static Resources soundListOf(String item, String type) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // Built on the real assets and configuration. getStringArray looks at the id only to tell
        // the track type array from the others.
        return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return new String[]{(id == R.array.Audio165829_track_types) ? type : item};
            }
        };
    }

    /**
     * The manager over a sound list whose one entry is the server's playlist.
     */
    public static class RemoteListManager extends Audio165829_PlaylistManager {
        /**
         * Static because Robolectric creates the service itself, so the URL cannot be passed to an
         * instance beforehand.
         */
        static String url;

        @Override
        public Resources getResources() {
            return soundListOf(url, "playlist");
        }
    }

    @Test
    public void cancelDuringTheBuildStopsIt() throws Exception {
        RemoteListManager.url = server.address("/radio.pls");
        Audio165829_PlaylistManager remoteManager = Robolectric.buildService(RemoteListManager.class).create().get();
        Audio165829_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio165829/list", "source").build());
        // The expansion blocks on the held server response, so it runs on its own thread. CANCEL
        // is sent only after the request is known to have arrived, and then the response is
        // released.
        Thread expanding = new Thread(() -> remoteManager.onHandleIntent(expandIntent()));
        expanding.start();
        assertTrue(server.requested.await(5, TimeUnit.SECONDS));
        remoteManager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        server.release.countDown();
        expanding.join(5000);
        assertAnswer("ERROR", "CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio165829_PlaylistManager.readStatus(app));
    }

    @Test
    public void theScreenFollowsTheManagersBroadcasts() {
        // The app's own arrays hold no playlist-type entry, so they are not expandable. A single
        // playlist-type entry makes them expandable.
        assertFalse(Playlist.isExpandable(app));
        assertTrue(Playlist.isExpandable(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return soundListOf("radio.pls", "playlist");
            }
        }));

        AppHost.bindServices();
        Bundle saved = new Bundle();
        // The saved state asks for the refresh action. The menu is built by hand from a PopupMenu
        // so the test holds the Menu and can read the refresh item's action view.
        saved.putBoolean("NeedRefreshAction", true);
        Audio165829 screen = Robolectric.buildActivity(Audio165829.class).setup(saved).get();
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.toolbar)).getMenu();
        screen.onCreateOptionsMenu(menu);

        // NOT_LOADED makes the screen start an EXPAND and show progress as the refresh item's
        // action view.
        screen.sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent expand = AppHost.nextStartedService(Audio165829_PlaylistManager.class);
        assertEquals(PREFIX + "action.EXPAND", expand.getAction());
        assertNotNull(menu.findItem(R.id.refresh).getActionView());

        Playlist expanded = soundList();
        Audio165829_PlaylistManager.setCurrentPlaylist(expanded);
        // EXPANDED clears the progress, and the adapter takes the very playlist object that is
        // current in the manager.
        screen.sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_EXPANDED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertSame(expanded, ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist);

        // A manual refresh shows the progress again, and an ERROR carrying ERROR_EXPANDING clears
        // it.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(EXTRA + "STATUS", "ERROR_EXPANDING");
        screen.sendBroadcast(error);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(menu.findItem(R.id.refresh).getActionView());

        Playlist loaded = soundList();
        Audio165829_PlaylistManager.setCurrentPlaylist(loaded);
        // LOADED also swaps the adapter over to the manager's current playlist object.
        screen.sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist);
    }
}
