/*
 * Runs File.delete on every path given to execute(), off the main thread, and passes the combined
 * result to the optional callback on the main thread.
 */
package com.pritarex.annoyingsounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for(String path : paths) {
            // &= evaluates both sides, so every file is still tried after one fails; no paths
            // gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(callback != null) {
            callback.onResult(result);
        }
    }
}
