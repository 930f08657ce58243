/*
 * Robolectric tests for the track info action on the sound screen's playlist rows, run against a
 * local HTTP server. Each test starts the server and screen in openScreenAndServer, may replace a
 * row with setItem, then opens the info dialog through trackInfo and reads its fields with text.
 * The server handler and the tests share statusRequests, statusCode and holdStatus, which a test
 * sets before a lookup to count, fail or block the status request. stopServer shuts the server
 * down after every test.
 */
package com.pritarex.annoyingsounds;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SoundScreenTrackInfoTest {
    private Audio165829 screen;
    private LoopbackServer server;
    /**
     * Incremented on the server's thread for each status request, so a test can prove that a
     * second lookup never reached the server.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Read by the handler on the server's thread, hence volatile; a test sets it before a lookup,
     * for example to 404 to make the status request fail.
     */
    private volatile int statusCode = 200;
    /**
     * When true, the handler calls server.hold before answering, which keeps a lookup in progress
     * until the test counts down server.release.
     */
    private volatile boolean holdStatus;

    /**
     * Serves a stream server's /7.html, and any other path as an empty file.
     */
    @Before
    public void openScreenAndServer() throws Exception {
        server = new LoopbackServer("/", exchange -> {
            if(exchange.getRequestURI().getPath().equals("/7.html")) {
                statusRequests.incrementAndGet();
                if(holdStatus) {
                    // The lambda reads the server field when a request arrives, which is after the
                    // constructor has assigned it.
                    server.hold();
                }
                // The expected texts in streamInfoReadsTheServerStatus map these fields to 12
                // listeners, 40 peak, 100 maximum, 9 unique and 128 kbps, while the song name
                // keeps everything after the sixth comma, its own comma included.
                LoopbackServer.respond(exchange, statusCode, "text/html", "<html><body>12,1,40,100,9,128,Song, with comma</body></html>".getBytes("UTF-8"));
            } else {
                LoopbackServer.respond(exchange, 200, "audio/mpeg", new byte[0]);
            }
        });
        AppHost.bindServices();
        screen = Robolectric.buildActivity(Audio165829.class).setup().get();
        // Runs the work posted during setup so every test starts from a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void setItem(int position, AudioItem item) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        adapter.playlist.items.set(position, item);
        adapter.notifyDataSetChanged();
        // Runs the rebind posted by notifyDataSetChanged so the row shows the new item before a
        // test opens its menu.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks Track info for the row and waits until the info dialog is up.
     */
    private View trackInfo(int position) {
        screen.onContextItemSelected(AppHost.contextItem(screen, position, 6));
        // The lookup may finish after the menu call returns, so the dialog is only checked once
        // the screen reports that it is showing.
        AppHost.waitUntil(() -> screen.showingTrackInfo);
        assertTrue(screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private static String text(View info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void contextMenuListsTheRowsActions() {
        ContextMenuBuilder menu = AppHost.contextMenu(screen, 2);
        assertEquals("Buzzer", menu.getHeaderTitle().toString());
        String[] titles = {"Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
        for(int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle().toString());
            assertEquals(2, menu.getItem(i).getItemId());
        }
        // With no phone type, the lookup for item 1 of the same row is expected to come back null.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHost.contextItem(screen, 2, 1));
    }

    @Test
    public void assetInfoShowsTitleAndDescription() {
        View info = trackInfo(1);
        assertEquals("Siren", text(info, R.id.title_text));
        assertEquals("A rising and falling wail.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void remoteFileInfoChecksTheFile() {
        setItem(0, new AudioItem("Remote", server.address("/files/a.mp3"), "On a server", AudioItem.Type.REMOTE));
        assertEquals("On a server", text(trackInfo(0), R.id.description_text));
    }

    @Test
    public void streamInfoReadsTheServerStatus() {
        setItem(0, new AudioItem("Radio", server.address("/stream"), "Live", AudioItem.Type.STREAM));
        View info = trackInfo(0);
        // The lines are joined with the platform separator, and a blank line separates the row
        // name from the song name.
        String line = System.getProperty("line.separator");
        assertEquals("Radio" + line + line + "Song, with comma", text(info, R.id.title_text));
        assertEquals("Stream is online" + line + "Listeners: 12 (9 unique)" + line + "Peak listeners: 40" + line
                + "Maximum listeners: 100" + line + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void aFailedStreamLookupIsRememberedAndSkipped() {
        statusCode = 404;
        setItem(0, new AudioItem("Radio", server.address("/stream"), "Live", AudioItem.Type.STREAM));
        View info = trackInfo(0);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The 404 leaves the title plain, hides the status text and stores the stream address as
        // the last bad one.
        assertEquals(server.address("/stream"), screen.lastBadStreamUrl);
        assertEquals(1, statusRequests.get());

        ShadowDialog.getLatestDialog().dismiss();
        // The test clears the flag itself so that the wait in trackInfo watches for the second
        // dialog instead of passing on the first.
        screen.showingTrackInfo = false;
        statusCode = 200;
        trackInfo(0);
        // The count stays at 1 although the server now answers 200, so the remembered address made
        // the screen skip the request.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void cancellingTheSpinnerStopsTheLookup() {
        holdStatus = true;
        setItem(0, new AudioItem("Radio", server.address("/stream"), "Live", AudioItem.Type.STREAM));
        screen.onContextItemSelected(AppHost.contextItem(screen, 0, 6));
        shadowOf(Looper.getMainLooper()).idle();
        // Kept in a local because the screen is expected to clear its own field, as the last
        // assertion checks.
        TrackInfoLoader lookup = screen.trackInfoLoader;
        ShadowDialog.getLatestDialog().cancel();
        // Lets the held request answer after the cancel, so the task runs to the end and the test
        // can check that its result was not shown.
        server.release.countDown();
        AppHost.waitUntil(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(AsyncTask.Status.FINISHED, lookup.getStatus());
        assertFalse(screen.showingTrackInfo);
        assertNull(screen.trackInfoLoader);
    }
}
