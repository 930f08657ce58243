package com.pritarex.annoyingsounds;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Checks that a sound in the assets holds data, and closes its descriptor.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, String> {
    private final UrlInfoTaskCallback callback;

    public AssetInfoTask(UrlInfoTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns null when every asset holds data, else the error.
     */
    @Override
    protected String doInBackground(AssetFileDescriptor... descriptors) {
        String errorMessage = null;
        for(AssetFileDescriptor descriptor : descriptors) {
            if(descriptor.getLength() <= 0) {
                errorMessage = "Empty asset";
            }
            try {
                descriptor.close();
            } catch(IOException e) {
                errorMessage = e.toString();
            }
        }
        return errorMessage;
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        UrlInfoTask.report(callback, errorMessage);
    }
}
