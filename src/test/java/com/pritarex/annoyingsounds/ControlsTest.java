/*
 * Robolectric checks on custom views and startup setup. NestedScrollWebView is tested handing drag
 * distance to a recording nested-scroll parent. The sound screen's root is tested reading the
 * texture size limits from a hardware canvas into TextureLimits. Glide's decode format is read by
 * reflection.
 */
package com.pritarex.annoyingsounds;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * A nested-scrolling parent that takes vertical scrolls and records what it is offered.
     */
    static class RecordingParent extends FrameLayout {
        /**
         * Calls are stored in the order received, as "pre dy", "scroll consumed unconsumed" and
         * "stop".
         */
        final List<String> calls = new ArrayList<>();

        RecordingParent(Application context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Only the vertical axis is accepted, so a horizontal-only nested scroll is refused.
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            calls.add("pre " + dy);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            calls.add("scroll " + dyConsumed + " " + dyUnconsumed);
        }

        @Override
        public void onStopNestedScroll(View target) {
            calls.add("stop");
        }
    }

    private static MotionEvent event(int action, float y) {
        // Builds a one-pointer event at x 10 and the given y, with the down time equal to the
        // event time.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
    }

    @Test
    public void webViewOffersItsDragToTheParentAndPassesOnWhatItCannotScroll() {
        RecordingParent parent = new RecordingParent(RuntimeEnvironment.getApplication());
        NestedScrollWebView webView = new NestedScrollWebView(parent.getContext(), null);
        parent.addView(webView);
        // The view is scrolled 5 px down, so an upward scroll of 12 can use only 5 of it.
        webView.scrollTo(0, 5);
        webView.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
        assertTrue(webView.hasNestedScrollingParent());
        // Moving from y 100 to 112 gives dy -12. The parent is offered -12 first and takes none.
        // The view scrolls -5 back to the top and passes the other -7 on as unconsumed.
        webView.onTouchEvent(event(MotionEvent.ACTION_MOVE, 112));
        assertEquals(Arrays.asList("pre -12", "scroll -5 -7"), parent.calls);

        // A second pointer going down, with index 1 shifted into the action, ends the nested
        // scroll. The parent records stop and the link to it is dropped.
        webView.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 112));
        assertEquals("stop", parent.calls.get(2));
        assertFalse(webView.hasNestedScrollingParent());
    }

    /**
     * A hardware canvas that allows bitmaps up to the given size.
     */
    private static Canvas hardwareCanvas(int maxWidth, int maxHeight) {
        // The 10x10 bitmap is only backing. The overrides report hardware acceleration and the
        // maximum sizes the root should read.
        return new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return maxWidth;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return maxHeight;
            }
        };
    }

    @Test
    public void soundScreenRootReadsTheTextureLimitsOnItsFirstDraw() {
        AppHost.bindServices();
        Audio165829 screen = Robolectric.buildActivity(Audio165829.class).setup().get();
        MaxTextureSizeLinearLayout root = (MaxTextureSizeLinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Drawing is enabled before the limits are read. Once onDraw has stored them, the view
        // turns drawing off, so later draws skip the work.
        assertFalse(root.willNotDraw());
        // View.draw hands a hardware canvas only to a real render node, so onDraw is called as it would.
        root.onDraw(hardwareCanvas(4096, 2048));
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        assertTrue(root.willNotDraw());
    }

    @Test
    public void glideStartsWithTheAppsDecodeFormat() throws Exception {
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        // Glide.get builds the singleton with the app's configuration. Its private decodeFormat
        // field is then compared to PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
