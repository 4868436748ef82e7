package com.mivorio.dev137436.app448507;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a StreamInfo in the background and hands it to the callback. A failure gives
 * StreamInfo.empty(); a cancelled task reports nothing.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    private final InfoCallback callback;

    InfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.statusCallback(null, info);
    }

    /**
     * The tags as the retriever reads them: title, artist and album as the name, the bitrate in
     * kbit/s. No tags at all gives StreamInfo.empty().
     */
    static StreamInfo fromTags(MediaMetadataRetriever retriever) {
        StringBuilder name = new StringBuilder();
        for (int key : new int[] { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM }) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                name.append(name.length() > 0 ? " - " : "").append(value);
            }
        }
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (name.length() == 0 && bitrate == null) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        info.name = name.toString();
        info.online = 1;
        info.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return info;
    }
}
