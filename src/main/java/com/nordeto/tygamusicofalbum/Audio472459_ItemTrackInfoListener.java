/*
 * Bridges TrackInfoLoader's callbacks to Audio472459: a result goes to the activity's onTrackInfo
 * with the item it was made for, and an error message goes to trackInfoError.
 */
package com.nordeto.tygamusicofalbum;

/**
 * Receives the lookup result for the single item captured at construction.
 */
final class Audio472459_ItemTrackInfoListener implements TrackInfoLoader.TrackInfoListener {
     final Audio472459 outer;

     final AudioItem item;

     Audio472459_ItemTrackInfoListener(Audio472459 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

     @Override
     public final void onTrackInfo(TrackInfo trackinfo) {
        // Passes the captured item so the result stays tied to the item that was requested.
        outer.onTrackInfo(item, trackinfo);
    }

     @Override
     public final void onError(String message, int code) {
        // Only codes -1 and -3 store the message. Code -2 and any other code return without
        // changing trackInfoError.
        switch (code) {
       case -3: 
       case -1: 
            break;
       case -2: 
       default:
            return;
        }
        // A later error with code -1 or -3 overwrites an earlier message, and this listener never
        // clears it.
        outer.trackInfoError = message;
    }
}
