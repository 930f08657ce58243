package com.pritarex.annoyingsounds;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(final GlideBuilder builder)
    {
        // ARGB_8888 keeps four bytes per pixel, so a 100x100 bitmap takes 40,000 bytes.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
