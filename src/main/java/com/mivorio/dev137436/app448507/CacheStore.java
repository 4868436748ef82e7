/*
 * Declares per-uri reads and writes of a track's cache record, the directory files go in, how a
 * uri maps to a file name, and one listener for status changes. AudioCacheMap implements it.
 */
package com.mivorio.dev137436.app448507;

/**
 * The download cache, keyed by each track's uri.
 */
public interface CacheStore {
    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setStatusListener(CacheStatusListener listener);

    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setFileName(String uri, String fileName);

    void setDownloaded(String uri, boolean downloaded);

    void setPlaybackPosition(String uri, int position);

    boolean contains(String uri);

    boolean isDownloaded(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String generateFileName(String uri);
}
