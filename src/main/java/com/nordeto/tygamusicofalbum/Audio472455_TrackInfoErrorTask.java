/*
 * Runs on the UI thread when the loader returned no info; the dialog fields keep their earlier
 * values.
 */
package com.nordeto.tygamusicofalbum;

import android.widget.Toast;

final class Audio472455_TrackInfoErrorTask implements Runnable {

    Audio472455_TrackInfoErrorTask(Audio472455 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio472455 outer;
}
