/*
 * Relays one TrackInfoLoader's callbacks for a single track to an Audio472461 screen. A result is
 * forwarded together with the item it belongs to, and an error message is kept in the screen's
 * trackInfoError field.
 */
package com.nordeto.tygamusicofalbum;

final class ItemTrackInfoListener implements TrackInfoLoader.TrackInfoListener {
    final Audio472461 audio;
    final AudioItem item;

    ItemTrackInfoListener(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.onTrackInfo(item, ti);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -1 and -3 record the message. All other codes are ignored.
        if (code == -1 || code == -3) {
            audio.trackInfoError = message;
        }

    }
}
