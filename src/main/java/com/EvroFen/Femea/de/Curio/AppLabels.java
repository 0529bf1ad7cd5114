/*
 * Looks up the app's display label: getLabelId reads the resource id from the application info,
 * and getLabel turns that id into text.
 */
package com.EvroFen.Femea.de.Curio;

import android.content.Context;

/**
 * The app's display name, which the screens put into their "listening to" share text.
 */
final class AppLabels {

    private AppLabels() {
    }

    /** String resource id of the app's label, as the manifest gives it. */
    static int getLabelId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource
        // reference.
        return context.getApplicationInfo().labelRes;
    }

    /** The label text of a string resource id from getLabelId. */
    static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
