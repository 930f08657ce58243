/*
 * Runs on the IntentService worker: flattens the map into a Parcel, writes its bytes to a private
 * app file, which MODE_PRIVATE replaces whole, and broadcasts the outcome with the file name so
 * the sender can match it. AudioCacheLoader reads this format back.
 */
package com.pritarex.annoyingsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.pritarex.annoyingsounds.extra.AUDIO_CACHE");
        // The action stays ERROR unless the write completes, which also covers a missing name or
        // map.
        String action = "com.pritarex.annoyingsounds.AudioCacheSaver.broadcast.ERROR";
        if((fileName != null) && (fileName.length() > 0) && (cache != null)) {
            Parcel parcel = Parcel.obtain();
            FileOutputStream out = null;
            try {
                cache.writeToParcel(parcel, 0);
                out = openFileOutput(fileName, MODE_PRIVATE);
                out.write(parcel.marshall());
                action = "com.pritarex.annoyingsounds.AudioCacheSaver.broadcast.SAVED";
            } catch(IOException e) {
                e.printStackTrace();
            } finally {
                // The parcel is recycled and the stream closed on success and failure alike.
                parcel.recycle();
                if(out != null) {
                    try {
                        out.close();
                    } catch(IOException e) {
                        // A failing close turns an earlier SAVED back into ERROR, since closing
                        // can fail after the bytes were handed to the stream.
                        action = "com.pritarex.annoyingsounds.AudioCacheSaver.broadcast.ERROR";
                    }
                }
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.pritarex.annoyingsounds.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
