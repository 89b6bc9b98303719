/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the Audio472461 as its Context.
 */
package com.nordeto.tygamusicofalbum;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio472461 audio;

    TrackInfoErrorTask(Audio472461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
