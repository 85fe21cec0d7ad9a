/*
 * Exposes the generated AspectRatioImageView attribute array through a nested holder; neither
 * class can be instantiated and neither holds state.
 */
package com.mivorio.dev27966.app213835;

/** Hands the views their styleable attribute arrays (declared in res/values/attrs.xml). */
public final class StyleableAttrs {

    private StyleableAttrs() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** Indices: 0 fit (flags fitWidth 1, fitHeight 2), 1 heightRatio, 2 parentId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
