package com.zenrirex.widget;

import gestures.GestureListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.zenrirex.gesture.GesturableViewTouchListener;

/**
 * This class inherits from TouchPdfView and allows the page to be overscrolled
 * beyond its scrollable area.
 *
 * It has no knowledge of how the overscroll is actually used, it only calculates
 * the values and passes out notifications when it is changed.
 */
public class PullPdfView extends TouchPdfView {
	private GestureListener gesturableListener2;
	private int overscrollX;
	private int overscrollY;

	private float originalTranslationX;
	private float originalTranslationY;
	private int lastReportedX;
	private int lastReportedY;
	private Float touchX;
	private Float touchY;
	private PdfGestureForwarder innerListener;
	private int touchSlop;
	private boolean canScrollUp = false;
	private boolean canScrollDown = false;
	private boolean canScrollLeft = false;
	private boolean canScrollRight = false;

	/**
	 * The listener that will be notified when the overscroll is changed.
	 */
	private PullPdfOverScrollListener overScrollListener;

	public PullPdfView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Restore the overscroll back to 0 and return the viewport to the correct position.
	 */
	public void resetOverscroll() {
		// With no open document there is nothing to move back, and the pending touch point is left
		// as is.
		if(document == null || document.isClosed()) {
			return;
		}

		touchX = null;
		touchY = null;

		// Runs when either the current or the last reported value is nonzero, so the listener
		// still hears one final report after the overscroll reaches 0.
		if(overscrollY != 0 || lastReportedY != 0 || overscrollX != 0 || lastReportedX != 0) {
			// The limit is the smaller of 400 px and half the view size, so a 600 px tall view
			// gives maxY 300 and minY -300.
			int maxY = Math.min(400, getHeight() / 2);
			int minY = -maxY;
			int maxX = Math.min(400, getWidth() / 2);
			int minX = -maxX;

			if(overScrollListener != null) {
				lastReportedX = overscrollX;
				lastReportedY = overscrollY;
				// The listener gets the value from before the reset, with isAnimated true, so it
				// can animate from there back to rest.
				overScrollListener.onOverScroll(lastReportedY, lastReportedX, maxY, minY, maxX, minX, true);
			}

			// update the overscroll location
			overscrollY = 0;
			overscrollX = 0;

			// Now move the underlying element back to it's proper spot
			this.animate().translationX(this.originalTranslationX);
			this.animate().translationY(this.originalTranslationY);
		}
	}

