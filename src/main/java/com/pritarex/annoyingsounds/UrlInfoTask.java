package com.pritarex.annoyingsounds;

import java.io.IOException;

/**
 * Checks that a remote track answers, with a HEAD request.
 */
public class UrlInfoTask extends TrackInfoLoader<String, String> {
    private final UrlInfoTaskCallback callback;

    public UrlInfoTask(UrlInfoTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns null when the address answers, else the error.
     */
    @Override
    protected String doInBackground(String... urls) {
        try {
            open(urls[0], "HEAD", null).disconnect();
            return null;
        } catch(IOException | RuntimeException e) {
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        report(callback, errorMessage);
    }

    /**
     * Completion for no error message, else the error.
     */
    static void report(UrlInfoTaskCallback callback, String errorMessage) {
        if(errorMessage == null) {
            callback.onCompleteUrlInfo();
        } else {
            callback.onErrorUrlInfo(errorMessage);
        }
    }
}
