/*
 * Copies album info for one AudioItem into the track fields of an Audio472461, then removes dialog
 * 3 and shows dialog 2.
 */
package com.nordeto.tygamusicofalbum;

final class AlbumInfoCallback implements TrackInfoCallback {
    final Audio472461 audio;
    final AudioItem item;

    AlbumInfoCallback(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onAlbumInfo(AlbumInfo albumInfo) {
        audio.removeDialog(3);
        audio.updateUI();
        audio.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and notes blanked so no earlier
        // track's values remain.
        if (albumInfo != null) {
            audio.trackArtist = albumInfo.artist;
            audio.trackAlbum = albumInfo.album;
            audio.trackNotes = albumInfo.details;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackNotes = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.seekBarChanged();
        audio.showingTrackInfo = true;
        audio.getVolume();
        audio.showDialog(2);
    }
}
