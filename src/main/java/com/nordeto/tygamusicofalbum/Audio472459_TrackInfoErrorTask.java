/*
 * Runnable that removes Audio472459's dialog 3 and shows a long toast saying the track info is
 * unavailable.
 */
package com.nordeto.tygamusicofalbum;

import android.widget.Toast;

final class Audio472459_TrackInfoErrorTask implements Runnable {
     final Audio472459 outer;

     Audio472459_TrackInfoErrorTask(Audio472459 audio) {
        outer = audio;
    }

     @Override
     public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
