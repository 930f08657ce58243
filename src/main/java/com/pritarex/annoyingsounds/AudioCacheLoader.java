/*
 * Runs on the IntentService worker thread, one intent at a time: reads the named private app file
 * whole, rebuilds an AudioCacheMap from its Parcel bytes and broadcasts the outcome.
 * AudioCacheSaver writes the byte format read here.
 */
package com.pritarex.annoyingsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app file FILENAME and answers LOADED with it in AUDIO_CACHE, or
 * ERROR for a file it can't read. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.pritarex.annoyingsounds.extra.FILENAME");
        // The reply starts as ERROR and becomes LOADED only once a map exists, so a null or empty
        // name, or a read or parse that throws, answers ERROR.
        Intent result = new Intent("com.pritarex.annoyingsounds.AudioCacheLoader.broadcast.ERROR");
        if((fileName != null) && (fileName.length() > 0)) {
            AudioCacheMap cache = null;
            try {
                cache = readCache(fileName);
            } catch(FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch(IOException | RuntimeException e) {
                e.printStackTrace();
            }
            if(cache != null) {
                result.setAction("com.pritarex.annoyingsounds.AudioCacheLoader.broadcast.LOADED");
                result.putExtra("com.pritarex.annoyingsounds.extra.AUDIO_CACHE", cache);
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed back on both outcomes, possibly null, so a receiver can tell
        // which load answered.
        result.putExtra("com.pritarex.annoyingsounds.extra.FILENAME", fileName);
        sendBroadcast(result);
    }

    private AudioCacheMap readCache(String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = openFileInput(fileName);
        try {
            byte[] buffer = new byte[4096];
            for(int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] data = bytes.toByteArray();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end, so it is rewound to 0 before CREATOR
            // reads the item count.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