	/**
	 * Apply the given overscroll delta to this view.
	 *
	 * Returns whether the delta was applied successfully.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	public boolean applyScrollDelta(int _deltaX, int _deltaY) {
		// A closed or missing document counts as handled so that the drag is not passed on.
		if(document == null || document.isClosed()) {
			return true;
		}

		GesturableViewTouchListener listener = getGesturableViewTouchListener();

		if(listener == null) {
			return false;
		}

		// Create a new overscroll delta reference, but remember whether
		// we actually got a change.
		int deltaY = overscrollY - _deltaY;
		int deltaX = overscrollX - _deltaX;

		// Remember which deltas must go to the touch listener instead
		boolean rightToLeft = false;
		boolean leftToRight = false;
		boolean bottomToTop = false;
		boolean topToBottom = false;

		// While the page can still scroll in a direction, overscroll in that direction is dropped
		// and the drag is recorded for scrolling the page.
		if(deltaX < 0 && !listener.isAtRightEdge()) {
			deltaX = 0;
			rightToLeft = true;
		}

		if(deltaX > 0 && !listener.isAtLeftEdge()) {
			deltaX = 0;
			leftToRight = true;
		}

		if (deltaY < 0 && !listener.isAtBottomEdge()) {
			deltaY = 0;
			bottomToTop = true;
		}

		if (deltaY > 0 && !listener.isAtTopEdge()) {
			deltaY = 0;
			topToBottom = true;
		}

		// vertical
		int limitY = Math.min(400, getHeight() / 2);
		int maxY = (canScrollDown ? limitY : 0);	 // restrict down overscroll
		int minY = (canScrollUp ? -limitY : 0); // restrict up overscroll
		// Clamped to the range allowed by setScrollableDirections; with limitY 300 and only
		// canScrollDown set, deltaY stays between 0 and 300.
		deltaY = Math.max(minY, Math.min(maxY, deltaY));

		// horizontal
		int limitX = Math.min(400, getWidth() / 2);
		int maxX = (canScrollRight ? limitX : 0);	 // restrict right overscroll
		int minX = (canScrollLeft ? -limitX : 0); // restrict left overscroll
		deltaX = Math.max(minX, Math.min(maxX, deltaX));

		// Ignore a small vertical overscroll while the drag is mostly horizontal,
		// and a small horizontal overscroll while the drag is mostly vertical.
		if (Math.abs(deltaY) > 0 && Math.abs(deltaY) <= touchSlop && Math.abs(_deltaX) > Math.abs(_deltaY)) {
			return false;
		}

		if (Math.abs(deltaX) > 0 && Math.abs(deltaX) <= touchSlop && Math.abs(_deltaY) > Math.abs(_deltaX)) {
			return false;
		}

		overscrollX = deltaX;
		overscrollY = deltaY;

		// Uses super so the overridden setters do not overwrite the stored base translation.
		super.setTranslationY(originalTranslationY + overscrollY);
		super.setTranslationX(originalTranslationX + overscrollX);

		// Notify listening objects that we have set a new overscroll amount.
		if (overscrollY != 0 || lastReportedY != 0 || overscrollX != 0 || lastReportedX != 0) {
			if (overScrollListener != null) {
				lastReportedY = overscrollY;
				lastReportedX = overscrollX;
				overScrollListener.onOverScroll(lastReportedY, lastReportedX, maxY, minY, maxX, minX, false);

				if(rightToLeft || leftToRight || bottomToTop || topToBottom) {
					// suppress, scroll, and re-enable the listener
					if(innerListener != null) {
						// Suppressing the forwarder keeps callbacks raised by scrollBy from
						// starting another overscroll step or a reset.
						innerListener.suppressed = true;
					}

					// Send the blocked delta to the touch listener while the inner listener is suppressed.
					if (rightToLeft) {
						listener.scrollBy(-_deltaX, 0);
					}

					if(leftToRight) {
						listener.scrollBy(-_deltaX, 0);
					}

					if(bottomToTop) {
						listener.scrollBy(0, -_deltaY);
					}

					if(topToBottom) {
						listener.scrollBy(0, -_deltaY);
					}

					if(innerListener != null) {
						innerListener.suppressed = false;
					}
				}

				return true;
			}
		}

		return false;
	}

	public void setScrollableDirections(boolean top, boolean bottom, boolean left, boolean right) {
		// The arguments are swapped on purpose: the top flag allows downward overscroll and the
		// bottom flag allows upward overscroll.
		canScrollUp = bottom;
		canScrollDown = top;
		canScrollLeft = left;
		canScrollRight = right;
	}

	@Override
	public boolean isOverScrolling() {
		// A closed document also counts as overscrolling.
		return isDocumentClosed() || getOverscrollX() != 0 || getOverscrollY() != 0;
	}

	public PullPdfOverScrollListener getOverScrollListener() {
		return overScrollListener;
	}

	public int getOverscrollX() {
		return overscrollX;
	}

	public int getOverscrollY() {
		return overscrollY;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void init(Context context) {
		super.init(context);

		if(isInEditMode()) {
			return;
		}

		// No long click detection
		setLongClickable(false);

		// Intercept the gesture listener so the overscroll can be applied and reset.
		innerListener = new PdfGestureForwarder();
		// Registers the forwarder on the parent; the override below only stores the caller's
		// listener, so the forwarder stays in between.
		super.setGesturableListener(innerListener);

		// The overscroll is 0 until the view is displayed and scrolls
		overscrollX = 0;
		overscrollY = 0;

		originalTranslationX = this.getTranslationX();
		originalTranslationY = this.getTranslationY();

		// The system touch slop is used as the minimum drag before overscroll starts and as the
		// threshold for ignoring small cross-axis overscroll.
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}


	@Override
	public void setGesturableListener(GestureListener gesturableListener) {
		// Keep the caller's listener; the inner forwarder passes events on to it.
		this.gesturableListener2 = gesturableListener;
	}

	public void setOverScrollListener(PullPdfOverScrollListener overScrollListener) {
		this.overScrollListener = overScrollListener;
	}

	@Override
	public void setTranslationX(float translationX) {
		super.setTranslationX(translationX);

		// A translation set from outside becomes the new resting position used by resetOverscroll.
		originalTranslationX = translationX;
	}

	@Override
	public void setTranslationY(float translationY) {
		super.setTranslationY(translationY);

		originalTranslationY = translationY;
	}

	public PullPdfView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public interface PullPdfOverScrollListener {
		void onOverScroll(int scrollY, int scrollX, int maximumY, int minimumY, int maximumX, int minimumX, boolean isAnimated);
	}

	/**
	 * Sits between the parent view and the caller's listener so that drags can be turned into
	 * overscroll and taps and scales can reset it.
	 */
	public class PdfGestureForwarder implements GestureListener {
		/** When true, all callbacks are no-ops */
		public boolean suppressed;
		/** True once a drag has exceeded touchSlop */
		private boolean hasDragged = false;

