/*
 * Callback that takes album info for one captured Audio472459 item and copies it, with the item's
 * title and cached path, into the activity's info fields. It removes dialog 3 before this and
 * shows dialog 2 after.
 */
package com.nordeto.tygamusicofalbum;

final class Audio472459_AlbumInfoCallback implements TrackInfoCallback {
     final Audio472459 outer;

     final AudioItem item;

     Audio472459_AlbumInfoCallback(Audio472459 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

     /**
      * With null album info, artist, album and year become empty strings rather than null. The
      * comment is always cleared.
      */
     @Override
     public final void onAlbumInfo(AlbumInfo albuminfo) {
        outer.removeDialog(3);
        outer.updateUI();
        outer.infoTitle = item.title;
        if (albuminfo != null) {
            outer.infoArtist = albuminfo.artist;
            outer.infoAlbum = albuminfo.album;
            outer.infoYear = albuminfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        // This is the cached path, which AudioItem keeps empty until the cache knows it, so the
        // dialog can show an empty path.
        outer.infoPath = item.path;
        outer.seekBarChanged();
        // All fields are filled before infoReady is set and dialog 2 is shown, so the dialog reads
        // complete values.
        outer.infoReady = true;
        outer.getVolume();
        outer.showDialog(2);
    }
}
