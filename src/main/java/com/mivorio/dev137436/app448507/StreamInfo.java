package com.mivorio.dev137436.app448507;

/**
 * What a station's status page or a track's tags tell about it. empty() is one shared instance
 * that callers compare by reference for "nothing found".
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    String name = "";
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getName() {
        return name;
    }
}
