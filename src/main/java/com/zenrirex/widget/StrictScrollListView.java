/*
 * List view that intercepts touches from its children only after the gesture detector has seen a
 * scroll that is more vertical than horizontal, so sideways drags stay with the children.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class StrictScrollListView extends ListView {

  private GestureDetector gestureDetector;

  public StrictScrollListView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    initGestureDetector();
  }

  public StrictScrollListView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    initGestureDetector();
  }

  private void initGestureDetector() {
    gestureDetector = new GestureDetector(getContext(), new VerticalScrollDetector());
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent event) {
    final boolean result = super.onInterceptTouchEvent(event);
    final boolean mightBeVertical = gestureDetector.onTouchEvent(event);
    // The listener only overrides onScroll, so a down event or a sideways scroll keeps the list
    // from intercepting, even when the list itself would.
    return mightBeVertical ? result : false;
  }

  private class VerticalScrollDetector extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
      try {
        // Example: distanceX 3 and distanceY 10 counts as vertical, while equal distances do not.
        return Math.abs(distanceY) > Math.abs(distanceX);
      } catch (final Exception e) {
        return false;
      }
    }
  }
}
