package com.mivorio.dev137436.app448507;

/**
 * Tags read from a track.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
