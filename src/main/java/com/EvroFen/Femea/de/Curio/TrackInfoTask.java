/*
 * Fills the metadata and statusCode fields inherited from MetadataTask by running
 * MediaMetadataRetriever over one asset and handing it to FileInfoTask.readTags.
 */
package com.EvroFen.Femea.de.Curio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title, artist, album and year of an asset track from its file descriptor, which it
 * closes afterwards.
 */
public class TrackInfoTask extends MetadataTask<AssetFileDescriptor> {
    public TrackInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    void read(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's own bytes out of the larger file the descriptor
            // points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            metadata = FileInfoTask.readTags(retriever);
            // Set only after readTags returns, so an exception leaves statusCode unchanged.
            statusCode = 0;
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
