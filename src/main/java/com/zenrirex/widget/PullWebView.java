package com.zenrirex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.view.MotionEventCompat;

/**
 * A web view that scrolls only vertically and turns drags past the content edges into vertical
 * overscroll.
 */
public class PullWebView extends CustomWebView {
	private Float downY;
	private Float downX;
	private int overscrollY;
	private int touchSlop3;
	private boolean dragStarted;
	private boolean canScrollUp;
	private boolean canScrollDown;

	/**
	 * The overscroll last reported to the listener.
	 */
	private int lastReportedY;

	/**
	 * The listener that will be notified when the overscroll is changed.
	 */
	private PullWebOverScrollListener overScrollListener;

	public PullWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Disable horizontal scrolling.
	 */
	@Override
	protected int computeHorizontalScrollOffset() {
		return 0;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return 0;
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return 0;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void initialize(Context context) {
		super.initialize(context);

		if(isInEditMode()) {
			return;
		}

		// No long click detection
		setLongClickable(false);

		// onTouch is always called first then onTouchEvent is called if onTouch
		// doesn't handle the event.
		this.setOnTouchListener(new WebTouchScrollListener());

		// Overscroll starts at 0
		overscrollY = 0;

		touchSlop3 = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	@SuppressLint("NewApi")
	public void flingTo(int x, int y) {
		// Always lock horizontal position
		super.flingTo(0, y);
	}

	/**
	 * Restore the overscroll back to 0 and return the viewport to the correct position.
	 */
	public void resetOverscroll() {
		if(overscrollY != 0 || lastReportedY != 0) {
			int maxY = Math.min(400, getHeight() / 2);
			int minY = -maxY;

			if(overScrollListener != null) {
				lastReportedY = overscrollY;
				overScrollListener.onOverScroll(lastReportedY, maxY, minY, true);
			}

			// update the overscroll location
			overscrollY = 0;

			// Now move the underlying element back to it's proper spot
			int topMargin = 0;

			if(this.getLayoutParams() != null && this.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				topMargin = ((ViewGroup.MarginLayoutParams) this.getLayoutParams()).topMargin;
			}

			this.animate().y(topMargin);
		}
	}

	/**
	 * Apply the given overscroll delta to this view.
	 *
	 * Returns whether the delta was applied successfully.
	 */
	public boolean applyOverscrollDelta(int _delta) {
		int delta = _delta;

		// Handle the delta with respect to the motion range; whatever passes
		// back through 0 remains as delta for the scroll position.
		if(overscrollY > 0) {
			delta += overscrollY;
			overscrollY = delta;

			if (overscrollY < 0) {
				overscrollY = 0;
			} else {
				delta = 0;
			}
		} else if(overscrollY < 0) {
			delta += overscrollY;
			overscrollY = delta;

			if (overscrollY > 0) {
				overscrollY = 0;
			} else {
				delta = 0;
			}
		}

		// Keep the scroll position within the content bounds
		int effectiveOrigin = getScrollY();

		// Content shorter than the view gives a negative limit here, and the clamp below then
		// picks 0.
		if(effectiveOrigin > getRealContentHeight() - getHeight()) {
			effectiveOrigin = getRealContentHeight() - getHeight();
		}

		int effectivePosition = effectiveOrigin + delta;

		// Restrict the new position based on the view height
		effectivePosition = Math.max(0, Math.min(getRealContentHeight() - getHeight(), effectivePosition));

		// Set the remaining delta over the floor or above the ceiling
		if(effectivePosition != (effectiveOrigin + delta)) {
			// The part of the move beyond the content edge becomes overscroll. For example, at
			// position 0 a delta of -40 turns into 40 more overscroll.
			overscrollY -= ((effectivePosition) - (effectiveOrigin + delta));
		}

		// Limit the overscroll to 400px or half the view height.
		int limitY = Math.min(400, getHeight() / 2);
		int maxY = (canScrollDown ? limitY : 0);
		int minY = (canScrollUp ? -limitY : 0);

		overscrollY = Math.max(minY, Math.min(maxY, overscrollY));

		// Set the y, offset by the top margin.
		int topMargin = 0;

		if(this.getLayoutParams() != null && this.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			topMargin = ((ViewGroup.MarginLayoutParams) this.getLayoutParams()).topMargin;
		}

		// The view moves against the overscroll, so a positive overscroll lifts it, while the top
		// margin is kept.
		this.setY(-overscrollY + topMargin);

		// Notify listening objects that we have set a new overscroll amount.
		if(overscrollY != 0 || lastReportedY != 0) {
			if(overScrollListener != null) {
				lastReportedY = overscrollY;
				overScrollListener.onOverScroll(lastReportedY, maxY, minY, false);
				return true;
			}
		}

		return false;
	}

	public void setScrollableDirections(boolean isTop, boolean isBottom) {
		canScrollUp = isTop;
		canScrollDown = isBottom;
	}

	@SuppressLint("NewApi")
	@Override
	public void flingScroll(int vx, int vy) {
		super.flingScroll(0, vy);
	}

	public PullWebOverScrollListener getOverScrollListener() {
		return overScrollListener;
	}

	public int getOverscrollY() {
		return overscrollY;
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		// Lock horizontal position
		super.onOverScrolled(0, scrollY, false, clampedY);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// lock horizontal position
		super.onScrollChanged(0, t, 0, oldt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = MotionEventCompat.getActionMasked(ev);

		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getRawX();
			downY = ev.getRawY();
		} else if (action == MotionEvent.ACTION_MOVE && downX != null && downY != null) {
			float moveX = Math.abs(ev.getRawX() - downX);
			float moveY = Math.abs(ev.getRawY() - downY);

			// Distance a touch can move vertically before it is passed on as a scroll
			float scrollDistance = dragStarted ? touchSlop3 : touchSlop3 * 2;

			// A sideways move with little vertical travel is consumed here, so the web view never
			// sees it.
			if (moveX > 0 && moveY < scrollDistance) {
				return true;
			}

			dragStarted = true;
		} else {
			downX = null;
			downY = null;
		}

		return super.onTouchEvent(ev);
	}

	@Override
	public void scrollBy(int x, int y) {
		super.scrollBy(0, y);
	}

	@SuppressLint("NewApi")
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
								   int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
								   boolean isTouchEvent) {
		if(scrollX == 0 && scrollY == 0
		&& scrollRangeX == 0 && scrollRangeY == 0
		&& maxOverScrollX == 0 && maxOverScrollY == 0
		&& isTouchEvent) {
			return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
					scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY,
					isTouchEvent);
		} else if(scrollY == 0 && deltaY < 0) {
			return true;
		}
		// Lock horizontal position
		return super.overScrollBy(0, deltaY, 0, scrollY,
				0, scrollRangeY, 0, maxOverScrollY,
				isTouchEvent);
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(0, y);
	}

