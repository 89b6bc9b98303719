/*
 * Runs on the UI thread after AlbumActivity.onTrackInfo finds an album name. It closes the
 * progress dialog, redraws the list and copies the track title, the album name, the artist, the
 * details and the track description into the activity. Dialog 2, shown last, takes its text from
 * those fields through onPrepareDialog.
 */
package com.nordeto.tygamusicofalbum;

/**
 * Fills the activity's track and album fields once album info arrives, then shows dialog 2.
 */
final class Audio471013_AlbumInfoCallback implements TrackInfoCallback {
   final Audio471013 activity;
   final AudioItem item;
   
   Audio471013_AlbumInfoCallback(Audio471013 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onAlbumInfo(AlbumInfo info) {
      activity.removeDialog(3);
      activity.updateUI();
      activity.trackTitle = item.title;
      if(info != null) {
         activity.albumTitle = info.album;
         activity.albumArtist = info.artist;
         activity.albumDetails = info.details;
      } else {
         // Missing album info leaves empty strings, not null, in the album fields.
         activity.albumTitle = "";
         activity.albumArtist = "";
         activity.albumDetails = "";
      }

      activity.trackComment = "";
      activity.trackDescription = item.description;
      // Writes the bar's position to the music stream; getVolume below then reads the level back
      // into the bar.
      activity.seekBarChanged();
      // All fields are set before dialog 2 is shown.
      activity.trackInfoReady = true;
      activity.getVolume();
      activity.showDialog(2);
   }
}
