/*
 * Relays a track-info lookup for one captured item to Audio472457: a result goes to the activity's
 * onTrackInfo together with that item, and an error message goes to its trackInfoError field.
 */
package com.nordeto.tygamusicofalbum;

final class Audio472457_ItemTrackInfoListener
implements TrackInfoLoader.TrackInfoListener {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457_ItemTrackInfoListener(Audio472457 audio472457, AudioItem audioItem) {
        this.activity = audio472457;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; every other code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        // The message is only stored; nothing in this listener shows it to the user.
        this.activity.trackInfoError = message;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.onTrackInfo(this.item, trackInfo);
    }
}