	public void setOverScrollListener(PullWebOverScrollListener overScrollListener) {
		this.overScrollListener = overScrollListener;
	}

	@Override
	public void setScrollX(int x) {
		super.setScrollX(0);
	}

	public PullWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public interface PullWebOverScrollListener {
		void onOverScroll(int scrollY, int maxY, int minY, boolean isAnimated);
	}

	public class WebTouchScrollListener implements View.OnTouchListener {
		private Float lastRawY;
		private boolean dragging = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = MotionEventCompat.getActionMasked(event);

			if(action == MotionEvent.ACTION_DOWN && !v.hasFocus()) {
				v.requestFocus();
			}

			// Sets the touch flag of the parent class on every touch event.
			touchActive = true;

			if(action == MotionEvent.ACTION_DOWN) {
				lastRawY = event.getRawY();
			} else if(action == MotionEvent.ACTION_MOVE && lastRawY != null) {
				// get the delta
				float dy = lastRawY - event.getRawY();

				// Allow overscroll if the web view is dragged beyond the
				// threshold, or if the dragging is already occurring.
				if(dragging || Math.abs(dy) >= touchSlop3) {
					// Remember the new touch position
					lastRawY = event.getRawY();
					dragging = true;

					// Apply the delta
					return applyOverscrollDelta((int) dy);
				}
			} else {
				// Stop the drag on up or cancel.
				// Always reset the last raw.
				lastRawY = null;

				if(dragging) {
					resetOverscroll();
					dragging = false;
				}
			}

			return false;
		}
	}
}
