/*
 * A Runnable that fills an Audio472461's track fields from one AudioItem. Artist, album, notes and
 * comment are left empty, then dialog 3 is removed and dialog 2 is shown.
 */
package com.nordeto.tygamusicofalbum;

final class ItemTrackInfoTask implements Runnable {
    final Audio472461 audio;
    final AudioItem item;

    ItemTrackInfoTask(Audio472461 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.updateUI();
        audio.getVolume();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackNotes = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.seekBarChanged();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
