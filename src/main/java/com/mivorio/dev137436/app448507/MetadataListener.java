/*
 * Callback that receives one track's metadata as a single object.
 */
package com.mivorio.dev137436.app448507;

public interface MetadataListener {
    void onMetadata(TrackMetadata metadata);
}
