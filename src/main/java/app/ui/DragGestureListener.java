/*
 * Callbacks for the start, each move and the end of a drag.
 */
package app.ui;

import android.view.MotionEvent;

public interface DragGestureListener {
	void onDragStart(MotionEvent e, float x, float y);
	void onDragMove(MotionEvent e, float x, float y);
	void onDragEnd(MotionEvent e, float x, float y);
}
