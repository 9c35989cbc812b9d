/*
 * View pager that intercepts child touches only after a mostly horizontal scroll. When it has no
 * child views and sits on item 0, it lets touches pass without handling them.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class StrictScrollViewPager extends SafeViewPager {

  private GestureDetector gestureDetector;

  public StrictScrollViewPager(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initGestureDetector();
  }

  private void initGestureDetector() {
    gestureDetector = new GestureDetector(getContext(), new HorizontalScrollDetector());
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent event) {
    // With no child views on item 0 there is nothing to page, so the event is neither intercepted
    // nor consumed.
    if (getCurrentItem() == 0 && getChildCount() == 0) {
      return false;
    }
    final boolean result = super.onInterceptTouchEvent(event);
    final boolean mightBeVertical = gestureDetector.onTouchEvent(event);
    // mightBeVertical holds the horizontal detector's answer here; false leaves the touch with the
    // child.
    return mightBeVertical ? result : false;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    if (getCurrentItem() == 0 && getChildCount() == 0) {
      return false; // Does not block the swipe
    }
    return super.onTouchEvent(event);
  }

  private class HorizontalScrollDetector extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
      try {
        // Example: distanceX 12 and distanceY 4 counts as horizontal, so the pager may take over
        // the gesture.
        return Math.abs(distanceX) > Math.abs(distanceY);
      } catch (final Exception e) {
        return false;
      }
    }
  }
}
