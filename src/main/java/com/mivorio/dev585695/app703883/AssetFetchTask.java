package com.mivorio.dev585695.app703883;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset file, which it closes when done. A file
 * that cannot be read gives {@link ShoutcastMetadata#empty()}, one with none of those tags null.
 */
class AssetFetchTask extends BackgroundTask<AssetFileDescriptor, ShoutcastMetadata> {
    AssetFetchTask(BackgroundTask.Callback<ShoutcastMetadata> callback) {
        super(callback);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return ShoutcastMetadata.ofTags(retriever);
        } catch (RuntimeException e) {
            return ShoutcastMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to report once the tags are read.
            }
            try {
                file.close();
            } catch (IOException ignored) {
                // As above.
            }
        }
    }
}
