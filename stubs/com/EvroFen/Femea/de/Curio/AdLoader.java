/*
 * Neither method contacts any ad service, and loadContentAd ignores the activity.
 */
package com.EvroFen.Femea.de.Curio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for an ad service. The project has no ad SDK, so no ad is ever requested or shown: the
 * screens' ad container (contentAdLayout) is left empty and hidden.
 */
final class AdLoader {

    private AdLoader() {
    }

    /** Would load a content ad into the container (which may be null); here it stays empty. */
    static void loadContentAd(Activity activity, LinearLayout adContainer) {
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    /** Would refresh the loaded ads when a screen restarts; there are none to refresh. */
    static void resume() {
    }
}
