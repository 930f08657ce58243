/*
 * Runs download requests one after another on the IntentService worker thread. Each intent,
 * including CANCEL, first passes through onStartCommand on the main thread. The only state shared
 * between the two threads is cancelledUris, which onStartCommand fills and onHandleIntent
 * consumes, both before and during the copy. Every outcome is reported by sendBroadcast with
 * CATEGORY_DEFAULT, so receivers filter on the action strings.
 */
package com.pritarex.annoyingsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, answering DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL action for the same URI stops the running download, or skips it
 * while it waits; the partial file is removed.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the main thread and read on the worker thread, hence synchronized. remove()
     * clears the mark, so one CANCEL stops one request for that URI.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is taken here, on the main thread, while onHandleIntent may be busy downloading.
        if((intent != null) && "com.pritarex.annoyingsounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FROM_URI");
            if(uri != null) {
                cancelledUris.add(uri);
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent drops it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was already recorded in onStartCommand, so there is nothing left to do with it.
        if((intent == null) || "com.pritarex.annoyingsounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.pritarex.annoyingsounds.extra.TO_PATH");
        String accept = intent.getStringExtra("com.pritarex.annoyingsounds.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.pritarex.annoyingsounds.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.pritarex.annoyingsounds.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.pritarex.annoyingsounds.extra.UNACCEPTABLE_MIME_TYPES");
        // fromUri may be null here, so the ERROR broadcast can carry a null FROM_URI.
        if((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, "Missing source or destination");
            return;
        }
        // A cancel that arrived while this request was waiting in the queue ends it before any
        // network use, with no DOWNLOADING broadcast.
        if(cancelledUris.remove(fromUri)) {
            broadcast("com.pritarex.annoyingsounds.FileDownloader.broadcast.CANCELLED", fromUri, toPath, autoplay);
            return;
        }
        File file = new File(toPath);
        // An existing file counts as done without any request unless OVERWRITE is true.
        if(!overwrite && file.exists()) {
            broadcast("com.pritarex.annoyingsounds.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, autoplay);
            return;
        }
        broadcast("com.pritarex.annoyingsounds.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath, autoplay);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx ends in ERROR, for example 404 or a 3xx redirect that
            // HttpURLConnection did not follow, with text such as "HTTP 404 Not Found".
            if((code < 200) || (code > 299)) {
                broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if((contentType != null) && (unacceptable != null)) {
                // Parameters are dropped before the comparison, so "Audio/MPEG; charset=x" becomes
                // "Audio/MPEG" and matches "audio/mpeg" ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for(String refused : unacceptable) {
                    if(refused.equalsIgnoreCase(mimeType)) {
                        broadcastError(fromUri, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }
            File folder = file.getParentFile();
            if(folder != null) {
                // The mkdirs result is not checked; if the folder still does not exist,
                // FileOutputStream throws and the catch reports ERROR.
                folder.mkdirs();
            }
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for(int n; (n = in.read(buffer)) != -1; ) {
                    // Checked once for each chunk of up to 8192 bytes, so a cancel takes effect at
                    // the next read, and the chunk just read is not written.
                    if(cancelledUris.remove(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if(cancelled) {
                // The partial file is removed before CANCELLED is sent, so a later request's
                // exists() check does not take it as complete.
                file.delete();
                broadcast("com.pritarex.annoyingsounds.FileDownloader.broadcast.CANCELLED", fromUri, toPath, autoplay);
            } else {
                broadcast("com.pritarex.annoyingsounds.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, autoplay);
            }
        } catch(IOException | RuntimeException e) {
            file.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            if(connection != null) {
                // Runs on every path through the try, including the early returns for a bad status
                // or content type.
                connection.disconnect();
            }
        }
    }

    /**
     * AUTOPLAY is sent back unchanged, so the receiver knows what the original request asked for.
     */
    private void broadcast(String action, String fromUri, String toPath, boolean autoplay) {
        Intent message = new Intent(action);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.FROM_URI", fromUri);
        message.putExtra("com.pritarex.annoyingsounds.extra.TO_PATH", toPath);
        message.putExtra("com.pritarex.annoyingsounds.extra.AUTOPLAY", autoplay);
        sendBroadcast(message);
    }

    /**
     * Error broadcasts carry only FROM_URI and the message, with no TO_PATH or AUTOPLAY.
     */
    private void broadcastError(String fromUri, String errorMessage) {
        Intent message = new Intent("com.pritarex.annoyingsounds.FileDownloader.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.pritarex.annoyingsounds.extra.FROM_URI", fromUri);
        message.putExtra("com.pritarex.annoyingsounds.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(message);
    }
}
