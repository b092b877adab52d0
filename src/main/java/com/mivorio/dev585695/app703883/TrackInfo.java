package com.mivorio.dev585695.app703883;

/**
 * A track's artist, album and year, as handed to a {@link TrackInfoCallback}.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
