package com.quariria.songs.bryou;

/**
 * The attribute sets that the app's own views read, as attrs.xml declares them.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        /** adjust (0), heightRatio (1), parentId (2), widthRatio (3). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
