/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, while a
 * bound AudioCacheService keeps the download and play status shown on each row. The playlist is
 * either built at once from resource arrays or, when it is expandable, loaded, expanded and saved
 * as a JSON file by the PlaylistManager service, which answers with broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the view and the service. Playback changes
 * come back as broadcasts to AudioServiceReceiver, which updates the title, seek bar, play/pause
 * buttons and the blinking time. Service bindings and receivers are set up in onStart and undone
 * in onStop, and shuffle and repeat modes are kept in shared preferences and pushed to both the
 * activity's playlist and the service's. Setting a track as ringtone, notification or alarm sound
 * goes through the write-settings and storage permission checks before SetRingtoneService is
 * started.
 */
package com.pritarex.annoyingsounds;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as the row click and context menu
 * listener handed to PlaylistAdapter, so the adapter's callbacks land in onPlaylistItemClick,
 * populateContextMenu and onContextItemSelected.
 */
public class Audio165829 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    private AudioService audioService;
    /**
     * Replaced in onStart by the default play mode read from PodcastPreferences, so the STREAM
     * value only holds before the first onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state and restored in onCreate; the Stopped handling compares it with
     * the no_track string before clearing the title.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before starting
     * another, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast is reused by showToast so that a quick run of shuffle or repeat changes replaces
     * the shown text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Set by applyToolbarColor from the toolbar theme or the swatch title color; used to tint the
     * play, pause, skip buttons, the times, and the shuffle and repeat indicators when their mode
     * is on.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyToolbarColor derives
     * it from the toolbar theme and the accent, or sets it equal to the accent when no theme is
     * found.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Becomes true in onServiceConnected and false on disconnect or in onStop;
     * serviceBindRequested is set as soon as bindService is called, so onStart never binds twice
     * and onStop knows there is a binding to undo.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True when the playlist comes through PlaylistManager; then onRestart refreshes it and onStop
     * saves it to the JSON file.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts the first track and
     * then clears the flag; onCreate sets it false.
     */
    private boolean resumePending;
    /**
     * Set when the activity state is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChangeRetained;
    /**
     * Holds the refresh menu item only while needRefreshAction is true; showRefreshProgress puts
     * the progress spinner on it and hideRefreshProgress takes it off.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it once refreshMenuItem is found; it is also saved in the instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; set true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The showingTrackInfo flag and the trackInfo strings below hold the content of the track info
     * dialog (dialog 2); onSaveInstanceState saves them so the dialog is rebuilt with the same
     * text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (dialog 3) is up; a non-null
     * value at save time makes onCreate treat the restore as one that involves track info.
     */
    AudioItem trackInfoItem;
    /**
     * Task fetching the track info; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Stream URL whose info lookup last failed; onPrepareDialog skips the network lookup for that
     * URL and shows the dialog without stream data. It is written from a task callback and kept
     * across recreation.
     */
    volatile String lastBadStreamUrl;
    /**
     * View inflated for the track info dialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags decide which context menu entries are added and whether their selections are
     * acted on; the options-menu share flag also decides whether the share action is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * cacheBindRequested holds the return value of bindService, so onStop unbinds only when the
     * bind was accepted.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist row waiting for a permission;
     * -1 means nothing is pending. Every exit path of the permission flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    // Toggles the current time view on and off while playback is paused
    private DelayedHider blinkHider = new DelayedHider(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is used, so with its start value of false the first
                // run hides the time and the next shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * runnables posted from task callbacks update views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 stays when no display is returned.
     */
    private int screenRotation = -1;
    private ImageButton playButton, pauseButton;
    protected LinearLayoutManager layoutManager;
    private int swatchColor;
    /**
     * Index of this class in the activity_000_classes array, found once in onCreate; the share
     * actions pass it to AppUtils.getActivityTitle when no track text is available.
     */
    int parentIndex = -1;
    /**
     * Polls the service once a second and mirrors the position on the seek bar and current-time
     * text; it reposts itself only while the service is playing, so a pause or stop ends the loop
     * until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // The service returns -1 when it has no position; the time text then reads
                    // 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing keeps the loop from running on after
                    // playback ends.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connection for the playback service; once connected it reconciles the activity's playlist
     * with the service's before the indicators are drawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the ServiceBinder's serviceReference, so the
            // activity calls its methods directly rather than through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused at connect time makes the time text blink, matching
            // what the Paused broadcast does later.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three outcomes: the service holds a non-empty playlist that isSame as ours, and the
            // activity adopts the service's object so both share one current index; the service's
            // playlist is null or empty, and it is given ours; or it holds a different non-empty
            // playlist, and neither side changes.
            if((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if((servicePlaylist != null) && (servicePlaylist.getCount() != 0)) {
                    // Adopt the service's playlist when it holds the same tracks
                    if(playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each time the service's playlist is handed over or adopted here, its
                        // retry count is reset and continuePlayback is turned off.
                        audioService.retryCount = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setContinuePlayback(false);
                }
                if(resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }
            // The indicators are drawn from the persisted modes, which getShuffleMode and
            // getRepeatMode read from shared preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; after connecting it points the service at this activity's
     * cache file and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            String cacheFileName = "Audio165829_cache.dat";
            if(cacheFileName.length() > 0) {
                // Switch the cache service over to this activity's cache file
                if((cacheService.currentFile != null) && (cacheService.currentFile.length() != 0)) {
                    if(!cacheFileName.equals(cacheService.currentFile)) {
                        cacheService.pendingFile = cacheFileName;
                        cacheService.saveCache(cacheService.currentFile);
                    } else {
                        cacheService.pendingFile = "";
                    }
                } else {
                    cacheService.loadCache(cacheFileName);
                }
            }
            // startCacheSync needs cacheService, so a sync requested earlier by
            // refreshPlaylistView could not run before this point.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheStore is dropped on disconnect, while cacheService keeps its last reference.
            cacheStore = null;
        }
    };

    /**
     * Builds the share text for one item: the title plus album, artist and year in parentheses,
     * then the URL for remote items, wrapped in the listening_to string. Title "Song", album "A",
     * artist "B", no year gives "Song (A, B)"; only a year "1999" gives "Song (1999)"; artist and
     * year give "Song (B, 1999)".
     */
    private String buildNowPlayingText(AudioItem playlistItem) {
        String nowPlayingText = "";
        if((playlistItem != null)) {
            nowPlayingText = playlistItem.title;
            // An item with no title falls back to its URL alone, without metadata or parentheses;
            // with neither, the text inside the wrapper is empty.
            if((nowPlayingText == null) || (nowPlayingText.length() <= 0)) {
                nowPlayingText = playlistItem.url;
                if((nowPlayingText != null) && (nowPlayingText.length() > 0)) {
                    nowPlayingText = playlistItem.url;
                } else {
                    nowPlayingText = "";
                }
            } else {
                String albumName = playlistItem.album;
                String artistName = playlistItem.artist;
                String year = playlistItem.year;
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, and the parts are joined with ", " in that order.
                if(hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if(hasAlbum) {
                        nowPlayingText += albumName;
                        if(hasArtist) {
                            nowPlayingText += ", " + artistName;
                        }
                        if(hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if(hasArtist) {
                            nowPlayingText += artistName;
                            if(hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if(hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }
                // Remote items get their URL appended after a space, so a listener can open the
                // stream from the shared text.
                if(playlistItem.isRemote()) {
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += playlistItem.url;
                }
            }
        }
        // The wrapper string is always applied, so even an empty title yields the listening_to
        // text rather than an empty string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Type 1, 2 or 3 maps to RingtoneManager's ringtone, notification and alarm types. The type
     * and row are stored first, so the permission result callback can finish the job; the type
     * doubles as the permission request code, which onRequestPermissionsResult switches on.
     */
    private void setSoundWithPermission(int type, int posn) {
        int permissionStatus;
        pendingRequestCode = type;
        pendingItemId = posn;

        permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage permission already granted the service is started at once and the pending
        // values are cleared; a type outside 1 to 3 starts nothing.
        if(permissionStatus == PackageManager.PERMISSION_GRANTED) {
            switch(type) {
                case 1: {
                    startSetRingtone(posn, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(posn, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(posn, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        } else {
            // After an earlier denial the system asks for a rationale, so the explanation dialog
            // is shown and the request is made only if the user taps OK.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode still holds the type here, so the result
                                // arrives under the same code 1, 2 or 3 as a direct request.
                                ActivityCompat.requestPermissions(Audio165829.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            // Cancel, any other button and dismissing the dialog all drop the
                            // pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // Without a rationale the system dialog is requested directly, using the type as
                // the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * The age in milliseconds travels as MAX_AGE_MILLISECS; callers pass 0 or one day
     * (DateUtils.DAY_IN_MILLIS).
     */
    private void loadPlaylistWithMaxAge(long ageMillis) {
        // Asks the PlaylistManager service to load the playlist JSON file; PlaylistManagerReceiver
        // listens for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that follow, the
        // latter leading to an expansion.
        Intent intent = new Intent(Audio165829.this, Audio165829_PlaylistManager.class);
        intent.setAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.action.LOAD");
        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILENAME", "Audio165829_playlist.json");
        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /**
     * Called from the info task callbacks and after an asset error; it clears the loader and
     * pending item first, so a state save after this point no longer counts as a fetch in
     * progress, then posts the dialog update to the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus status) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String line = System.getProperty("line.separator");
                    // The progress dialog is removed rather than dismissed, so the next info
                    // request builds and prepares a fresh one.
                    removeDialog(3);
                    // A null status, or the same object as ShoutcastStatus.empty(), means no
                    // stream data: the title is the item title and the stream section text is
                    // empty, which hides that section.
                    if((status != null) && (status != ShoutcastStatus.empty())) {
                        if(status.getSongTitle().length() > 0) {
                            // A stream reporting a current song puts it under the item title after
                            // a blank line, for example "Radio" then an empty line then "Artist -
                            // Song".
                            trackInfoTitle = audioItem.title + line + line + status.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // online == 0 reads as offline; any other value as online. The listener
                        // counts, peak, maximum and bitrate follow on separate lines.
                        trackInfoShoutcast = (status.online == 0) ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        trackInfoShoutcast += line + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
                        trackInfoShoutcast += line + getString(R.string.metadata_peak_listeners, status.peakListeners);
                        trackInfoShoutcast += line + getString(R.string.metadata_max_listeners, status.maxListeners);
                        trackInfoShoutcast += line + getString(R.string.metadata_bitrate, status.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections; only title, stream data and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the track info dialog; onPrepareDialog fills its views from the
                    // fields just set.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, reshuffling when turning
     * shuffle on, then redraws the indicator and stores the mode under PLAYLIST_MODE, the key
     * getShuffleMode reads. The menu paths pass a null message, so only the button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist
                boolean orderCopied = false;
                if(playlist != null) {
                    Playlist sourceList = playlist;
                    // The activity's order is reused when it exists and the service list is empty
                    // or has the same length: 10 shuffled indices and 10 service items are copied;
                    // 10 indices and 12 items make the service shuffle its own list.
                    if((sourceList != null) && (sourceList.shuffleOrder != null) && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (sourceList.shuffleOrder.size() == servicePlaylist.items.size()))) {
                        // A new list is made so later reshuffles of one playlist don't reorder the
                        // other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(sourceList.shuffleOrder);
                        orderCopied = true;
                    }
                }
                if(!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.pritarex.annoyingsounds.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode already sees the new
                // value.
                prefsEditor.commit();
            }
        }
        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the accent; sequential and any other
     * value restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    Drawable altDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(altDrawable);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable altDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(altDrawable);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the activity's playlist field,
     * redraws the indicator and stores it under REPEAT_MODE, the key getRepeatMode reads; a
     * non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.pritarex.annoyingsounds.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS shows the plain repeat icon; both take
     * the accent tint, while OFF and any other value show the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                case OFF: {
                    Drawable altDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(altDrawable);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    Drawable altDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(altDrawable);
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    Drawable altDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(altDrawable);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable altDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(altDrawable);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button value; the
     * cancel listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio165829.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback is on and the service holds this activity's
     * playlist; otherwise the play button shows. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showInPlayPos = isPlaying && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showInPlayPos) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showInPlayPos) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL counts as not new; any other URL is new unless it equals the last one whose info
     * lookup failed.
     */
    private boolean isNewStreamUrl(String url) {
        return ((url != null) && (!url.equals(lastBadStreamUrl)));
    }

    /**
     * From Android M the user must grant WRITE_SETTINGS on a system settings screen; OK opens it
     * for this package with request code 50, and onActivityResult resumes the pending sound choice
     * when the permission is then present.
     */
    private void requestWriteSettingsPermission(int type, int posn) {
        pendingRequestCode = type;
        pendingItemId = posn;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.pritarex.annoyingsounds"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    // Brings the service's playlist in line with a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new playlist; a service with no
        // playlist simply receives the new one.
        if((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkInitialized();
                boolean samePlaylist;
                // samePlaylist is true when the activity's playlist is the service's own object or
                // matches it in every listed field, items and shuffle order included.
                if(playlist == servicePlaylist) {
                    samePlaylist = true;
                } else if(playlist != null) {
                    samePlaylist = ((ObjectUtil.equal(servicePlaylist.playlistId, playlist.playlistId)) &&
                            (ObjectUtil.equal(servicePlaylist.title, playlist.title)) &&
                            (ObjectUtil.equal(servicePlaylist.ownerClassName, playlist.ownerClassName)) &&
                            (ObjectUtil.equal(servicePlaylist.folder, playlist.folder)) &&
                            (ObjectUtil.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)) &&
                            (ObjectUtil.equal(servicePlaylist.expansionMode, playlist.expansionMode)) &&
                            (ObjectUtil.equal(servicePlaylist.repeatMode, playlist.repeatMode)) &&
                            (ObjectUtil.equal(servicePlaylist.sourceType, playlist.sourceType)) &&
                            (ObjectUtil.equal(servicePlaylist.items, playlist.items)) &&
                            (ObjectUtil.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)));
                } else {
                    samePlaylist = false;
                }
                if(!samePlaylist) {
                    // When the service plays an unrelated list, the method returns here and the
                    // service keeps its own playlist.
                    if(!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Finds where the service's current item sits in the new list: the service's
                    // own index is kept when it still points at that item; otherwise the item is
                    // searched by equals, then by case-insensitive URL.
                    int serviceQueuePosition = servicePlaylist.getCurrentIndex();
                    if((serviceQueuePosition == -1) || !AudioItem.same(servicePlaylist.getItem(serviceQueuePosition), audioService.getCurrentItem())) {
                        AudioItem playlistItem = audioService.getCurrentItem();
                        serviceQueuePosition = -1;
                        if(playlistItem != null) {
                            if((newPlaylist.items != null) && (playlistItem != null)) {
                                for(int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if(playlistItem.equals(newPlaylist.items.get(i))) {
                                        serviceQueuePosition = i;
                                        break;
                                    }
                                }
                            }
                            if(serviceQueuePosition == -1) {
                                String url = playlistItem.url;
                                if((newPlaylist.items != null) && (url != null)) {
                                    for(int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                        if(url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            serviceQueuePosition = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it is.
                    if(newPlaylist.isValidIndex(serviceQueuePosition)) {
                        newPlaylist.setCurrentIndex(serviceQueuePosition);
                    }
                }
                // The player state is copied so the new list reports the same playing or paused
                // state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the shared toast's text is replaced and it
        // is shown again.
        if((message != null) && (message.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE, which onCreate passes, means the same as an opaque white title color: take the
     * text color from the toolbar theme.
     */
    private void applyToolbarColor(int toolbarColor) {
        int toolbarThemeId;
        // White means the title color should come from the toolbar theme's text color; when the
        // theme attribute resolves to 0 the accent keeps its previous value.
        if(toolbarColor == Color.WHITE) {
            toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.loadStyle(this, toolbarThemeId));
            }
        } else {
            accentColor = toolbarColor;
        }
        // The inactive tint starts equal to the accent and is replaced by the theme's inactive
        // color derived from that accent when a toolbar theme exists.
        inactiveColor = accentColor;
        toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadStyle(this, toolbarThemeId), accentColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here whatever their mode; updateShuffleIndicator
        // and updateRepeatIndicator set the mode tint again when they next run.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if(timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and, for a ringtone, that the device has a phone; each failure
     * shows its own toast, and success hands item, folder and type to SetRingtoneService.
     */
    private void startSetRingtone(int adapterPosition, int type) {
        AudioItem playlistItem = null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                if(playlist.isValidIndex(adapterPosition)) {
                    playlistItem = playlist.getItem(adapterPosition);
                }
                if(playlistItem != null) {
                    if(playlistItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if((!hasCellularPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(Audio165829.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.pritarex.annoyingsounds.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        setRingtoneIntent.putExtra("com.pritarex.annoyingsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.pritarex.annoyingsounds.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        // The view is looked up on first use and cached; nothing is shown when the layout has no
        // total-time view.
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity's playlist to the index and reads the item through the adapter's
     * playlist, which is the service's object after adoption. The play request goes through
     * startService so playback outlives the binding; nothing plays until the service has
     * connected.
     */
    private void playTrackAt(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playlistItem = null;
        if((adapter != null) && (adapter.playlist != null)) {
            playlistItem = adapter.playlist.getItem(trackIndex);
        }
        if(playlistItem != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setContinuePlayback(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.pritarex.annoyingsounds.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);

                // Clearing the cached title view makes updateSeekBar set the title again from the
                // service's now-playing text, because it only does so when titleView is null.
                titleView = null;
                // A service instance that is no longer bound is bound again so its state changes
                // reach this activity; otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void stopBlinking() {
        // Cancels the pending blink run, marks the hider stopped and leaves the time visible;
        // without a time view nothing is changed, the running flag included.
        if((blinkHider != null) && (currentTimeView != null)) {
            blinkHider.handler.removeCallbacks(blinkHider.task);
            blinkHider.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(blinkHider != null) {
            // The running flag keeps repeated Paused events from posting the blink task more than
            // once.
            if(!blinkHider.running) {
                blinkHider.handler.postDelayed(blinkHider.task, blinkHider.delay);
                blinkHider.running = true;
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate scans to find parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker, so all instances see the same reachability answer.
        return Audio165829.parentChecker.isReachable(Audio165829.this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts, for example TYPE_ALARM to the
     * alarm_sound string; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String label;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return label;
    }

    /**
     * Builds a playlist with only id, modes and owner and places it in PlaylistManager's static
     * slot before starting the EXPAND action, which gets the resource array ids and a request to
     * save afterwards. The spinner shown here is hidden on PLAYLIST_EXPANDED or on
     * ERROR_EXPANDING.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent(getApplicationContext(), Audio165829_PlaylistManager.class);
        intent.setAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.action.EXPAND");
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio165829/playlist_638482_548695_165829";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio165829_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165829_track_files);
        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165829_track_titles);
        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165829_track_descriptions);
        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165829_track_types);
        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILENAME", "Audio165829_playlist.json");
        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void setTrackTitle(String text) {
        // statusText is set before the view lookup, so the text survives recreation even when the
        // title view is missing.
        statusText = text;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, starts a
     * cache sync, scrolls to the saved listIndex (0 when none) and handles a pending resume.
     */
    private void refreshPlaylistView() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                // The activity is passed three times, as the adapter needs it in several roles,
                // including the row click and context menu listeners.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            startCacheSync();
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            boolean needsReset = false;
            if(resumePending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // A pending resume plays the first track when the service is stopped, or paused on
                // another list; a service paused on this list, or playing, is left as it is.
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    needsReset = true;
                }
                if(needsReset) {
                    playTrackAt(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * Reads the stored REPEAT_MODE, with OFF when none is stored; Enum.valueOf throws on an
     * unknown name. The fallback to the playlist, the service and finally OFF runs only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.pritarex.annoyingsounds.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, falling back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.pritarex.annoyingsounds.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the first fully visible row, the player state and the current index to the activity's
     * own preferences, which differ from the shared file holding the modes; refreshPlaylistView
     * later scrolls back to listIndex.
     */
    private void savePlaylistState() {
        if(layoutManager != null) {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example an empty list, and is stored
            // as 0.
            if(itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null) {
                    prefsEditor.putInt("listIndex", itemPosition);
                    if(playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service's playlist isSame as the activity's, whether playback is
        // running, paused or stopped.
        return ((audioService != null) && (playlist != null) && (playlist.isSame(audioService.getPlaylist())));
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS needs no runtime grant before Android M, so older versions always report
        // true.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    private boolean hasCellularPhone() {
        TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as a
        // device without one.
        return ((tele == null) || (tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void showRefreshProgress() {
        // Before the options menu exists there is no item to hold the spinner, so the request is
        // remembered in progressPending and onCreateOptionsMenu shows it.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            // Passing a null action view restores the normal refresh icon; the pending request is
            // dropped either way.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on each call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service holds this activity's playlist; otherwise
            // it is disabled and keeps whatever it showed.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // An unprepared player has no duration, so only the progress is reset to 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached title view was cleared, by
                    // playTrackAt or onStop.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int streamPosition = audioService.getPosition();
                    if (streamPosition != -1) {
                        seekBar.setProgress(streamPosition);
                        setCurrentTimeText(TimeFormat.format(streamPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; it stops by itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, so the programmatic setProgress calls
                        // from the progress loop and the broadcasts don't feed back into seeks.
                        if (fromUser) {
                            if (audioService != null) {
                                // A drag while the service plays another list moves only the time
                                // text, not the playback.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Runs after the bar is set up, so the play and pause buttons follow the state
                // found on each refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's playlist in PlaylistManager's static slot, then asks the service to
     * write it to the JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(Audio165829.this, Audio165829_PlaylistManager.class);
        intent.setAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.action.SAVE");
        intent.putExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.FILENAME", "Audio165829_playlist.json");
        Audio165829_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission; with the permission now
        // present, the pending choice goes back through setSoundWithPermission, which then checks
        // the storage permission.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist, with player type 0; nothing happens before the
            // service connects.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if(playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.pritarex.annoyingsounds.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.pritarex.annoyingsounds.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When the service holds this list it moves to the previous track itself;
                // otherwise only the activity's cursor moves and the list is redrawn to show the
                // new current row.
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it flips from what the indicator shows even
                // if the playlist field differs.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the content view from the superclass must exist before the stub is
        // inflated and the controls inside it are wired.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio165829_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as inflated id the inflated layout keeps the id it declares.
            controlsStub.setInflatedId(View.NO_ID);
            View ctrlInflate = controlsStub.inflate();
            if(ctrlInflate == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view must be in the layout; later calls use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // parentIndex starts at -1, so the scan runs once per instance.
        if(parentIndex == -1) {
            String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
            parentIndex = -1;
            String activityClassName = getClass().getName();
            String packageName = getPackageName() + ".";
            for(int i = 0, n = parentClassNames.length; i < n; i++) {
                // The full class name is matched against package plus entry: entry "Audio165829"
                // matches "com.pritarex.annoyingsounds.Audio165829"; no match leaves -1.
                if(activityClassName.equals(packageName + parentClassNames[i])) {
                    parentIndex = i;
                    break;
                }
            }
        }
        // getTrackInfo marks a restore where info was being fetched or shown, which makes an
        // expandable playlist load with a max age of 0 instead of one day.
        boolean getTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key matches the one written in onSaveInstanceState.
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null) {
                getTrackInfo = true;
            }
            if(showingTrackInfo) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title text is shown right away, before the service has connected.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        resumePending = false;
        // While PlaylistManager is still loading, no new request is made; the result arrives by
        // broadcast, and the spinner shows when that work is an expansion.
        if(Audio165829_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                // A fresh start works out the expandable state itself; a restored one keeps the
                // saved flags.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if(Audio165829_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAge = ((showingTrackInfo) || getTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A playlist that is not expandable is built at once from four parallel resource
                // arrays of files, titles, descriptions and types, with the stored modes, and
                // shown without waiting for any service.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio165829/playlist_638482_548695_165829";
                playlistBuilder.sourceType = Playlist.PlaylistBuilder.BuilderSourceType.RESOURCE_ARRAYS;
                Resources resources = getResources();
                playlistBuilder.setTracks(resources.getStringArray(R.array.Audio165829_track_files),
                        resources.getStringArray(R.array.Audio165829_track_titles),
                        resources.getStringArray(R.array.Audio165829_track_descriptions),
                        resources.getStringArray(R.array.Audio165829_track_types));
                playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            screenRotation = display.getRotation();
        }
        // The accent comes from the toolbar theme until a swatch arrives.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Audio165829.this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialog = dialogBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both mark the dialog closed, so a later state save no
                        // longer restores it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(Audio165829.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the running task and removes the dialog,
                        // so the next request creates and prepares it again; with no loader,
                        // cancelling has no further effect.
                        if(trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public void populateContextMenu(ContextMenu contextMenu, int adapterPosition) {
        if((playlist != null) && (playlist.isValidIndex(adapterPosition))) {
            AudioItem playlistItem = playlist.getItem(adapterPosition);
            if(playlistItem != null) {
                contextMenu.setHeaderTitle(playlistItem.title);
                contextMenu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled) {
                // The ringtone entry is offered only on devices with a phone, matching the check
                // in startSetRingtone.
                if(hasCellularPhone()) {
                    contextMenu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationMenuEnabled) {
                contextMenu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                contextMenu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(contextShareEnabled) {
                contextMenu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        // The menu item id is the row position; -1 passes the item to the superclass untouched.
        int adapterPosition = item.getItemId();
        boolean handled = true;
        if(adapterPosition != -1) {
            switch(item.getGroupId()) {
                case 1: {
                    if(ringtoneMenuEnabled) {
                        // The write-settings grant is checked before the storage permission;
                        // without it the settings screen route is taken first and resumes here
                        // through onActivityResult.
                        if(canWriteSettings()) {
                            setSoundWithPermission(1, adapterPosition);
                        } else {
                            requestWriteSettingsPermission(1, adapterPosition);
                        }
                    }
                    break;
                }
                case 2: {
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(2, adapterPosition);
                        } else {
                            requestWriteSettingsPermission(2, adapterPosition);
                        }
                    }
                    break;
                }
                case 3: {
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            setSoundWithPermission(3, adapterPosition);
                        } else {
                            requestWriteSettingsPermission(3, adapterPosition);
                        }
                    }
                    break;
                }
                case 4: {
                    if(contextShareEnabled) {
                        String nowPlayingText = "";
                        if(playlist != null) {
                            AudioItem playlistItem = playlist.getItem(adapterPosition);
                            if(playlistItem != null) {
                                nowPlayingText = buildNowPlayingText(playlistItem);
                                // An empty text falls back to the listening_to string with the
                                // activity's title.
                                if(nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getActivityTitle(this, parentIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(adapterPosition);
                        if(audioItem != null) {
                            trackInfoItem = audioItem;
                            // Showing dialog 3 starts the fetch from onPrepareDialog, which reads
                            // trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(adapterPosition);
                        // Only cacheable items that are not live streams are downloaded; group 11
                        // asks for playback after download, group 12 does not.
                        if((playlistItem != null) && (playlistItem.isCacheable())) {
                            if(!playlistItem.type.isLiveStream()) {
                                if(cacheService != null) {
                                    // The bound service is called directly; without it the same
                                    // request is sent as a DOWNLOAD intent with the URL and
                                    // autoplay flag.
                                    cacheService.downloadFile(playlistItem.url, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.pritarex.annoyingsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pritarex.annoyingsounds.extra.FROM_URI", playlistItem.url);
                                    downloadIntent.putExtra("com.pritarex.annoyingsounds.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(adapterPosition);
                        if((playlistItem != null) && (playlistItem.isCacheable())) {
                            if(!playlistItem.type.isLiveStream()) {
                                if(cacheService != null) {
                                    cacheService.downloadFile(playlistItem.url, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.pritarex.annoyingsounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pritarex.annoyingsounds.extra.FROM_URI", playlistItem.url);
                                    downloadIntent.putExtra("com.pritarex.annoyingsounds.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if((playlist != null) && (cacheService != null)) {
                        AudioItem playlistItem = playlist.getItem(adapterPosition);
                        if(playlistItem != null) {
                            String url = playlistItem.url;
                            if((cacheService.cache != null) && (url != null) && (url.length() > 0)) {
                                CacheItem.CacheState state = cacheService.getItemStatus(url);
                                // Only a running download can be cancelled
                                if((state != CacheItem.CacheState.QUEUED) && (state == CacheItem.CacheState.DOWNLOADING)) {
                                    // The cancel request goes to FileDownloader through the cache
                                    // service's context.
                                    Intent cancelIntent = new Intent("com.pritarex.annoyingsounds.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.pritarex.annoyingsounds.extra.FROM_URI", url);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both play the chosen row.
                    playTrackAt(adapterPosition);
                    break;
                }
                case 15: {
                    playTrackAt(adapterPosition);
                    break;
                }
                case 16: {
                    if((audioService != null) && (playlist != null)) {
                        // Pause and stop act only when that row is the current item of the list
                        // the service holds.
                        boolean isCurrentlyPlaying = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);
                        if(isCurrentlyPlaying) {
                            audioService.retryCount = 0;
                            audioService.setContinuePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if((audioService != null) && (playlist != null)) {
                        boolean isCurrentlyPlaying = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);
                        if(isCurrentlyPlaying) {
                            audioService.retryCount = 0;
                            audioService.setContinuePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18: {
                    if((audioService != null) && (playlist != null)) {
                        boolean listChanged = false;
                        boolean isCurrentlyPlaying = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);
                        // Restarting the current track seeks the service to 0 and resets the
                        // stored position; any other row only has its stored position reset, and
                        // only when the cache service is bound. The list is redrawn when something
                        // changed.
                        if(isCurrentlyPlaying) {
                            audioService.retryCount = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            listChanged = true;
                            if(cacheService != null) {
                                cacheService.setItemPosition(playlist.getUrl(adapterPosition), 0);
                            }
                        } else {
                            if(cacheService != null) {
                                cacheService.setItemPosition(playlist.getUrl(adapterPosition), 0);
                                listChanged = true;
                            }
                        }
                        if(listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if(playlist != null) {
                        AudioItem playlistItem = playlist.getItem(adapterPosition);
                        if(playlistItem != null) {
                            if(cacheService != null) {
                                // Deletes the cached file through the bound service, or through a
                                // DELETE intent when it isn't bound.
                                cacheService.deleteFile(playlistItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.pritarex.annoyingsounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.pritarex.annoyingsounds.extra.FROM_URI", playlistItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the action bar with its icon when enabled, otherwise
        // removed.
        if(optionsShareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and a spinner requested earlier is
        // shown now that the item exists.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bindings and receivers were undone in onStop; here only the info task is cancelled and
        // the references are dropped.
        if(trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
        }
        trackInfoLoader = null;
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent = null;
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.share: {
                // Share text precedence: the prepared service's now-playing text (skipped when it
                // is the no_track string) plus the URL of a remote stream; otherwise the
                // playlist's current item; otherwise the activity title.
                String nowPlayingText = "";
                if((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem streamTrack = audioService.getCurrentItem();
                    if((streamTrack != null) && streamTrack.isRemote()) {
                        if(nowPlayingText.length() > 0){
                            nowPlayingText += " ";
                        }
                        nowPlayingText += streamTrack.url;
                    }
                } else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Example: current item "Song" with artist "B" and no album or year gives the
                    // listening_to string around "Song (B)".
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if(nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getActivityTitle(this, parentIndex));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistView can return to it after
                // the expanded list arrives.
                savePlaylistState();
                startPlaylistExpansion();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle items report not handled, so the superclass also sees them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items count as handled only when a playlist exists; without one
                // nothing changes and the superclass gets the item.
                handled = false;
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                handled = false;
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // The superclass runs only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps scroll position and current track even when the process is
        // ended in the background.
        savePlaylistState();
        configChangeRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section shows heading, divider and text when its string is non-empty
        // and hides all three when it is empty or null.
        if(id == 2) {
            if((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // A missing title is replaced by the track_has_no_title string rather than
                    // hiding the title.
                    if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out;
                            // otherwise the saved offset could exceed the content height at that
                            // moment.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // The item is copied to a final local because the callbacks capture it while
            // showTrackInfo clears the field.
            final AudioItem playbackItem = trackInfoItem;
            if(playbackItem != null) {
                // A live stream whose URL has not failed before is queried with StreamInfoTask; a
                // URL that failed before skips the network and shows the dialog without stream
                // data.
                if(playbackItem.type.isLiveStream()) {
                    if(isNewStreamUrl(playbackItem.url)) {
                        trackInfoItem = playbackItem;
                        StreamInfoTaskCallback callback = new StreamInfoTaskCallback() {
                            @Override
                            public void onCompleteStreamInfo(ShoutcastStatus status) {
                                showTrackInfo(playbackItem, status);
                            }

                            @Override
                            public void onErrorStreamInfo(String message) {
                                // Remembering the failed URL makes later requests for the same
                                // stream skip the lookup, also after recreation.
                                lastBadStreamUrl = playbackItem.url;
                                showTrackInfo(playbackItem, ShoutcastStatus.empty());
                            }
                        };
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        trackInfoLoader = infoTask;
                        infoTask.execute(playbackItem.url);
                    } else {
                        showTrackInfo(playbackItem, ShoutcastStatus.empty());
                    }
                } else {
                    trackInfoItem = playbackItem;
                    // Both success and error show the dialog with empty stream data; the task
                    // itself only supplies the metadata lookup before the dialog opens.
                    UrlInfoTaskCallback callback = new UrlInfoTaskCallback() {
                        @Override
                        public void onCompleteUrlInfo() {
                            showTrackInfo(playbackItem, ShoutcastStatus.empty());
                        }

                        @Override
                        public void onErrorUrlInfo(String message) {
                            showTrackInfo(playbackItem, ShoutcastStatus.empty());
                        }
                    };
                    if(playbackItem.isAsset()) {
                        AssetInfoTask loadTask = new AssetInfoTask(callback);
                        trackInfoLoader = loadTask;
                        try {
                            String filename = playbackItem.url;
                            String folder = playlist.folder;
                            String pathString;
                            // The asset path joins folder and file: folder "sounds" and file
                            // "a.mp3" give "sounds/a.mp3"; a null or empty folder gives "a.mp3".
                            if((folder == null) || ("".equals(folder))) {
                                pathString = filename;
                            } else {
                                pathString = folder + "/" + filename;
                            }
                            loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathString)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(playbackItem, null);
                                    }
                                });
                            }

                        }
                    } else {
                        UrlInfoTask loadTask = new UrlInfoTask(callback);
                        trackInfoLoader = loadTask;
                        loadTask.execute(playbackItem.url);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on a later main-thread
                // pass instead of during preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the checked radio item is set from the stored shuffle and
        // repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if(shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = shuffleModeMenu.findItem(menuItemId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem  = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if(repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch(repeatMode) {
                    case OFF: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = repeatModeMenu.findItem(menuItemId);
                if(modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the sound types used as request codes; a grant resumes with the
        // stored row. Any result, denial and unknown codes included, then clears the pending
        // values.
        switch(requestCode) {
            case 1: {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: EXPANDED starts a new expansion, SAVED a load
        // accepting files up to one day old.
        if(playlistExpandable) {
            // Besides the refresh, ads are refreshed only for expandable playlists.
            AdManager.refresh();
            PlaylistStatus expansionStatus = Audio165829_PlaylistManager.readStatus(this);
            if(expansionStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if(expansionStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the state is kept across a configuration change; onPause clears the mark.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as its item, which onCreate uses to choose a max age of 0.
        if(trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate restores 0.
        if((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored default play mode replaces streamMode each time the activity starts.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The playback service is bound once per start, with the START action and player type 0;
        // onStop resets the flags so the next start binds again.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.pritarex.annoyingsounds.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.pritarex.annoyingsounds.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            // bindService returns false when the service cannot be bound, and then onStop skips
            // the unbind.
            cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when none is held, and onStop unregisters it and clears
        // the field, so starts and stops stay paired.
        if(audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.pritarex.annoyingsounds.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.pritarex.annoyingsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.pritarex.annoyingsounds.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.pritarex.annoyingsounds.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.pritarex.annoyingsounds.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.pritarex.annoyingsounds.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.pritarex.annoyingsounds.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Draws the seek bar from whatever service state is already known; the connection callback
        // redraws it once connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written to its file on stop unless PlaylistManager is already
        // saving one.
        if(playlistExpandable) {
            if(!Audio165829_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }
        // The sync task reads activity fields in the background, so it is cancelled before the
        // services are unbound.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that was asked for is undone, connected or not, and unbinding resets both flags so
        // the next onStart binds again.
        if(serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the spinner is
        // cleared since the refresh item may change.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int titleRGB) {
        // A white swatch leaves the controls' background unchanged; the title color is always
        // applied, and white there means the theme's text color.
        if(swatchRGB != Color.WHITE) {
            swatchColor = swatchRGB;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(titleRGB);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if(position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts a new CacheSyncTask once both the playlist and the cache service are there.
     */
    private void startCacheSync() {
        if((playlist != null) && (cacheService != null)) {
            // Only one sync runs at a time; the previous one is cancelled before a new one starts.
            if(cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Walks the playlist in the background and brings each row's cache record in line: a
     * downloaded flag is cleared when the file is gone, queued items are downloaded when caching
     * is allowed, and row states are set to match the service. It returns whether anything
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background pass reads playlist and services
         * through it.
         */
        Audio165829 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean notificationNeeded = false;
            if((activity.playlist != null) && (activity.cacheService != null)) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still lets the code check whether cached files exist.
                boolean hasWritableExternalStorage = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean autoCachingAllowed = NetworkChecker.isCachingAllowed();
                if(activity.audioService != null) {
                    AudioItem playbackItem, playlistItem;
                    String itemUrl;
                    boolean isSameStream;
                    CacheItem cacheItem;
                    CacheItem.CacheState cacheState;
                    // Row states follow the service only when it holds this playlist; otherwise
                    // AudioItem.empty() is used as the playing item.
                    boolean isServicePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    if(isServicePlaylist) {
                        playbackItem = activity.audioService.getCurrentItem();
                    } else {
                        playbackItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.getCount();
                    // The cancellation check in the loop lets startCacheSync or onStop end a long
                    // pass early.
                    for(int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            itemUrl = playlistItem.url;
                            isSameStream = false;
                            if((playbackItem != null) && (playlistItem.url != null) && (playbackItem.url != null)) {
                                isSameStream = AudioItem.normalizeUrl(playlistItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(playbackItem.url));
                            }
                            if(activity.cacheService.hasItem(itemUrl)) {
                                cacheItem = activity.cacheService.getItem(itemUrl);
                                if(cacheItem.downloaded) {
                                    boolean clearDownloaded = true;
                                    // The downloaded flag is kept only when storage is available,
                                    // the URL is non-empty and the file exists at the cache path;
                                    // any other case clears it.
                                    if((hasWritableExternalStorage) && (activity.cacheService != null) && (itemUrl != null) && (itemUrl.length() > 0)) {
                                        File file = new File(activity.cacheService.getItemPath(itemUrl));
                                        if(file.exists()) {
                                            clearDownloaded = false;
                                        }
                                    }
                                    if(clearDownloaded) {
                                        activity.cacheService.setItemDownloaded(itemUrl, false);
                                        notificationNeeded = true;
                                    }
                                }
                                cacheState = cacheItem.state;
                                // A queued item is downloaded without autoplay when caching is
                                // allowed; otherwise a row marked playing or streaming that is not
                                // the service's current item is set to STOPPED.
                                if(autoCachingAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if(playlistItem.isCacheable()) {
                                        if(!playlistItem.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(playlistItem.url, false, false);
                                        }
                                    }
                                } else {
                                    if((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        if((!isServicePlaylist) || (!isSameStream)) {
                                            activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                            notificationNeeded = true;
                                        }
                                    }
                                }
                            }
                            // The row of the current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves it unchanged.
                            if(isServicePlaylist && isSameStream) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        notificationNeeded = true;
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        notificationNeeded = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    notificationNeeded = true;

                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the downloaded flags are checked.
                    AudioItem playlistItem;
                    String itemUrl;
                    CacheItem cacheItem;
                    int itemCount = activity.playlist.getCount();
                    for(int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            itemUrl = playlistItem.url;
                            if(activity.cacheService.hasItem(itemUrl)) {
                                cacheItem = activity.cacheService.getItem(itemUrl);
                                if(cacheItem.downloaded) {
                                    boolean clearDownloaded = true;
                                    if((hasWritableExternalStorage) && (activity.cacheService != null) && (itemUrl != null) && (itemUrl.length() > 0)) {
                                        File file = new File(activity.cacheService.getItemPath(itemUrl));
                                        if(file.exists()) {
                                            clearDownloaded = false;
                                        }
                                    }
                                    if(clearDownloaded) {
                                        activity.cacheService.setItemDownloaded(itemUrl, false);
                                        notificationNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return notificationNeeded;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean notificationNeeded = (Boolean) result;
            // A cancelled task leaves the list as it is, even if it found changes.
            if(!isCancelled()) {
                if(notificationNeeded) {
                    if(activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Acts only when the service holds this activity's playlist, so broadcasts about another list
     * don't change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist()) {
                if("com.pritarex.annoyingsounds.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pritarex.annoyingsounds.extra.STATE");
                    // The state name comes from the STATE extra; Enum.valueOf throws on an unknown
                    // name.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if(seekBar != null) {
                                // Preparing resets the progress to 0:00 and shows the pause button
                                // before the new track starts.
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing calls updateSeekBar, which sets the new duration and
                            // restarts the progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        case Stopped: {
                            if(seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopping clears the title, unless it already shows the no_track
                            // string.
                            if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        // Rows are redrawn after each state change so the current row shows the
                        // new state.
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.pritarex.annoyingsounds.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // Position updates default to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.pritarex.annoyingsounds.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if("com.pritarex.annoyingsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pritarex.annoyingsounds.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty one that arrives while the service
                    // is stopped and the title is not no_track clears the title instead.
                    if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if("com.pritarex.annoyingsounds.broadcast.TRACK_CHANGED".equals(action)) {

                } else if("com.pritarex.annoyingsounds.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.pritarex.annoyingsounds.extra.ERROR_MESSAGE");
                    if(error != null) {
                        // An error message from the service replaces the title; a null one leaves
                        // it.
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or one that isSame as the old list, so it also gets the new list even where
                // syncServicePlaylist returned early.
                boolean serviceStarted = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio165829_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list takes the stored modes, so a change made while loading is
                    // not lost.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back to the file at once.
                    savePlaylistFile();
                    if(serviceStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list makes the time text blink, as the connection
                    // callback does.
                    if((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be loaded, the list is built again by expansion.
                startPlaylistExpansion();
            } else if("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceStarted = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio165829_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(serviceStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.pritarex.annoyingsounds.Audio165829.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus errorStatus;
                String statusName = intent.getStringExtra("com.pritarex.annoyingsounds.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // Only ERROR_EXPANDING needs a response here, hiding the refresh spinner;
                    // other statuses are ignored.
                    errorStatus = PlaylistStatus.valueOf(statusName);
                    switch(errorStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.pritarex.annoyingsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.pritarex.annoyingsounds.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

}
