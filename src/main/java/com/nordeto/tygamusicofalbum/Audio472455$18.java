package com.nordeto.tygamusicofalbum;

/**
 * Opens the track editor with only the item's title and path, leaving artist, album, genre and
 * comment empty
 */
final class Audio472455$18 implements Runnable {

    Audio472455$18(Audio472455 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio472455.access$5300(outer);
        Audio472455.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        Audio472455.access$5100(outer);
        outer.editingTrack = true;
        outer.showDialog(2);
    }

    final Audio472455 outer;
    final AudioItem item;
}
