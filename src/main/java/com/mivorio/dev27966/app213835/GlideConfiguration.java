package com.mivorio.dev27966.app213835;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel with full alpha, trading memory for colour quality.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
