/*
 * Given to a TrackInfoLoader for one long-pressed track. It forwards results on the loader thread,
 * and errors close no dialog.
 */
package com.nordeto.tygamusicofalbum;

/**
 * Hands track info for item to Audio472455, and records error messages
 */
final class Audio472455_ItemTrackInfoListener implements TrackInfoLoader.TrackInfoListener {

    Audio472455_ItemTrackInfoListener(Audio472455 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.onTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; other codes are ignored
        if(code == -3 || code == -1)
            outer.trackInfoError = message;
    }

    final Audio472455 outer;
    final AudioItem item;
}
