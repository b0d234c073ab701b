/*
 * Callbacks for tap, double tap, long press, touch-down and left or right swipe; only long press
 * and touch-down receive the MotionEvent.
 */
package listeners;

import android.view.MotionEvent;

public interface IMakoGestureListener {
	public void onClick();
	public void onDoubleClick();
	public void onLongClick(MotionEvent e);
	public void onSwipeRight();
	public void onDown(MotionEvent e);
	public void onSwipeLeft();
}
