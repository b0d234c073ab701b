/*
 * Turns raw touches on a view into tap, double-tap, long-press, down and horizontal swipe
 * callbacks on an IMakoGestureListener. addGesture wraps a platform GestureDetector in a touch
 * listener, and the detector forwards each gesture it recognizes through the nested
 * SimpleOnGestureListener subclass. The listener sits in one static field shared by every
 * detector, so each addGesture call redirects callbacks from all views set up earlier to the
 * newest listener.
 */
package gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import base.MakoLogger;

import listeners.IMakoGestureListener;

public class MakoGestures {
    private static IMakoGestureListener mListener;

    public static void addGesture(Context context, View view, IMakoGestureListener listener) {
        mListener = listener;
        final GestureDetector gestureDetector = new GestureDetector(context, new MakoGestureDetector());
        view.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private static class MakoGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        private static final int SWIPE_THRESHOLD = 100;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mListener.onDoubleClick();
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mListener.onClick();
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mListener.onLongClick(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            mListener.onDown(e);
            return false;
        }

        /**
         * Scrolls are ignored; only a finished fling decides whether a swipe happened.
         */
        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
            boolean result = false;

            try {
                float diffY = motionEvent1.getY() - motionEvent.getY();
                float diffX = motionEvent1.getX() - motionEvent.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD &&
                            Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            mListener.onSwipeRight();
                        } else {
                            mListener.onSwipeLeft();
                        }
                        result = true;
                    }
                }
            } catch (Exception exception) {
                // Any exception is only logged, and the fling is then returned as unhandled.
                MakoLogger.error("ERROR", exception.getMessage());
            }
            return result;
        }
    }
}
