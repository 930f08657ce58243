/*
 * Loads a playlist from a private app file, expands the shared current playlist with tracks taken
 * from string-array resources, and saves it back to a file, announcing each outcome by broadcast.
 * onHandleIntent picks a branch by the action of each work intent. loadPlaylist and savePlaylist
 * do the file work through Playlist.PlaylistFile, and expansion goes through
 * Playlist.PlaylistBuilder. The static currentPlaylist hands data between steps: LOAD and EXPAND
 * replace it on success, while EXPAND and SAVE read it, so these need a prior LOAD or
 * setCurrentPlaylist. Progress is kept as a PlaylistStatus in a field and in shared preferences,
 * so the static helpers can query it from any ContextWrapper.
 */
package com.pritarex.annoyingsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165829_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is visible to callers through
     * getCurrentPlaylist; it is the playlist that EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written in onStartCommand and onDestroy and also in onHandleIntent, which
     * IntentService runs on its worker thread; volatile makes each write visible across those
     * threads.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL intent in onStartCommand; the handlers test it between steps and do not
     * interrupt work already under way.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    /**
     * Returns UNKNOWN when no STATUS key has been stored yet. The stored string is passed to
     * valueOf, which accepts it because setStatus only ever stores a constant's name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        SharedPreferences sharedPreferences;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        sharedPreferences = context.getSharedPreferences("com.pritarex.annoyingsounds.Audio165829.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;

    }

    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);

    }

    /**
     * EXPANDING counts as loading, and isSaving counts it as saving too, so during an expansion
     * both helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE will use, without going
     * through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }

    public Audio165829_PlaylistManager() {

        super("Audio165829_PlaylistManager");

        // The in-memory status starts as UNKNOWN whatever value preferences hold, and stays so
        // until the first setStatus.
        status = PlaylistStatus.UNKNOWN;

    }

    /**
     * Returns a Playlist only when the file loads and is young enough; every other path returns
     * null and leaves the reason in status, except a file that reports failure, which
     * onHandleIntent then treats as cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

        Playlist result = null;
        long lastModified, currentTime, ageInMillisecs;

        // Stored in the field before load starts, so a CANCEL arriving during the read can mark
        // this same object CANCELLED.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            // The time is taken before reading, so time spent loading does not add to the file's
            // age.
            currentTime = System.currentTimeMillis();
            try {
                playlistFile.load(this, filename);
                if ((playlistFile.hasFailed()) || (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)) {
                    result = null;
                } else {
                    lastModified = playlistFile.lastModified;
                    // The age is negative when lastModified lies in the future; such a file counts
                    // as stale unless the age check is turned off.
                    ageInMillisecs = currentTime - lastModified;
                    // A maxAge of zero or less turns off the age check. With the default of one
                    // day, a file 25 hours old gives STALE and a null result.
                    if ((maxAgeInMillisecs <= 0L) || ((ageInMillisecs >= 0L) && (ageInMillisecs <= maxAgeInMillisecs))) {
                        result = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;

    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is written through a buffered DataOutputStream, then status becomes SAVED with a
     * PLAYLIST_SAVED broadcast, or ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        DataOutputStream outStream = null;
        Intent intent;

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    // Marked WRITING before the stream opens, so onStartCommand can see and cancel
                    // a write in progress.
                    playlistFile.state = Playlist.PlaylistFile.FileState.WRITING;
                    try {
                        // MODE_PRIVATE replaces any existing content of the file rather than
                        // appending to it.
                        outStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        playlistFile.write(outStream);
                        playlistFile.state = Playlist.PlaylistFile.FileState.WRITTEN;
                    } catch (IOException ioe) {
                        playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                        throw ioe;
                    } finally {
                        // close sits in a finally, so the stream is closed even when flush throws.
                        // An exception from flush or close reaches the outer catch and gives
                        // ERROR_SAVING, and one thrown here replaces any exception already raised
                        // by write.
                        if (outStream != null) {
                            try {
                                try {
                                    outStream.flush();
                                } finally {
                                    outStream.close();
                                }
                            } catch (IOException ioe) {
                                throw ioe;
                            }
                        }
                    }

                    // Reached only after write, flush and close have all succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    intent = new Intent();
                    intent.setAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }

    }

    /**
     * Updates the field and persists the name under STATUS. commit writes synchronously, so
     * readStatus called elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        status = newStatus;

        sharedPreferences = getSharedPreferences("com.pritarex.annoyingsounds.Audio165829.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * The STATUS extra carries whatever status was set just before the call; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent;

        intent = new Intent();
        intent.setAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);

    }

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public void onDestroy() {

        // A save in progress is not marked cancelled when the service is destroyed; a read or
        // write under any other status is.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.state == Playlist.PlaylistFile.FileState.READING) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            } else if (playlistFile.state == Playlist.PlaylistFile.FileState.WRITING) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (playlistBuilder != null) {
            // Only a builder still pending or running is cancelled; one that has finished is left
            // alone.
            if ((playlistBuilder.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.PENDING) || (playlistBuilder.sourceType == Playlist.PlaylistBuilder.BuilderSourceType.RUNNING)) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        String action, filename;
        Playlist playlist, sourcePlaylist;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        long maxAgeInMillisecs;
        Resources resources;
        String[] files, titles, descriptions, trackTypes;
        boolean saveAfterExpanding;
        Intent intent;
        String playlistId;

        if (workIntent != null) {
            action = workIntent.getAction();
            // LOAD reads the file named in the intent; with no MAX_AGE extra the limit is one day.
            if ("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = workIntent.getStringExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILENAME");
                maxAgeInMillisecs = workIntent.getLongExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is checked before the result. A file that reports hasFailed is
                    // reported as CANCELLED_LOADING, and a builder cancelled during an earlier
                    // EXPAND on this instance also counts.
                    if (cancelled || (playlistFile != null && playlistFile.hasFailed()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        intent = new Intent();
                        intent.setAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent);
                    } else {
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only when loading succeeds.
                            currentPlaylist = playlist;
                            intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent);
                        }
                    }
                }
            } else if ("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                sourcePlaylist = currentPlaylist; // Assumption that the playlist being expanded has already been loaded (otherwise there is nothing to expand!)
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept aside so every error broadcast after this point can still name the
                    // source playlist.
                    playlistId = sourcePlaylist.playlistId;
                    filesResId = workIntent.getIntExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = workIntent.getIntExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = workIntent.getIntExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = workIntent.getIntExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = workIntent.getStringExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename still allows saving;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    saveAfterExpanding = ((!"".equals(filename)) && (workIntent.getBooleanExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                    } else if (sourcePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Stored in the field before build runs, so a CANCEL can call cancel
                            // on this builder while it works.
                            playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.sourceName);
                            if (playlistBuilder != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.title = sourcePlaylist.title;
                                playlistBuilder.description = sourcePlaylist.description;
                                playlistBuilder.iconName = sourcePlaylist.iconName;
                                playlistBuilder.sourceKey = sourcePlaylist.sourceKey;
                                // The new playlist keeps the source's id, source name, title,
                                // description, icon and key, and takes its tracks from the four
                                // resource arrays.
                                playlist = playlistBuilder.setResources(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested first, so a cancelled build reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is set and broadcast before the optional save, which then moves
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            sendBroadcast(intent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if ("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist has been loaded
                // or set.
                setStatus(PlaylistStatus.SAVING);
                // Assumption that the playlist being saved has already been loaded (otherwise there is nothing to save!)
                playlist = currentPlaylist;
                filename = workIntent.getStringExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * onHandleIntent handles queued intents one at a time, so a CANCEL handled there would only
     * run after the current job ends. Caught here instead, it marks the active file and builder
     * cancelled at once. The intent is still passed to super and queued, and onHandleIntent does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) && (("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.action.CANCEL").equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
