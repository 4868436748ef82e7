/*
 * Points a MediaMetadataRetriever at a remote URI with an empty header map, so the inherited tag
 * reading works over the network.
 */
package com.mivorio.dev137436.app448507;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class RemoteInfoTask extends TagInfoTask<String> {

    public RemoteInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
