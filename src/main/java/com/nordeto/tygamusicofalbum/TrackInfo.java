/*
 * Immutable tag values filled from MediaMetadataRetriever; any of them is null when the file lacks
 * that tag.
 */
package com.nordeto.tygamusicofalbum;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public final String album;
    public final String artist;
    public final String year;
    public final String genre;

    public TrackInfo(String album, String artist, String year, String genre) {
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.genre = genre;
    }
}
