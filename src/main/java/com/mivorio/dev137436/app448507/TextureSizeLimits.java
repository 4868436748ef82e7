package com.mivorio.dev137436.app448507;

/**
 * The largest bitmap the hardware canvas takes, as MaxTextureSizeLinearLayout records it; 0 until
 * then.
 */
public final class TextureSizeLimits {

    public static int maxWidth;
    public static int maxHeight;

    private TextureSizeLimits() {
    }
}
