/*
 * Keeps one CacheItem per source URI and tells a single listener when an item's state really
 * changes. Setters create the item on first use, while getters fall back to CacheItem.empty()
 * without recording anything. Download paths are built from the URI's hash under the external
 * cache folder, and the map is written to and rebuilt from a Parcel in the same field order.
 */
package com.pritarex.annoyingsounds;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by source URI. Files go to the app's folder on external storage; the map
 * travels as a Parcelable to AudioCacheSaver and back from AudioCacheLoader.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so the parcel, and the map rebuilt from it, list items
     * in the order they were first recorded.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheStoreListener listener;

    public AudioCacheMap() {
    }

    /**
     * Every setter goes through here, so setting any field also makes hasItem true for that URI.
     */
    private CacheItem createItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        if(item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void changeStatus(String fromUri, CacheItem item, CacheItem.CacheState status) {
        // Setting the state an item already has is not reported, so the listener hears only real
        // transitions.
        if(item.state != status) {
            item.state = status;
            if(listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Unknown URIs read as CacheItem.empty(), so isCached, getItemStatus and getItemPath
        // return its values instead of failing.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pritarex.annoyingsounds/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheStoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemPosition(String fromUri, int position) {
        createItem(fromUri).position = position;
    }

    @Override
    public void setItemPositionStatus(String fromUri, int position, CacheItem.CacheState status) {
        CacheItem item = createItem(fromUri);
        item.position = position;
        changeStatus(fromUri, item, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheState status) {
        changeStatus(fromUri, createItem(fromUri), status);
    }

    @Override
    public void setItemPath(String fromUri, String path) {
        createItem(fromUri).path = path;
    }

    @Override
    public void setItemDownloaded(String fromUri, boolean downloaded) {
        createItem(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getItemStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The file name keeps the URL's extension so players can tell the format: a hash of the URL,
     * then the extension, for example "5f2a1c.mp3".
     */
    @Override
    public String getTempPath(String fromUri) {
        String name = Integer.toHexString(fromUri.hashCode());
        String lastSegment = fromUri.substring(fromUri.lastIndexOf('/') + 1);
        int query = lastSegment.indexOf('?');
        if(query != -1) {
            lastSegment = lastSegment.substring(0, query);
        }
        int dot = lastSegment.lastIndexOf('.');
        if(dot != -1) {
            name += lastSegment.substring(dot);
        }
        return new File(getCachePath(), name).getPath();
    }

    @Override
    public String createTempPath(String fromUri) {
        createItem(fromUri);
        return getTempPath(fromUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: a count, then per item its key, path, position, state name and downloaded as 0
        // or 1; CREATOR reads exactly this order, so both must change together.
        dest.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.position);
            // The state is stored by name, so renaming a CacheState constant makes valueOf throw
            // when an older file is read, which AudioCacheLoader answers with ERROR.
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for(int i = 0, n = source.readInt(); i < n; i++) {
                // createItem is reused, so a key repeated in the data overwrites its earlier entry
                // instead of adding a second one.
                CacheItem item = map.createItem(source.readString());
                item.path = source.readString();
                item.position = source.readInt();
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
