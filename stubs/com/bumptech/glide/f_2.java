// Stand-in for Glide 3's builder (com.bumptech.glide.GlideBuilder, known to the app only under its
// obfuscated name f_2). It is a stand-in: it only holds the option a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * The image loader's builder; g is the decode format (Glide's real DecodeFormat).
 */
public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
