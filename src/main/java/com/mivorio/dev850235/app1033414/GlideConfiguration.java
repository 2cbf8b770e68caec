package com.mivorio.dev850235.app1033414;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Requests PREFER_ARGB_8888 decoding on the builder passed in.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