		@Override
		public void onUp(float x, float y) {
			if(suppressed) return;

			// Any time anything happens, let's reset the document scroll area
			resetOverscroll();

			if(gesturableListener2 != null) {
				gesturableListener2.onUp(x, y);
			}
		}

		@Override
		public void onMove(float x, float y) {
			if(suppressed) return;

			if(gesturableListener2 != null) {
				gesturableListener2.onMove(x, y);
			}
		}

		@Override
		public void onDown(float x, float y) {
			if(suppressed) return;

			GesturableViewTouchListener listener = getGesturableViewTouchListener();
			PointF p = listener != null ? listener.getLastTouchPoint() : null;

			// Remember the last touch locations so we can determine the
			// drag delta
			touchX = p != null ? p.x : x;
			// The listener's last touch point is preferred so the drag deltas in onDrag use the
			// same coordinates.
			touchY = p != null ? p.y : y;

			if(gesturableListener2 != null) {
				gesturableListener2.onDown(x, y);
			}
		}

		@Override
		public void onScale(float scale) {
			if(suppressed) return;

			// Any time anything happens, let's reset the document scroll area
			resetOverscroll();

			if(gesturableListener2 != null) {
				gesturableListener2.onScale(scale);
			}
		}

		@Override
		public boolean onGestureEnd(boolean cancel, boolean complete, float x, float y) {
			if(suppressed) return false;

			boolean retVal = false;

			if(gesturableListener2 != null) {
				retVal = gesturableListener2.onGestureEnd(cancel, complete, x, y);
			}

			return retVal;
		}

		@Override
		public boolean onDrag(float x, float y, float dx, float dy, boolean moved) {
			if(suppressed) return false;

			// If the touches ended, reset internal overscroll related
			if(moved) {
				touchX = null;
				touchY = null;

				if(gesturableListener2 != null) {
					return gesturableListener2.onDrag(x, y, dx, dy, moved);
				}

				return false;
			}

			boolean listenerUsed = false;

			// Get the current touch point
			GesturableViewTouchListener listener = getGesturableViewTouchListener();
			PointF p = listener != null ? listener.getLastTouchPoint() : null;

			// The previous point is read before it is overwritten; the first drag after onDown
			// gives the delta from the down point.
			Float lastX = touchX;
			Float lastY = touchY;

			// Store the last touch location based on the point returned by the source
			// touch listener, otherwise use these new x/y values.
			touchX = p != null ? p.x : x;
			touchY = p != null ? p.y : y;

			// Calculate a "dragged" delta based on the last touch location and this new
			// movement.
			if(lastX != null && lastY != null && p != null) {
				float dragX = lastX - p.x;
				float dragY = lastY - p.y;

				// Only apply the overscroll once the delta exceeds the touch slop.
				// Once a drag has started it stays active, even if the touch
				// re-enters the slop zone.
				if (hasDragged || Math.abs(dragX) >= touchSlop || Math.abs(dragY) >= touchSlop) {
					// hasDragged is never cleared in this class, so after the first drag the slop
					// check is skipped in every later drag.
					hasDragged = true;
					// An applied overscroll uses up the event, so the caller's listener does not
					// get this drag.
					if (applyScrollDelta((int) dragX, (int) dragY)) {
						return true;
					}
				}
			}

			if(gesturableListener2 != null) {
				listenerUsed = gesturableListener2.onDrag(x, y, dx, dy, moved);
			}

			return listenerUsed;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if(suppressed) return false;

			boolean retVal = false;

			if(gesturableListener2 != null) {
				retVal = gesturableListener2.onDoubleTap(e);
			}

			return retVal;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if(suppressed) return;

			if(gesturableListener2 != null) {
				gesturableListener2.onLongPress(e);
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(suppressed) return false;

			boolean retVal = false;

			if(gesturableListener2 != null) {
				retVal = gesturableListener2.onSingleTapConfirmed(e);
			}

			return retVal;
		}
	}
}
