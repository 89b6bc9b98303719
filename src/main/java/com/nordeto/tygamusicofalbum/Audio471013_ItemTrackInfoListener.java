/*
 * Given to a TrackInfoLoader for one long-pressed item. Results go straight to
 * AlbumActivity.onTrackInfo on the loader thread, and errors only set a field and close no dialog.
 */
package com.nordeto.tygamusicofalbum;

/**
 * Listener bound to one activity and item; it forwards track info and records error messages.
 */
final class Audio471013_ItemTrackInfoListener implements TrackInfoLoader.TrackInfoListener {
   final Audio471013 activity;
   final AudioItem item;
   
   Audio471013_ItemTrackInfoListener(Audio471013 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      activity.onTrackInfo(item, info);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 store the message; every other code is ignored.
      switch(code) {
      case -3:
      case -1:
         activity.trackInfoError = message;
      // Cases -3 and -1 fall through into this empty default, which ends the switch.
      default:
      }
   }
}
