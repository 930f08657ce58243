/*
 * Handles one request at a time on the IntentService worker thread: onHandleIntent reads the item,
 * folder and sound type from the intent, and setSound copies the audio into the shared folder for
 * that type, registers it with the media store and makes it the default. A broadcast in the
 * default category then reports the outcome. The reply starts as the ERROR action and switches to
 * RINGTONE_SET only after setSound returns, so any IOException or RuntimeException leaves an error
 * reply carrying its message. copy closes the output stream and setSound closes the input.
 */
package com.pritarex.annoyingsounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies AUDIO_ITEM to the shared folder for its RINGTONE_TYPE, registers the copy with the
 * media store and makes it that default sound; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is neither an item nor a request to answer, so nothing is
        // broadcast.
        if(intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.pritarex.annoyingsounds.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.pritarex.annoyingsounds.SetRingtoneService.AUDIO_FOLDER");
        // A missing RINGTONE_TYPE means the phone ringtone.
        int type = intent.getIntExtra("com.pritarex.annoyingsounds.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The reply is built as the error first, so only a normal return from setSound turns it
        // into success. The type is echoed so a receiver knows which sound the reply concerns.
        Intent result = new Intent("com.pritarex.annoyingsounds.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.pritarex.annoyingsounds.SetRingtoneService.RINGTONE_TYPE", type);
        try {
            Uri uri = setSound(item, folder, type);
            result.setAction("com.pritarex.annoyingsounds.SetRingtoneService.RINGTONE_SET");
            result.putExtra("com.pritarex.annoyingsounds.SetRingtoneService.URI", uri.toString());
        } catch(IOException | RuntimeException e) {
            e.printStackTrace();
            result.putExtra("com.pritarex.annoyingsounds.SetRingtoneService.ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(result);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own standard folders, and every other type goes
        // to the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the URL's last path segment, so a URL ending in sounds/siren.mp3 gives
        // siren.mp3. A URL with no slash is used whole, because lastIndexOf returns -1 and the
        // substring starts at 0.
        String fileName = item.url.substring(item.url.lastIndexOf('/') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension MimeTypeMap doesn't know is turned into a guessed type, so siren.xyz
        // becomes audio/xyz.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/" + MimeTypeMap.getFileExtensionFromUrl(fileName));
        // Each of the three known types sets exactly one flag; any other type leaves all three
        // false, though the file still goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // Assets are read from the app's assets under the folder, and anything else is downloaded
        // from its URL. The stream opens before the try, so a failure to open it leaves nothing to
        // close.
        InputStream in = item.isAsset()
                ? getAssets().open(item.getAssetPath(folder))
                : new URL(item.url).openStream();
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store places the file: it takes the folder and name
                // and hands out the stream to fill.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri becomes an IOException so the reply carries a readable message.
                if(uri == null) {
                    throw new IOException("The media store did not take " + fileName);
                }
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Before Android 10 the app writes the file itself into public external storage
                // and registers its absolute path as DATA.
                File targetFolder = new File(Environment.getExternalStorageDirectory(), directory);
                // mkdirs runs only when the folder is missing, because it also returns false for a
                // folder that already exists.
                if(!targetFolder.isDirectory() && !targetFolder.mkdirs()) {
                    throw new IOException("Unable to create " + targetFolder);
                }
                File file = new File(targetFolder, fileName);
                // A file of the same name in the folder is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if(uri == null) {
                    throw new IOException("The media store did not take " + file);
                }
            }
        } finally {
            // Runs on success and on failure; the output stream is closed by copy.
            in.close();
        }
        // The default changes only after the file is written and registered, so a failed copy
        // leaves the previous sound in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * Copies in 8 KB chunks until read returns -1. It closes out even when a read or write throws,
     * and leaves in open for the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for(int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
