/*
 * Runs on the UI thread when the loader returned no info. It closes the progress dialog and shows
 * a long toast, and the dialog fields keep their earlier values.
 */
package com.nordeto.tygamusicofalbum;

import android.widget.Toast;

final class Audio471013_TrackInfoErrorTask implements Runnable {
   final Audio471013 activity;

   Audio471013_TrackInfoErrorTask(Audio471013 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      // Dialog 3 is removed before the message is shown.
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
