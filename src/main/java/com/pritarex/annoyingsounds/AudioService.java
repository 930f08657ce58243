/*
 * Holds one MediaPlayer at a time for the playlist's current entry: playTrack releases the old
 * player, builds a new one and prepares it asynchronously, and onPrepared starts it. Every state
 * change goes through setState, which copies the state into the playlist and broadcasts it with
 * the current item; track and text changes are broadcast on their own. Completion moves through
 * the playlist or stops, and an error retries the same track before stopping with an error
 * broadcast. Start commands drive playback, while bound clients read state and set the playlist
 * and repeat mode.
 */
package com.pritarex.annoyingsounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the playlist's folder, remote
 * ones by address. Clients bind for its state and send the actions it names as start commands;
 * every change goes out as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * A failing track is tried this many more times before the error is reported.
     */
    private static final int MAX_RETRIES = 1;

    int retryCount;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Guards every call that needs a prepared MediaPlayer; releasePlayer clears it before the
     * player is released.
     */
    private boolean prepared;
    private boolean continuePlayback;
    private String nowPlayingText = "";

    String getPlayAction() {
        return "com.pritarex.annoyingsounds.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.pritarex.annoyingsounds.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.pritarex.annoyingsounds.audio.action.STOP";
    }

    String getPreviousAction() {
        return "com.pritarex.annoyingsounds.audio.action.PREVIOUS";
    }

    String getNextAction() {
        return "com.pritarex.annoyingsounds.audio.action.NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * PLAY takes TRACK_INDEX; the other actions act on the current track.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if(getPlayAction().equals(action)) {
            // Without TRACK_INDEX, -1 lets play resume a paused track or start the current one.
            play(intent.getIntExtra("com.pritarex.annoyingsounds.extra.TRACK_INDEX", -1));
        } else if(getPauseAction().equals(action)) {
            pause();
        } else if(getStopAction().equals(action)) {
            stop();
        } else if(getPreviousAction().equals(action)) {
            if(playlist != null) {
                playTrack(playlist.previous());
            }
        } else if(getNextAction().equals(action)) {
            if(playlist != null) {
                int index = playlist.next(Playlist.AdvanceMode.MANUAL);
                // NEXT plays only when next(MANUAL) returns an index; -1 leaves playback as it is.
                if(index != -1) {
                    playTrack(index);
                }
            }
        }
        // START_NOT_STICKY: a killed service is not restarted to redeliver a null intent, though
        // the null check above still handles one.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True once the track is ready, while it plays or is paused.
     */
    boolean isPrepared() {
        return prepared;
    }

    /**
     * Whether the current track comes over the network.
     */
    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return (item != null) && item.isRemote();
    }

    AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds into the track, -1 before it is prepared.
     */
    int getPosition() {
        // The prepared check keeps this off a released player, since releasePlayer clears prepared
        // and sets player to null together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, -1 before it is prepared.
     */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void seekTo(int position) {
        if(prepared) {
            player.seekTo(position);
            Intent message = newBroadcast("com.pritarex.annoyingsounds.broadcast.POSITION_CHANGED");
            message.putExtra("com.pritarex.annoyingsounds.extra.SEEK_POSITION", position);
            sendBroadcast(message);
        }
    }

    /**
     * A paused track resumes when it is the one asked for (or none is named); otherwise the track
     * at index starts, the first one for -1.
     */
    private void play(int index) {
        if(playlist == null) {
            return;
        }
        // Example: paused on track 2, play(2) or play(-1) resumes with player.start(); play(4)
        // starts track 4 afresh; with no current track (index below 0), play(-1) starts track 0.
        if((state == PlaybackState.Paused) && prepared && ((index == -1) || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack((index == -1) ? Math.max(playlist.getCurrentIndex(), 0) : index);
        }
    }

    private void pause() {
        // Only a prepared, playing player pauses; PAUSE in any other state does nothing.
        if((state == PlaybackState.Playing) && prepared) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void playTrack(int index) {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // With no item at the new index playback stops, and neither text nor TRACK_CHANGED is
        // broadcast.
        if(item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.url;
        // Listeners get Preparing, the text and the index before preparation starts, then Playing
        // from onPrepared.
        setState(PlaybackState.Preparing);
        Intent textMessage = newBroadcast("com.pritarex.annoyingsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textMessage.putExtra("com.pritarex.annoyingsounds.extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(textMessage);
        Intent trackMessage = newBroadcast("com.pritarex.annoyingsounds.broadcast.TRACK_CHANGED");
        trackMessage.putExtra("com.pritarex.annoyingsounds.extra.TRACK_INDEX", index);
        sendBroadcast(trackMessage);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if(item.isAsset()) {
                // Asset tracks are looked up under the playlist's folder; the descriptor is closed
                // only after setDataSource has taken its file descriptor, offset and length.
                AssetFileDescriptor descriptor = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; the track starts in onPrepared, or onError is called.
            player.prepareAsync();
        } catch(IOException | RuntimeException e) {
            e.printStackTrace();
            // A data source that cannot be set is handled like a playback error, so it too gets a
            // retry before the error broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        // prepared is cleared even when there is no player, so position and duration read -1
        // afterwards.
        prepared = false;
        if(player != null) {
            player.release();
            player = null;
        }
    }

    private Intent newBroadcast(String action) {
        Intent message = new Intent(action);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match these broadcasts.
        message.addCategory(Intent.CATEGORY_DEFAULT);
        return message;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if(playlist != null) {
            // The playlist keeps the same state as the service.
            playlist.playerState = newState;
        }
        Intent message = newBroadcast("com.pritarex.annoyingsounds.broadcast.STATE_CHANGED");
        message.putExtra("com.pritarex.annoyingsounds.extra.STATE", newState.name());
        message.putExtra("com.pritarex.annoyingsounds.extra.CURRENT_ITEM", getCurrentItem());
        message.putExtra("com.pritarex.annoyingsounds.extra.PLAYER_TYPE", 0);
        sendBroadcast(message);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A track that prepares clears the retry count, so a later failure may retry again.
        retryCount = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The end of a track moves on as the playlist's repeat and shuffle modes say, or stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if(index != -1) {
            playTrack(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        // Example with MAX_RETRIES 1: the first failure sets retryCount to 1 and reloads the same
        // index; a second failure before onPrepared stops and broadcasts unable_to_play with the
        // track's text.
        if((retryCount < MAX_RETRIES) && (item != null)) {
            retryCount++;
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
            Intent message = newBroadcast("com.pritarex.annoyingsounds.broadcast.ERROR");
            message.putExtra("com.pritarex.annoyingsounds.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText));
            sendBroadcast(message);
        }
        // Returning true tells MediaPlayer the error is handled, so it does not call onCompletion
        // afterwards.
        return true;
    }
}
