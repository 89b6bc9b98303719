/*
 * Runs on the UI thread when the loaded tags carry no album name. It closes the progress dialog,
 * redraws the list, fills the fields and shows dialog 2.
 */
package com.nordeto.tygamusicofalbum;

/**
 * Opens the track editor with only the item's title and path, leaving artist, album, genre and
 * comment empty
 */
final class Audio472455_ItemTrackInfoTask implements Runnable {

    Audio472455_ItemTrackInfoTask(Audio472455 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.updateUI();
        outer.getVolume();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackPath = item.path;
        // getVolume already ran above, so this write keeps the current level.
        outer.seekBarChanged();
        outer.editingTrack = true;
        outer.showDialog(2);
    }

    final Audio472455 outer;
    final AudioItem item;
}
