package com.EvroFen.Femea.de.Curio;

/**
 * Attribute arrays of the app's own views, as obtainStyledAttributes takes them.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        /** Indices: 0 fit (flags width 1, height 2), 1 heightRatio, 2 parentViewId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
