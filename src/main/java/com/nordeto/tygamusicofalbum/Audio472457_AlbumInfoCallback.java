/*
 * Created on the loader thread by AlbumActivity.onTrackInfo and run on the UI thread once an album
 * name is found. It copies the item's title and file name and the album, artist and year from the
 * tags into Audio472457. It then syncs the volume and shows dialog 2, whose text onPrepareDialog
 * builds from those fields.
 */
package com.nordeto.tygamusicofalbum;

final class Audio472457_AlbumInfoCallback
implements TrackInfoCallback {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457_AlbumInfoCallback(Audio472457 audio472457, AudioItem audioItem) {
        this.activity = audio472457;
        this.item = audioItem;
    }

    @Override
    public final void onAlbumInfo(AlbumInfo albumInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.updateUI();
        this.activity.infoTitle = this.item.title;
        // A null albumInfo leaves album, artist and year empty, so only the title and file carry
        // values.
        if (albumInfo != null) {
            this.activity.infoAlbum = albumInfo.album;
            this.activity.infoArtist = albumInfo.artist;
            // The year comes from the track's tags through onTrackInfo, not from the playlist.
            this.activity.infoYear = albumInfo.year;
        } else {
            this.activity.infoAlbum = "";
            this.activity.infoArtist = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        // This is item.file, the name from the files array, not the cache path held in item.path.
        this.activity.infoFile = this.item.file;
        // Writes the bar's position to the stream; getVolume below reads the level back into the
        // bar.
        this.activity.seekBarChanged();
        // The flag is set before showDialog(2) is called.
        this.activity.infoDialogRequested = true;
        this.activity.getVolume();
        this.activity.showDialog(2);
    }
}
