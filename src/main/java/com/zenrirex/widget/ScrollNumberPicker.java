/*
 * Picks an integer between a minimum and a maximum using a ListView inside a FrameLayout, where
 * each list row index is an offset from the minimum. The current number is always computed as
 * minNumber + position. For that reason, the min and max setters clamp the old value, reset
 * position to -1 and then go through setCurrentNumber to select the row again. A locked flag
 * consumes touches at both the intercept stage and the touch stage. A cubic interpolator and a
 * self-reposting runnable move row offsets from a Scroller.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Scroller;

import java.text.DecimalFormat;

public class ScrollNumberPicker extends FrameLayout {
  private int minNumber;

  private int maxNumber;

  private ListView listView;

  /**
   * Row index of the current number, counted from minNumber. The setters briefly set it to -1 so
   * that the next setCurrentNumber call cannot return early.
   */
  private int position;

  private boolean locked;

  /**
   * Each run advances the scroller and uses its current y as the pixel offset of the row at
   * position. It reposts itself on the list until the scroller reports finished, so one post runs
   * the whole scroll.
   */
  private Runnable scrollRunnable = new Runnable() {
    @Override
    public void run() {
      scroller.computeScrollOffset();
      listView.setSelectionFromTop(position, scroller.getCurrY());
      if (!scroller.isFinished()) {
        listView.post(this);
      }
    }
  };

  private Scroller scroller;

  private DecimalFormat decimalFormat = new DecimalFormat("0");

  private Float lockedTextSize;

  /**
   * Cubic ease-out: f(t) = 1 + (t - 1)^3, which gives f(0) = 0, f(0.5) = 0.875 and f(1) = 1, so
   * motion starts fast and finishes slowly.
   */
  private static final Interpolator decelerateInterpolator = new Interpolator() {
    @Override
    public float getInterpolation(float input) {
      float value = (input - 1f);
      return 1 + (value * value * value);
    }
  };

  public ScrollNumberPicker(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    listView = new ListView(context);
    addView(listView);
  }

  public ScrollNumberPicker(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    listView = new ListView(context);
    addView(listView);
  }
  
  public interface OnNumberChangedListener {
  }


  public int getCurrentNumber() {
    return minNumber + position;
  }

  public ListView getListView() {
    return listView;
  }

  public int getMaxNumber() {
    return maxNumber;
  }

  public int getMinNumber() {
    return minNumber;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // While locked, every touch is consumed here and never reaches the list.
    if (locked) {
      return true;
    } else {
      return super.onTouchEvent(event);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent event) {
    // Intercepting while locked takes the events away from the child ListView, so they arrive at
    // onTouchEvent above and are consumed there.
    return locked || super.onInterceptTouchEvent(event);
  }


  @Override
  public void setBackgroundResource(final int resid) {
    super.setBackgroundResource(resid);
    // Clears any padding the background drawable may have applied.
    setPadding(0, 0, 0, 0);
  }

  public void setCurrentNumber(final int currentNumber) {
    // Returns early when the number already matches. setMinNumber and setMaxNumber set position to
    // -1 first so they get past this check.
    if (getCurrentNumber() == currentNumber) {
      return;
    }
    final int newPosition = currentNumber - minNumber;
    position = newPosition;
    // The selection is applied now and again from a post on the list, so it is set a second time
    // after work already queued on the list, such as a pending layout.
    listView.setSelectionFromTop(newPosition, 0);
    listView.post(new Runnable() {
      @Override
      public void run() {
        listView.setSelectionFromTop(newPosition, 0);
      }
    });
  }

  public void setDecimalFormat(DecimalFormat decimalFormat) {
    this.decimalFormat = decimalFormat;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public void setLockedTextSize(float textSize) {
    lockedTextSize = textSize;
    listView.invalidateViews();
  }

  public void setMaxNumber(final int maxNumber) {
    if (this.maxNumber != maxNumber) {
      // Example: with min 0, current 8 and a new max of 5, the current number becomes 5, at row 5.
      int currentNumber = getCurrentNumber();
      currentNumber = Math.min(currentNumber, maxNumber);
      this.maxNumber = maxNumber;
      this.position = -1;
      setCurrentNumber(currentNumber);
    }
  }

  public void setMinNumber(final int minNumber) {
    if (this.minNumber != minNumber) {
      // Example: with min 0 and current 2, raising min to 5 clamps the number to 5, and the new
      // row is 5 - 5 = 0.
      int currentNumber = getCurrentNumber();
      currentNumber = Math.max(currentNumber, minNumber);
      this.minNumber = minNumber;
      this.position = -1;
      setCurrentNumber(currentNumber);
    }
  }

  public void setOnNumberChangedListener(final ScrollNumberPicker.OnNumberChangedListener onNumberChangedListener) {}

}
