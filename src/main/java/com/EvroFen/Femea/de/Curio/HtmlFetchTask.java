/*
 * A MetadataTask whose read derives the status page URL from the stream URL, fetches the page, and
 * fills statusCode, html and scInfo for the callback.
 */
package com.EvroFen.Femea.de.Curio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast v1 status page, http://host:port/7.html on the stream's own
 * server, and parses it into a ShoutcastInfo (null when the page cannot be had or read).
 */
public class HtmlFetchTask extends MetadataTask<String> {

    /** Receives a stream's status, or the stream uri and an error code (-1 or -3: page unusable). */
    public interface PlaylistLoadListener {
        void onInfoLoaded(ShoutcastInfo info);

        void onError(String uri, int code);
    }

    public HtmlFetchTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    void read(String streamUri) throws Exception {
        URL stream = new URL(streamUri);
        HttpURLConnection conn = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // A SHOUTcast server answers a non-browser client with the stream instead of the page.
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            // A non-200 code reaches the callback as the status, with html and scInfo left null.
            statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops early once the task is cancelled; whatever arrived is still
                // decoded and parsed below.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                }
                html = out.toString("UTF-8");
                scInfo = ShoutcastInfo.parse(html);
            }
        } finally {
            conn.disconnect();
        }
    }
}
