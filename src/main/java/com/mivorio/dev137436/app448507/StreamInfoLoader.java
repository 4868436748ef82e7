package com.mivorio.dev137436.app448507;

/**
 * Callbacks of a stream-info lookup: the result, and status texts along the way.
 */
public interface StreamInfoLoader {

    interface StreamCallback {
        void onStreamInfo(StreamInfo info);

        void onStatusChanged(String status, int type);
    }
}
