/*
 * Runnable that fills Audio472457's track-info fields for one item from its title and file alone,
 * then replaces dialog 3 with dialog 2.
 */
package com.nordeto.tygamusicofalbum;

final class Audio472457_ItemTrackInfoTask
implements Runnable {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457_ItemTrackInfoTask(Audio472457 audio472457, AudioItem audioItem) {
        this.activity = audio472457;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The same steps as the album-info callback, with every album field empty and getVolume
        // called before the fields are set.
        this.activity.removeDialog(3);
        this.activity.updateUI();
        this.activity.getVolume();
        this.activity.infoTitle = this.item.title;
        this.activity.infoAlbum = "";
        this.activity.infoArtist = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        // Takes the item's file, which is the track's URL, rather than its cache path.
        this.activity.infoFile = this.item.file;
        this.activity.seekBarChanged();
        // Set before showDialog(2), so the flag already holds when the dialog is created or
        // prepared.
        this.activity.infoDialogRequested = true;
        this.activity.showDialog(2);
    }
}
