/*
 * Mutable holder for one playlist track; AudioService compares both file and path with the playing
 * URI when it looks for the next track.
 */
package com.nordeto.tygamusicofalbum;

/**
 * One track of a playlist. file is the track's URL; path is where the cache stored it, empty
 * until known.
 */
public class AudioItem {
    public String title;
    public String description;
    public String file;
    public String path = "";
    public String type;

    public AudioItem(String title, String description, String file, String type) {
        this.title = title;
        this.description = description;
        this.file = file;
        this.type = type;
    }
}
