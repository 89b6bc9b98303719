/*
 * Runs on the UI thread when the loaded tags have no album name. It closes the progress dialog,
 * redraws the list, fills only the title and description and shows dialog 2.
 */
package com.nordeto.tygamusicofalbum;

/**
 * Fallback that fills the track fields without album info; the album fields and comment are left
 * empty.
 */
final class Audio472452_ItemTrackInfoTask implements Runnable {
   final Audio472452 activity;
   final AudioItem item;
   
   Audio472452_ItemTrackInfoTask(Audio472452 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.updateUI();
      activity.getVolume();
      activity.trackTitle = item.title;
      activity.albumTitle = "";
      activity.albumArtist = "";
      activity.albumDetails = "";
      activity.trackComment = "";
      activity.trackDescription = item.description;
      // Writes the bar to the stream; getVolume ran earlier, so the bar already matches the
      // current level.
      activity.seekBarChanged();
      // Same end state as the album callback with null info, though getVolume runs before the
      // fields are filled here.
      activity.trackInfoReady = true;
      activity.showDialog(2);
   }
}
