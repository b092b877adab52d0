package com.mivorio.dev585695.app703883;

/**
 * Gets a track's artist, album and year (null when there are none); used by the screens'
 * track-info helper classes.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
