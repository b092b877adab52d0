package com.mivorio.dev585695.app703883;

/**
 * Gets a track's artist, album and year (null when there are none); used by the orphan helpers.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
