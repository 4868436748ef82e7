/*
 * Called with a uri and the status just set for it.
 */
package com.mivorio.dev137436.app448507;

public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}
