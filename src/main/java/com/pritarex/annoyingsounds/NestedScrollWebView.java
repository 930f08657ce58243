/*
 * A WebView that acts as a nested-scrolling child, forwarding each NestedScrollingChild call to a
 * helper created in both constructors. onTouchEvent splits every vertical drag into a pre-scroll
 * dispatch and a scroll dispatch, so a parent can consume part of the move before and after the
 * view's own share. The event given to the WebView is then shifted by however far the parent moved
 * the view.
 */
package com.pritarex.annoyingsounds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild
{
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	public NestedScrollWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initChildHelper();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initChildHelper();
	}

	/**
	 * Y of the previous touch event, corrected for parent shifts; each move's delta is measured
	 * from it.
	 */
	private int lastTouchY;

	/**
	 * Output array reused for the helper's dispatch calls; index 1 holds the vertical window shift
	 * the parent applied.
	 */
	private final int[] scrollOffset = new int[2];

	/**
	 * Output array for pre-scroll; index 1 holds how much of the vertical delta the parent
	 * consumed.
	 */
	private final int[] scrollConsumed = new int[2];

	/**
	 * Total vertical shift the parent has applied during the current gesture; it is reset on
	 * ACTION_DOWN and added to each incoming event's location.
	 */
	private int nestedYOffset;

	private android.support.v4.view.NestedScrollingChildHelper childHelper;

	private void initChildHelper()
	{
		childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
	{
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY)
	{
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
	{
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
	{
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent()
	{
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled()
	{
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean returnValue = false;

		// The copy is the one shifted by parent offsets and handed to the WebView on move events,
		// leaving the original event untouched there.
		MotionEvent eventCopy = MotionEvent.obtain(event);

		final int actionMasked = android.support.v4.view.MotionEventCompat.getActionMasked(event);

		if (actionMasked == MotionEvent.ACTION_DOWN) {
			nestedYOffset = 0;
		}

		int y = (int) event.getY();
		event.offsetLocation(0, nestedYOffset);

		switch (actionMasked) {
			case MotionEvent.ACTION_DOWN: {
				lastTouchY = y;
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				returnValue = super.onTouchEvent(event);
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// Positive when the finger moves up: a last Y of 300 and a current Y of 280 give
				// 20 pixels of scroll toward later content.
				int deltaY = lastTouchY - y;

				// NestedPreScroll
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					eventCopy.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}

				int oldY = getScrollY();
				// The parent's shift is subtracted so that the next delta is measured in the
				// view's moved frame.
				lastTouchY = y - scrollOffset[1];
				// Scroll position cannot go below zero. At scrollY 5 with deltaY -20, newScrollY
				// is 0, dyConsumed is -5 and dyUnconsumed is -15, which is offered to the parent.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;

				// NestedScroll
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
					lastTouchY -= scrollOffset[1];
					eventCopy.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}

				returnValue = super.onTouchEvent(eventCopy);
				eventCopy.recycle();
				break;
			}

			// A finger lift, a cancel or any extra pointer ends the nested scroll before the
			// WebView handles the event.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP: {
				stopNestedScroll();
				returnValue = super.onTouchEvent(event);
				break;
			}
		}


		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled)
	{
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes)
	{
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll()
	{
		childHelper.stopNestedScroll();
	}
}
