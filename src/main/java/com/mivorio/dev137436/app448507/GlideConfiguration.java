package com.mivorio.dev137436.app448507;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that sets the builder's decode format.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 gives full colour quality at four bytes per pixel, twice the memory of
        // RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
