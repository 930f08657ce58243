package com.pritarex.annoyingsounds;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A track info lookup in the background. cancel(true) stops it: a cancelled lookup calls none of
 * its callbacks.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
    static final int TIMEOUT_MILLISECS = 10000;

    /**
     * Opens an address and checks that it answers 2xx; the caller disconnects.
     */
    HttpURLConnection open(String address, String method, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        connection.setRequestMethod(method);
        if(userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if((code < 200) || (code > 299)) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + address);
        }
        return connection;
    }

    /**
     * The body of a GET, read until the end or until the task is cancelled.
     */
    String readText(String address, String userAgent) throws IOException {
        HttpURLConnection connection = open(address, "GET", userAgent);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for(int n; !isCancelled() && ((n = in.read(buffer)) != -1); ) {
                text.write(buffer, 0, n);
            }
            in.close();
            return text.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
