/*
 * Immutable album tags that AlbumActivity.onTrackInfo builds from a TrackInfo and hands to a
 * subclass callback.
 */
package com.nordeto.tygamusicofalbum;

/**
 * What the track-info dialog shows of a track's album.
 */
public class AlbumInfo {
    public final String album;
    public final String artist;
    public final String year;
    public final String genre;
    /**
     * Comes from the album playlist's description, not from the track's tags.
     */
    public final String details;

    public AlbumInfo(String album, String artist, String year, String genre, String details) {
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.genre = genre;
        this.details = details;
    }
}
