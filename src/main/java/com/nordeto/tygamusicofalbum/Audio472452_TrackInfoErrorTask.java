/*
 * Runs on the UI thread when the loader returned no info. It closes the progress dialog and shows
 * a long toast, and leaves the dialog fields as they were.
 */
package com.nordeto.tygamusicofalbum;

import android.widget.Toast;

final class Audio472452_TrackInfoErrorTask implements Runnable {
   final Audio472452 activity;

   Audio472452_TrackInfoErrorTask(Audio472452 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      // Dialog 3 is removed before the message is shown.
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
