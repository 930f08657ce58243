/*
 * Copies the canvas's maximum bitmap width and height into the static TextureLimits fields during
 * the layout's first draw. This happens only on API 14 or later and only when that canvas is
 * hardware-accelerated; afterwards the layout stops drawing.
 */
package com.pritarex.annoyingsounds;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Drawing has to be enabled so that onDraw runs at least once to sample the limits.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if(canvas.isHardwareAccelerated())
			{
				TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Turning drawing off after one pass means later frames skip onDraw, so the limits are
		// read at most once.
		setWillNotDraw(true);
	}
}
