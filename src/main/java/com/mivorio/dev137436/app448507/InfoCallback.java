/*
 * Callback handed the stream info found, with its audio item or null.
 */
package com.mivorio.dev137436.app448507;

public interface InfoCallback {
    void statusCallback(AudioItem item, StreamInfo info);
}
