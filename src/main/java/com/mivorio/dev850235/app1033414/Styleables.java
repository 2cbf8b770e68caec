package com.mivorio.dev850235.app1033414;

/**
 * Holds the attribute arrays that custom views read with obtainStyledAttributes, so the views do
 * not name R.styleable themselves.
 */
final class Styleables {

    /**
     * The attributes of AspectRatioImageView (res/values/attrs.xml), in index order: 0 ratioFlags,
     * 1 ratioHeight, 2 ratioTarget, 3 ratioWidth.
     */
    static final class AspectRatioImageViewStyleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
