package com.mivorio.dev137436.app448507;

/**
 * Attribute arrays that the custom views read, taken from the generated R.
 */
public final class StyleResources {

    private StyleResources() {
    }

    public static final class StyleableAttrs {

        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableAttrs() {
        }
    }
}
