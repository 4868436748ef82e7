package com.mivorio.dev137436.app448507;

import android.media.MediaMetadataRetriever;

/**
 * Reads what an audio file's own tags say. The tasks differ only in where the audio comes from.
 */
public abstract class TagInfoTask<P> extends InfoTask<P> {

    TagInfoTask(InfoCallback callback) {
        super(callback);
    }

    abstract void setSource(MediaMetadataRetriever retriever, P source);

    @Override
    protected StreamInfo doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            return fromTags(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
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
