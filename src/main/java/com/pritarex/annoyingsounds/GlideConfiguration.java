/*
 * Configures Glide as it builds its instance: decoded images prefer the ARGB_8888 format, and no
 * extra components are registered.
 */
package com.pritarex.annoyingsounds;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder)
    {
        // ARGB_8888 keeps an alpha channel and 8 bits per colour channel, using four bytes per
        // pixel.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide)
    {
    }
}
