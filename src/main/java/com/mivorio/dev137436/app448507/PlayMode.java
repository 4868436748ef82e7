package com.mivorio.dev137436.app448507;

/**
 * How a track is played by default: streamed from its address, or downloaded to the cache first.
 * The names are the values of the DEFAULT_PLAY_MODE list preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
