package com.pritarex.annoyingsounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a sound list with the play order, the current track and the shuffle and repeat
 * modes. Asset tracks are files in the assets folder named by folder.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /**
     * MANUAL is a press of previous or next; AUTOMATIC is the end of a track, which repeats the
     * track under ONE_TRACK.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    private static Random random;

    String playlistId;
    String title;
    String description;
    String iconName;
    String sourceKey;
    String sourceName;
    String ownerClassName;
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpansionMode expansionMode;
    PlaylistBuilder.BuilderSourceType sourceType;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder = new ArrayList<>();
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        playlistId = builder.playlistId;
        title = builder.title;
        description = builder.description;
        iconName = builder.iconName;
        sourceKey = builder.sourceKey;
        sourceName = builder.sourceName;
        ownerClassName = builder.ownerClassName;
        folder = builder.folder;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        expansionMode = builder.expansionMode;
        sourceType = builder.sourceType;
        items.addAll(builder.items);
        if(shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Rebuilds a playlist from a file that PlaylistFile has read.
     */
    Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            playlistId = json.optString("playlistId", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            iconName = json.optString("iconName", null);
            sourceKey = json.optString("sourceKey", null);
            sourceName = json.optString("sourceName", null);
            ownerClassName = json.optString("ownerClassName", null);
            folder = json.optString("folder", null);
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expansionMode = json.has("expansionMode") ? ExpansionMode.valueOf(json.getString("expansionMode")) : null;
            sourceType = json.has("sourceType") ? PlaylistBuilder.BuilderSourceType.valueOf(json.getString("sourceType")) : null;
            JSONArray jsonItems = json.getJSONArray("items");
            for(int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                AudioItem item = new AudioItem(jsonItem.optString("title", null), jsonItem.getString("url"),
                        jsonItem.optString("description", null), AudioItem.Type.valueOf(jsonItem.getString("type")));
                item.album = jsonItem.optString("album", null);
                item.artist = jsonItem.optString("artist", null);
                item.year = jsonItem.optString("year", null);
                items.add(item);
            }
            JSONArray jsonOrder = json.getJSONArray("shuffleOrder");
            for(int i = 0; i < jsonOrder.length(); i++) {
                shuffleOrder.add(jsonOrder.getInt(i));
            }
            setCurrentIndex(json.getInt("currentIndex"));
        } catch(JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", playlistId).put("title", title).put("description", description).put("iconName", iconName)
                .put("sourceKey", sourceKey).put("sourceName", sourceName).put("ownerClassName", ownerClassName).put("folder", folder)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex);
        if(expansionMode != null) {
            json.put("expansionMode", expansionMode.name());
        }
        if(sourceType != null) {
            json.put("sourceType", sourceType.name());
        }
        JSONArray jsonItems = new JSONArray();
        for(AudioItem item : items) {
            jsonItems.put(new JSONObject().put("title", item.title).put("url", item.url).put("description", item.description)
                    .put("album", item.album).put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", jsonItems).put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    /**
     * Makes sure the shared random source of shuffle() exists.
     */
    static synchronized void checkInitialized() {
        if(random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the sound list has a remote playlist entry, which the playlist manager expands into
     * its tracks; without one the list is built straight from the arrays.
     */
    static boolean isExpandable(Context context) {
        for(String type : context.getResources().getStringArray(R.array.Audio165829_track_types)) {
            if(AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int getCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the current track; other invalid indexes are ignored.
     */
    void setCurrentIndex(int index) {
        if((index == -1) || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same list when the ids match and the tracks have the same addresses in the same order.
     */
    boolean isSame(Playlist other) {
        if(other == null) {
            return false;
        }
        if((other == this)) {
            return true;
        }
        if(!ObjectUtil.equal(playlistId, other.playlistId) || (items.size() != other.items.size())) {
            return false;
        }
        for(int i = 0; i < items.size(); i++) {
            if(!ObjectUtil.equal(items.get(i).url, other.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new random play order over every track.
     */
    void shuffle() {
        checkInitialized();
        List<Integer> order = new ArrayList<>();
        for(int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    private boolean usesShuffleOrder() {
        return (shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder != null) && (shuffleOrder.size() == items.size());
    }

    /**
     * The place of a track in the play order, -1 for none.
     */
    private int orderPosition(int index) {
        if(index == -1) {
            return -1;
        }
        return usesShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    private int trackAt(int position) {
        return usesShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order and returns its index. Past the last track only
     * ALL_TRACKS starts again at the first; otherwise -1 is returned and the current track stays.
     */
    int next(AdvanceMode advanceMode) {
        if(items.isEmpty()) {
            return -1;
        }
        if((advanceMode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            return currentIndex;
        }
        int position = orderPosition(currentIndex) + 1;
        if(position >= items.size()) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index; before the first track only
     * ALL_TRACKS goes round to the last.
     */
    int previous() {
        if(items.isEmpty()) {
            return -1;
        }
        int position = orderPosition(currentIndex) - 1;
        if(position < 0) {
            position = ((repeatMode == RepeatMode.ALL_TRACKS) && (currentIndex != -1)) ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Collects the fields of a playlist and its tracks, either given at once (setTracks) or as the
     * resource arrays (setResources), whose remote playlist entries build() reads into tracks.
     */
    static class PlaylistBuilder {
        /**
         * PENDING until build() starts on resource arrays, RUNNING while it reads them, then
         * RESOURCE_ARRAYS.
         */
        enum BuilderSourceType { PENDING, RUNNING, RESOURCE_ARRAYS }

        String playlistId;
        String title;
        String description;
        String iconName;
        String sourceKey;
        String sourceName;
        String ownerClassName;
        String folder = "sounds";
        ExpansionMode expansionMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        volatile BuilderSourceType sourceType = BuilderSourceType.PENDING;
        private final List<AudioItem> items = new ArrayList<>();
        private String[][] resources;
        private volatile boolean cancelled;

        PlaylistBuilder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        PlaylistBuilder(String playlistId, String sourceName) {
            this.playlistId = playlistId;
            this.sourceName = sourceName;
        }

        private static AudioItem makeItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            String url = files[i];
            AudioItem.Type type = (i < types.length) ? AudioItem.Type.fromName(types[i]) : null;
            if(type == null) {
                type = url.contains("://") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
            }
            return new AudioItem((i < titles.length) ? titles[i] : "", url, (i < descriptions.length) ? descriptions[i] : "", type);
        }

        /**
         * The tracks as they stand in the four parallel arrays.
         */
        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for(int i = 0; i < files.length; i++) {
                items.add(makeItem(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Arrays that build() expands.
         */
        PlaylistBuilder setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            resources = new String[][]{files, titles, descriptions, types};
            return this;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Returns null when cancelled, or when a remote playlist entry can't be read.
         */
        Playlist build() {
            if(resources != null) {
                sourceType = BuilderSourceType.RUNNING;
                items.clear();
                String[] files = resources[0];
                for(int i = 0; (i < files.length) && !cancelled; i++) {
                    AudioItem item = makeItem(files, resources[1], resources[2], resources[3], i);
                    if(item.type == AudioItem.Type.PLAYLIST) {
                        try {
                            items.addAll(readRemotePlaylist(item.url));
                        } catch(IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    } else {
                        items.add(item);
                    }
                }
                if(cancelled) {
                    return null;
                }
                sourceType = BuilderSourceType.RESOURCE_ARRAYS;
            }
            return new Playlist(this);
        }

        /**
         * Reads an M3U or PLS file: each address becomes a remote track, titled by its #EXTINF
         * line or TitleN entry when there is one, else by its address.
         */
        private List<AudioItem> readRemotePlaylist(String url) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            List<String> plsTitles = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String pendingTitle = null;
                for(String line; ((line = reader.readLine()) != null) && !cancelled; ) {
                    line = line.trim();
                    if(line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        pendingTitle = (comma != -1) ? line.substring(comma + 1).trim() : null;
                    } else if(line.matches("(?i)File\\d+=.*")) {
                        tracks.add(new AudioItem(null, line.substring(line.indexOf('=') + 1).trim(), "", AudioItem.Type.REMOTE));
                    } else if(line.matches("(?i)Title\\d+=.*")) {
                        plsTitles.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if((line.length() > 0) && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        tracks.add(new AudioItem(pendingTitle, line, "", AudioItem.Type.REMOTE));
                        pendingTitle = null;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            for(int i = 0; i < tracks.size(); i++) {
                AudioItem track = tracks.get(i);
                if((track.title == null) && (i < plsTitles.size())) {
                    track.title = plsTitles.get(i);
                }
                if(track.title == null) {
                    track.title = track.url;
                }
            }
            return tracks;
        }
    }

    /**
     * The playlist file in app storage, as JSON.
     */
    static class PlaylistFile {
        enum FileState { READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        volatile FileState state;
        long lastModified;
        JSONObject json;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that is not a
         * playlist; a read whose state is set to CANCELLED meanwhile stops early.
         */
        void load(Context context, String name) throws IOException {
            state = FileState.READING;
            File file = context.getFileStreamPath(name);
            InputStream in = context.openFileInput(name);
            lastModified = file.lastModified();
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                char[] buffer = new char[4096];
                for(int n; (n = reader.read(buffer)) != -1; ) {
                    if(state == FileState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(text.toString());
            } catch(JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Bad playlist file " + name, e);
            }
            state = FileState.READ;
        }

        void write(DataOutputStream out) throws IOException {
            try {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch(JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * True when the read or write was stopped by a CANCELLED state.
         */
        boolean hasFailed() {
            return state == FileState.CANCELLED;
        }
    }
}
