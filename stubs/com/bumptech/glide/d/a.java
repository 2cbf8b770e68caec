// Stand-in for Glide 3's module interface (com.bumptech.glide.module.GlideModule, known to the app
// only under its obfuscated name d.a). It is a stand-in: Glide's own module loading does not use it.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * A module that applies options to the image loader's builder.
 */
public interface a {
    void a(f_2 builder);
}
