/*
 * A metadata lookup for a single file or URL: read opens a retriever on it, copies four tags into
 * the result map and marks success with status 0. readTags is static, so a retriever already
 * pointed at a source can be read the same way.
 */
package com.EvroFen.Femea.de.Curio;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year of a file path or URL with MediaMetadataRetriever.
 */
public class FileInfoTask extends MetadataTask<String> {
    public FileInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    void read(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(Uri.parse(uri).getPath());
            }
            metadata = readTags(retriever);
            // Set only after the tags are read, so a source that fails leaves the base value -1.
            statusCode = 0;
        } finally {
            retriever.release();
        }
    }

    /** The retriever's title, artist, album and year, null where a tag is missing. */
    static HashMap<String, String> readTags(MediaMetadataRetriever retriever) {
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        metadata.put("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        metadata.put("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        metadata.put("year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return metadata;
    }
}
