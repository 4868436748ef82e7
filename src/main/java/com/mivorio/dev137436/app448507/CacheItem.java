/*
 * A mutable record that the cache map fills in place. Its package-visible fields default to no
 * file name, status NONE, not downloaded and zero progress and position.
 */
package com.mivorio.dev137436.app448507;

/**
 * What the cache keeps for one track's uri.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String fileName = "";
    CacheStatus status = CacheStatus.NONE;
    boolean downloaded;
    int progress;
    int playbackPosition;

    public static CacheItem empty() {
        return EMPTY;
    }
}
