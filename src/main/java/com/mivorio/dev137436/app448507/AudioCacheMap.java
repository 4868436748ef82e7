/*
 * Keeps one CacheItem per uri in a HashMap and serves the CacheStore calls from it. Getters answer
 * a shared empty item for an unknown uri without adding it. Every setter goes through entry() and
 * creates one, so contains() turns true only after something was set. The map is written to and
 * rebuilt from a Parcel field by field, which is how AudioCacheSaver and AudioCacheLoader store it
 * in a file.
 */
package com.mivorio.dev137436.app448507;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries in memory. A setter on an unknown uri creates its entry. Files live in the
 * shared music folder, so the cache follows the external storage's state.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not written to the Parcel, so a rebuilt map starts without a listener.
     */
    private CacheStatusListener statusListener;

    /**
     * Get-or-create: a new item starts with CacheItem's defaults and stays in the map.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "com.mivorio.dev137436.app448507").getAbsolutePath();
    }

    @Override
    public void setStatusListener(CacheStatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        // Progress is stored before the status, so the listener that setStatus calls already sees
        // the new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        entry(uri).status = status;
        // Fired on every call, even when the status is unchanged.
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setFileName(String uri, String fileName) {
        entry(uri).fileName = fileName;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public void setPlaybackPosition(String uri, int position) {
        entry(uri).playbackPosition = position;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        String fileName = getFileName(uri);
        // An item with no file name yields "" rather than the bare cache directory.
        return fileName.length() > 0 ? new File(getCacheDirectory(), fileName).getAbsolutePath() : "";
    }

    @Override
    public String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The uri's hash before the name it suggests, so two uris ending in the same name get two
     * files.
     */
    @Override
    public String generateFileName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first, then six values per entry in a fixed order. createFromParcel
        // reads them back in the same order, so changing one side alone breaks files that were
        // already saved.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.fileName);
            // Stored by enum name, so renaming or removing a CacheStatus constant makes older
            // files fail in valueOf on load.
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeInt(item.playbackPosition);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads as many entries as the leading count says. A zero or negative count gives an
            // empty map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.fileName = in.readString();
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.playbackPosition = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
