package com.mivorio.dev585695.app703883;

import android.media.MediaMetadataRetriever;

/**
 * Track info: a live stream's Shoutcast status (listeners, bitrate, song title) or a file's tags.
 * {@link #empty()} is one shared instance that stands for "no info" and is compared by reference.
 */
class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata((String) null);

    /** Not 0 while the stream is online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String title;
    String artist;
    String album;
    String year;
    String description = "";
    private final String songTitle;

    /** A stream's status with the song it is playing. */
    ShoutcastMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /** A file's tags; a missing tag stays null, and the song title is the title tag. */
    ShoutcastMetadata(MediaMetadataRetriever tags) {
        title = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        songTitle = title;
    }

    /** A file's tags, or null if it holds none of the title, artist, album and year tags. */
    static ShoutcastMetadata ofTags(MediaMetadataRetriever tags) {
        ShoutcastMetadata file = new ShoutcastMetadata(tags);
        return file.title == null && file.artist == null && file.album == null && file.year == null ? null : file;
    }

    String getSongTitle() {
        return songTitle == null ? "" : songTitle;
    }

    static ShoutcastMetadata empty() {
        return EMPTY;
    }
}
