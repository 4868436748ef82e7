/*
 * A WebView that takes part in support-library nested scrolling. Each vertical drag is offered to
 * a nested-scrolling parent before and after the page scrolls itself, so the parent can take part
 * of it. All NestedScrollingChild calls are forwarded to a NestedScrollingChildHelper made in the
 * constructors. onTouchEvent tracks the last touch Y and the total distance the parent has moved
 * this view, and it shifts a copy of each event by that distance before the WebView sees it.
 */
package com.mivorio.dev137436.app448507;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Y of the previous touch, adjusted for parent movement; each move's delta is measured from
	 * it.
	 */
	private int lastTouchY;
	/**
	 * Sum of every vertical shift the parent has applied since the last down event.
	 */
	private int nestedOffsetY;
	private android.support.v4.view.NestedScrollingChildHelper childHelper;
	/**
	 * Out-arrays reused on every move so no arrays are allocated; index 1 holds the vertical part.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNestedScroll();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initNestedScroll();
	}

	private void initNestedScroll() {
		childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	// NESTED SCROLL CALLS
	// ===========================================

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		// Checks only touch-type nested scrolls, the same type that startNestedScroll and
		// stopNestedScroll use.
		return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	// WEBVIEW SCROLLING W/ NESTED SCROLL CALLS
	// ========================================

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean returnValue = false;

		MotionEvent trackedEvent = MotionEvent.obtain(event);
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}
		// The raw Y is read before the offset is applied, so deltas are measured in screen terms
		// while the WebView sees locations shifted by how far the parent moved it. The offset goes
		// on the copy, so the caller's event is left as it was.
		int eventY = (int) event.getY();
		trackedEvent.offsetLocation(0, nestedOffsetY);

		// Any action not listed here is not passed to the WebView, and the method returns false
		// for it.
		switch (action) {
			case MotionEvent.ACTION_DOWN:

				lastTouchY = eventY;
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);

				returnValue = super.onTouchEvent(event);

				break;
			case MotionEvent.ACTION_MOVE:

				// A positive value means the finger moved up, so the content should scroll down.
				int deltaY = lastTouchY - eventY;

				// The parent gets first pick. Whatever it consumes is taken off the delta, and any
				// distance it moves this view is added to the event and to the running offset.
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					trackedEvent.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}
				int oldY = getScrollY();
				// Subtracting the parent's movement means the next delta is measured from where
				// the finger now sits inside the moved view.
				lastTouchY = eventY - scrollOffset[1];
				// Clamped only at the top. For example, with oldY 10 and deltaY -30, newScrollY is
				// 0, dyConsumed is -10 and dyUnconsumed is -20, which is offered to the parent.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;

				// Leftover scroll goes to the parent, which may move this view again; that
				// movement is folded into lastTouchY, the event and the offset, as in the
				// pre-scroll step.
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
					lastTouchY -= scrollOffset[1];
					trackedEvent.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				returnValue = super.onTouchEvent(trackedEvent);
				// Only this branch recycles the copy made by obtain. Down passes the original
				// event to super, as no offset has built up yet.
				trackedEvent.recycle();

				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

				// A second finger going down, a lift or a cancel all end the nested scroll.
				stopNestedScroll();
				returnValue = super.onTouchEvent(trackedEvent);

				break;
		}

		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		// Every nested scroll started here is registered as touch type.
		return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}
}
