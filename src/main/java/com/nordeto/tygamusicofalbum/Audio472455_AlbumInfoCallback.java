/*
 * Built on the loader thread by AlbumActivity.onTrackInfo when an album name exists, and run on
 * the UI thread. It fills the tag fields of Audio472455 from the album info and the item, syncs
 * the volume and shows dialog 2.
 */
package com.nordeto.tygamusicofalbum;

final class Audio472455_AlbumInfoCallback implements TrackInfoCallback {

    Audio472455_AlbumInfoCallback(Audio472455 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    /**
     * Fills the track editor from album info, or blanks artist, album and genre when albuminfo is
     * null. Title and path always come from item, and editingTrack is set before dialog 2 is shown
     */
    @Override
    public final void onAlbumInfo(AlbumInfo albuminfo) {
        outer.removeDialog(3);
        outer.updateUI();
        outer.trackTitle = item.title;
        if(albuminfo != null)
        {
            outer.trackArtist = albuminfo.artist;
            outer.trackAlbum = albuminfo.album;
            outer.trackGenre = albuminfo.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        // playTrack sets item.path when it finds the track cached, so this line shows that cache
        // path.
        outer.trackPath = item.path;
        // Writes the bar to the stream; getVolume below reads the level back into the bar.
        outer.seekBarChanged();
        outer.editingTrack = true;
        outer.getVolume();
        outer.showDialog(2);
    }

    final Audio472455 outer;
    final AudioItem item;
}
