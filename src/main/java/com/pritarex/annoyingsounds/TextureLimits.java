package com.pritarex.annoyingsounds;

/**
 * The largest bitmap a hardware canvas draws, as MaxTextureSizeLinearLayout read it; 0 until then.
 */
public final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
