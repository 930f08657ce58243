/*
 * Robolectric tests of the sound cache service, reached through AppHost. The loopback server set
 * up before each test answers every path with 20000 zero bytes: as audio, as HTML for /page.mp3,
 * or, for /slow.mp3, only once the test releases it. Tests drive the sound screen's context menu
 * through pick. They run queued services with AppHost.runStartedServices and read results from the
 * newest cache broadcast and the service's item state. The service is bound in @Before, so even
 * tests that never open the screen can use AppHost.cacheService.
 */
package com.pritarex.annoyingsounds;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioCacheTest {
    /**
     * Every cache broadcast action starts with this prefix, and a status name follows it, as in
     * BROADCAST + "DOWNLOADED". lastCacheBroadcast filters on it.
     */
    private static final String BROADCAST = "com.pritarex.annoyingsounds.AudioCache.broadcast.";
    private static final String EXTRA = "com.pritarex.annoyingsounds.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackServer server;
    private ActivityController<Audio165829> controller;
    private Audio165829 screen;
    private String url;

    /**
     * Serves /sound.mp3 (after the test releases it for /slow.mp3) and an HTML page at /page.mp3.
     */
    @Before
    public void startServer() throws Exception {
        // The handler reads the server field when a request arrives, so by then the constructor
        // has returned and the field is set.
        server = new LoopbackServer("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if(path.equals("/slow.mp3")) {
                // Blocks this server thread until release is counted down, either by the test or
                // by stopServer.
                server.hold();
            }
            // Every path gets the same 20000-byte body. Only the content type differs, and the
            // non-audio type of /page.mp3 is what leaves that item in ERROR further down.
            LoopbackServer.respond(exchange, 200, path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg", new byte[20000]);
        });
        url = server.address("/sound.mp3");
        AppHost.bindServices();
    }

    @After
    public void stopServer() {
        // stop counts release down before shutting the server, so a handler still waiting in hold
        // returns first.
        server.stop();
    }

    private void openScreen() {
        // setup runs create, start and resume. runStartedServices then handles the services the
        // screen started while opening, such as the load of its cache file.
        controller = Robolectric.buildActivity(Audio165829.class).setup();
        screen = controller.get();
        AppHost.runStartedServices();
    }

    /**
     * Puts a remote file at the top of the sound list.
     */
    private void listRemote(String address) {
        // Replaces item 0 in the adapter's playlist in place. Later menu picks then act on this
        // remote address instead of the bundled sound.
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).playlist.items.set(0, new AudioItem("Remote", address, "", AudioItem.Type.REMOTE));
    }

    private void pick(int group) {
        // Only the group id is set on the item, so the group id alone decides which action the
        // screen takes for each pick.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        // Idling the main looper delivers the work and broadcasts that the pick posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastCacheBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks the broadcasts from newest to oldest, so the latest cache broadcast wins.
        // Broadcasts whose actions lack the prefix are skipped. The result is null if no cache
        // broadcast was sent.
        for(int i = sent.size() - 1; i >= 0; i--) {
            if(sent.get(i).getAction().startsWith(BROADCAST)) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void theScreenLoadsItsCacheFileOrSwitchesToIt() {
        openScreen();
        assertEquals("Audio165829_cache.dat", AppHost.cacheService.currentFile);

        // Points the service at another file and records an item there. The resume below must
        // switch back to the screen's file, and that item must not come along.
        AppHost.cacheService.currentFile = "other.dat";
        AppHost.cacheService.setItemPositionStatus(url, 1234, CacheItem.CacheState.PAUSED);
        AppHost.cacheService.setItemPath(url, "/cache/sound.mp3");
        AppHost.cacheService.setItemDownloaded(url, true);
        controller.pause().stop().restart().resume();
        AppHost.runStartedServices();
        assertEquals("Audio165829_cache.dat", AppHost.cacheService.currentFile);
        assertFalse(AppHost.cacheService.hasItem(url));

        // Reloading other.dat brings back position 1234, the PAUSED state, the path and the
        // downloaded flag. So the item was saved with that file before the switch.
        AppHost.cacheService.loadCache("other.dat");
        AppHost.runStartedServices();
        CacheItem item = AppHost.cacheService.getItem(url);
        assertEquals(1234, item.position);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals("/cache/sound.mp3", item.path);
        assertTrue(item.downloaded);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() {
        openScreen();
        listRemote(url);
        // This pick queues the download, which runStartedServices then performs. The broadcast it
        // ends with asks for autoplay.
        pick(11);
        AppHost.runStartedServices();
        Intent downloaded = lastCacheBroadcast();
        assertEquals(BROADCAST + "DOWNLOADED", downloaded.getAction());
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(CacheItem.CacheState.DOWNLOADED, AppHost.cacheService.getItemStatus(url));
        // 20000 is the body length the server sends, so the whole response reached the cached
        // file.
        assertEquals(20000, new File(AppHost.cacheService.getItemPath(url)).length());

        // A second pick on an item that is already downloaded only reports ALREADY_IN_CACHE.
        pick(12);
        AppHost.runStartedServices();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", lastCacheBroadcast().getAction());

        // Sends DOWNLOAD straight to onStartCommand for /page.mp3. The text/html reply leaves that
        // item in ERROR and not cached.
        Intent command = new Intent("com.pritarex.annoyingsounds.AudioCache.action.DOWNLOAD");
        command.putExtra(EXTRA + "FROM_URI", server.address("/page.mp3"));
        AppHost.cacheService.onStartCommand(command, 0, 1);
        AppHost.runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, AppHost.cacheService.getItemStatus(server.address("/page.mp3")));
        assertFalse(AppHost.cacheService.isCached(server.address("/page.mp3")));
    }

    @Test
    public void offlineNothingIsDownloaded() {
        // With no active network the device counts as offline. downloadFile returns false and
        // queues no FileDownloader.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(AppHost.cacheService.downloadFile(url, false, false));
        assertNull(AppHost.nextStartedService(FileDownloader.class));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        openScreen();
        String slow = server.address("/slow.mp3");
        listRemote(slow);
        AppHost.cacheService.downloadFile(slow, false, false);
        Intent download = AppHost.nextStartedService(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // onHandleIntent blocks while the server holds /slow.mp3, so it runs on its own thread.
        // The requested latch then waits until the request has reached the server.
        Thread downloading = new Thread(() -> downloader.onHandleIntent(download));
        downloading.start();
        assertTrue(server.requested.await(5, TimeUnit.SECONDS));
        // Idling delivers what the downloader posted, so the item reads DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, AppHost.cacheService.getItemStatus(slow));

        // This pick queues another FileDownloader intent. It is passed to the running downloader's
        // onStartCommand while onHandleIntent is still blocked.
        pick(13);
        downloader.onStartCommand(AppHost.nextStartedService(FileDownloader.class), 0, 2);
        // Releasing the response lets the blocked download finish. The item ends CANCELLED and its
        // file is gone.
        server.release.countDown();
        downloading.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, AppHost.cacheService.getItemStatus(slow));
        assertFalse(new File(AppHost.cacheService.getItemPath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        openScreen();
        listRemote(url);
        pick(12);
        AppHost.runStartedServices();
        File file = new File(AppHost.cacheService.getItemPath(url));
        // The deletion finishes off the test thread, so waitUntil polls until the file is gone and
        // DELETED has been broadcast.
        pick(19);
        AppHost.waitUntil(() -> !file.exists() && (lastCacheBroadcast().getAction().equals(BROADCAST + "DELETED")));
        assertEquals(BROADCAST + "DELETED", lastCacheBroadcast().getAction());
        assertFalse(AppHost.cacheService.isCached(url));
        // After a delete the item goes back to READY rather than being removed.
        assertEquals(CacheItem.CacheState.READY, AppHost.cacheService.getItemStatus(url));

        // A directory with a child cannot be removed by a plain file delete. So the service
        // broadcasts ERROR with a message naming the path, and the item stays cached.
        File folder = new File(app.getCacheDir(), "full");
        assertTrue(new File(folder, "inside").mkdirs());
        AppHost.cacheService.setItemDownloaded(url, true);
        AppHost.cacheService.setItemPath(url, folder.getPath());
        Intent command = new Intent("com.pritarex.annoyingsounds.AudioCache.action.DELETE");
        command.putExtra(EXTRA + "FROM_URI", url);
        AppHost.cacheService.onStartCommand(command, 0, 1);
        AppHost.waitUntil(() -> lastCacheBroadcast().getAction().equals(BROADCAST + "ERROR"));
        assertEquals("Unable to delete the file " + folder.getPath(), lastCacheBroadcast().getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(AppHost.cacheService.isCached(url));
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        File file = new File(app.getCacheDir(), "sound.mp3");
        assertTrue(file.createNewFile());
        AppHost.cacheService.setItemPath(url, file.getPath());
        AppHost.cacheService.setItemDownloaded(url, true);
        // deleteFile returns true once the delete is accepted. onDestroy runs right after, and the
        // DELETED broadcast still arrives from the work that was already under way.
        assertTrue(AppHost.cacheService.deleteFile(url));
        AppHost.cacheService.onDestroy();
        AppHost.waitUntil(() -> lastCacheBroadcast() != null);
        assertEquals(BROADCAST + "DELETED", lastCacheBroadcast().getAction());
    }

    /**
     * The loader started while the save is still writing would read the file as it was before.
     */
    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        // The first save, with position 100, is run to completion. The second save, with 200, is
        // queued behind it, followed by a load of the same file.
        AppHost.cacheService.setItemPosition(url, 100);
        AppHost.cacheService.saveCache("saved.dat");
        AppHost.runStartedServices();
        AppHost.cacheService.setItemPosition(url, 200);
        AppHost.cacheService.saveCache("saved.dat");
        AppHost.cacheService.loadCache("saved.dat");
        // Takes the second save out of the queue so the loader runs first, and handles the save
        // only afterwards. Ending at position 200 rather than 100 shows the load waited for that
        // save.
        Intent save = AppHost.nextStartedService(AudioCacheSaver.class);
        AppHost.runStartedServices();
        AppHost.handle(save);
        AppHost.runStartedServices();
        assertEquals("saved.dat", AppHost.cacheService.currentFile);
        assertEquals(200, AppHost.cacheService.getItem(url).position);
    }

    @Test
    public void currentItemCanBePausedStoppedAndRewound() {
        openScreen();
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the first row starts it playing. The checks below address that item as
        // mosquito.wav.
        AppHost.runStartedServices();
        pick(16);
        AppHost.runStartedServices();
        assertTrue(AppHost.audioService.isPaused());
        // Position 700 is set directly, so the rewind has a value to reset both in the player and
        // in the cache item.
        AppHost.cacheService.setItemPosition("mosquito.wav", 700);
        pick(18);
        assertEquals(0, AppHost.audioService.getPosition());
        assertEquals(0, AppHost.cacheService.getItem("mosquito.wav").position);
        pick(17);
        AppHost.runStartedServices();
        assertTrue(AppHost.audioService.isStopped());
    }

    @Test
    public void syncClearsGoneFilesAndStalePlayMarks() {
        // Seeds a downloaded item whose path does not exist and a PLAYING mark with nothing
        // playing.
        AppHost.cacheService.setItemDownloaded("siren.wav", true);
        AppHost.cacheService.setItemPath("siren.wav", "/gone/siren.wav");
        AppHost.cacheService.setItemStatus("buzzer.wav", CacheItem.CacheState.PLAYING);
        controller = Robolectric.buildActivity(Audio165829.class).create();
        boolean[] redrawn = {false};
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        controller.start().resume().visible();
        // The sync finishes asynchronously, so this polls until the adapter reports a change.
        AppHost.waitUntil(() -> redrawn[0]);
        assertTrue(redrawn[0]);
        assertFalse(AppHost.cacheService.isCached("siren.wav"));
        assertEquals(CacheItem.CacheState.STOPPED, AppHost.cacheService.getItemStatus("buzzer.wav"));
    }
}
