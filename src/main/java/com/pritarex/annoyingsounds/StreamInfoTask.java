/*
 * An AsyncTask whose doInBackground takes the stream URL, asks the same host and port for /7.html
 * with a browser User-Agent, and parses the page. onPostExecute hands the status to the callback,
 * or hands over the saved error text when the lookup returned null.
 */
package com.pritarex.annoyingsounds;

import java.io.IOException;
import java.net.URL;

/**
 * Reads a live stream's status from its server's /7.html page, which the server only serves to a
 * browser's User-Agent.
 */
public class StreamInfoTask extends TrackInfoLoader<String, ShoutcastStatus> {
    private final StreamInfoTaskCallback callback;
    private String errorMessage;

    public StreamInfoTask(StreamInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            return ShoutcastStatus.parse(readText(statusUrl.toString(), "Mozilla/5.0 (Linux; Android)"));
        } catch(IOException | RuntimeException e) {
            errorMessage = e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if(status != null) {
            callback.onCompleteStreamInfo(status);
        } else {
            callback.onErrorStreamInfo(errorMessage);
        }
    }
}
