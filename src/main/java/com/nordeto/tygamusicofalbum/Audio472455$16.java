package com.nordeto.tygamusicofalbum;

/**
 * Hands track info for item to Audio472455, and records folder results
 */
final class Audio472455$16 implements TrackInfoLoader.TrackInfoListener {

    Audio472455$16(Audio472455 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.onTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only result codes -3 and -1 record the folder path; other codes are ignored
        if(i == -3 || i == -1)
            outer.folderPath = s;
    }

    final Audio472455 outer;
    final AudioItem item;
}
