package com.mivorio.dev585695.app703883;

/**
 * Track-info lookup whose listener the screens' track-info helper classes implement; nothing
 * creates one.
 */
final class TrackInfoLoader {
    /** Gets a lookup's result, or its error: code -1 or -3 is a failed lookup of that url. */
    interface TrackLoadListener {
        void onTrackLoaded(ShoutcastMetadata r);

        void onTrackError(String url, int code);
    }
}
