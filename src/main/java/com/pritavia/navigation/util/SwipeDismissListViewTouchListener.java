/*
 * Lets the user drag a list row sideways and removes it once released far enough. ACTION_DOWN
 * records the start point and the row under the finger, but only if canDismiss allows that row.
 * ACTION_MOVE becomes a swipe once the horizontal move passes the touch slop and is larger than
 * the vertical one, and from then on the row follows the finger. ACTION_UP or ACTION_CANCEL puts
 * the row back and calls onDismiss for an UP that moved more than half the list's width. The
 * scroll listener from makeScrollListener must also be installed on the list to pause swiping
 * during a scroll.
 */
package com.pritavia.navigation.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Swipe a row of a list sideways to dismiss it: past half the list's width, and where canDismiss
 * allows it, onDismiss is called with that row's position. No swipe starts while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		/**
		 * Here the array always holds exactly one position, the row that was swiped.
		 */
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final DismissCallbacks callbacks;
	private final int slop;
	private float downX, downY;
	/**
	 * Kept after ACTION_UP clears downView, because onDismiss is called with it at that point.
	 */
	private int downPosition = ListView.INVALID_POSITION;
	private View downView;
	private boolean swiping;
	private boolean paused;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.listView = listView;
		this.callbacks = callbacks;
		// The platform's distance a finger may move before it counts as a drag, scaled to the
		// screen density.
		slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paused only while the user drags the list to scroll; flinging and idle both
				// clear it.
				paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Cleared first so that a down that is refused, or lands off any row, leaves no row
			// from an earlier gesture to be moved.
			downView = null;
			if (paused) {
				return false;
			}
			downX = event.getRawX();
			downY = event.getRawY();
			// pointToPosition needs coordinates local to the list, while the swipe distance below
			// uses raw screen coordinates.
			downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
			if (downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
				// Child views exist only for visible rows, so the adapter position is turned into
				// a child index by subtracting the first visible position.
				downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
			}
			// The down is not consumed, so the list still gets it and taps and scrolling keep
			// working.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (downView == null || paused) {
				return false;
			}
			float deltaX = event.getRawX() - downX;
			if (!swiping && Math.abs(deltaX) > slop
					&& Math.abs(deltaX) > Math.abs(event.getRawY() - downY)) {
				swiping = true;
				// From now on the list's parents may not take the gesture over, so a vertical
				// scroll cannot steal a swipe that has begun.
				listView.requestDisallowInterceptTouchEvent(true);
			}
			if (swiping) {
				downView.setTranslationX(deltaX);
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// For example, on a list 400 pixels wide the finger must end more than 200 pixels from
			// where it went down. A cancel never dismisses.
			boolean dismiss = swiping && event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(event.getRawX() - downX) > listView.getWidth() / 2;
			if (downView != null) {
				// The row is always put back in place, even when it is dismissed; onDismiss owns
				// removing it from the list.
				downView.setTranslationX(0);
			}
			boolean swiped = swiping;
			downView = null;
			swiping = false;
			if (dismiss) {
				callbacks.onDismiss(listView, new int[] { downPosition });
			}
			// Returns true only when this gesture was a swipe, so taps still reach the list.
			return swiped;
		default:
			return false;
		}
	}
}
