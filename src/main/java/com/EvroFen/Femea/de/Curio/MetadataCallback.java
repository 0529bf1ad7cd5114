package com.EvroFen.Femea.de.Curio;

import java.util.HashMap;

/**
 * Result of a track-info lookup (a MetadataTask), delivered on the main thread.
 */
public interface MetadataCallback {
    /**
     * @param statusCode the HTTP status of the status page, 0 for a file read, -1 on failure
     * @param metadata   "title", "artist", "album" and "year" of a file or asset, null if unread
     * @param html       the stream's status page, null if not fetched
     * @param scInfo     the stream's SHOUTcast status, null if not fetched or unreadable
     */
    void onMetadataReady(int statusCode, HashMap<String, String> metadata, String html, ShoutcastInfo scInfo);
}
