/*
 * Runnable that removes Audio472457's dialog 3 and shows a long toast saying the track info could
 * not be got.
 */
package com.nordeto.tygamusicofalbum;

import android.widget.Toast;

final class Audio472457_TrackInfoErrorTask
implements Runnable {
    final Audio472457 activity;

    Audio472457_TrackInfoErrorTask(Audio472457 audio472457) {
        this.activity = audio472457;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
