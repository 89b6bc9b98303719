package com.nordeto.tygamusicofalbum;

/**
 * Fallback that fills the track fields without album info; the album fields and comment are left
 * empty.
 */
final class Audio472452$18 implements Runnable {
   final Audio472452 activity;
   final AudioItem item;
   
   Audio472452$18(Audio472452 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Audio472452.access$5300(activity);
      Audio472452.access$5500(activity);
      activity.trackTitle = item.title;
      activity.albumTitle = "";
      activity.albumArtist = "";
      activity.albumDetails = "";
      activity.trackComment = "";
      activity.trackDescription = item.description;
      Audio472452.access$5100(activity);
      // Same end state as the album callback with null info, though access$5500 runs before the
      // fields are filled here.
      activity.trackInfoReady = true;
      activity.showDialog(2);
   }
}
