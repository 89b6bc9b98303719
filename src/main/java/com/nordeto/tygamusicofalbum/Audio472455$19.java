package com.nordeto.tygamusicofalbum;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {

    Audio472455$19(Audio472455 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio472455 outer;
}
