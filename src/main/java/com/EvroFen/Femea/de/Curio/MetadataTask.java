/*
 * Subclasses implement read to fill statusCode, metadata, html and scInfo. doInBackground runs it
 * on the first source only and swallows any exception after printing it, so the callback then gets
 * whatever fields were already set, with statusCode -1 unless read changed it.
 */
package com.EvroFen.Femea.de.Curio;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Base of the track-info lookups: reads one source of type P on a worker thread and hands the
 * result to its MetadataCallback on the main thread. A cancelled task reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
    private final MetadataCallback callback;
    int statusCode = -1;
    HashMap<String, String> metadata;
    String html;
    ShoutcastInfo scInfo;

    MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    /** Fills the result fields from the source. */
    abstract void read(P source) throws Exception;

    @Override
    protected Void doInBackground(P... sources) {
        try {
            read(sources[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        callback.onMetadataReady(statusCode, metadata, html, scInfo);
    }
}
