/*
 * One-method callback through which an AlbumInfo result is delivered.
 */
package com.nordeto.tygamusicofalbum;

interface TrackInfoCallback {
    void onAlbumInfo(AlbumInfo info);
}
