package com.mivorio.dev540217.app737912;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 glideBuilder) {
        // PREFER_ARGB_8888 favours four bytes per pixel with full alpha over smaller formats.
        glideBuilder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
