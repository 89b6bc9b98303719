/*
 * Runnable that shows Audio472459's track-info dialog for one item using only its title and cached
 * path, with artist, album, year and comment set empty.
 */
package com.nordeto.tygamusicofalbum;

final class Audio472459_ItemTrackInfoTask implements Runnable {
     final Audio472459 outer;

     final AudioItem item;

     Audio472459_ItemTrackInfoTask(Audio472459 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

     @Override
     public final void run() {
        outer.removeDialog(3);
        outer.updateUI();
        // Here getVolume runs before the fields are filled, while the album-info callback calls it
        // after infoReady is set.
        outer.getVolume();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.seekBarChanged();
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
