package com.mivorio.dev585695.app703883;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a remote audio file from its URL. A file that
 * cannot be read gives {@link ShoutcastMetadata#empty()}, one with none of those tags null.
 */
class MetadataFetchTask extends BackgroundTask<String, ShoutcastMetadata> {
    MetadataFetchTask(BackgroundTask.Callback<ShoutcastMetadata> callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return ShoutcastMetadata.ofTags(retriever);
        } catch (RuntimeException e) {
            return ShoutcastMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to report once the tags are read.
            }
        }
    }
}
