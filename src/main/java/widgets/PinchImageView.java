/*
 * Zooms the image with a ScaleGestureDetector. The total zoom is kept in mScale, between 1 and
 * MAX_SCALE, and the transform built by pinching is kept in mMatrix. At zoom 1 the image is shown
 * with FIT_CENTER; above 1 the zoom matrix is combined with a computed fit-and-centre matrix and
 * shown with the MATRIX scale type. onTouchEvent passes every event to the detector. Once a second
 * finger or a pinch appears, it cancels the ImageView's own touch handling for the rest of the
 * gesture, so the pinch does not count as a click.
 */
package widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image can be zoomed with two fingers, between its fitted size and four
 * times that. A tap still reaches the click listener.
 */
public class PinchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    /**
     * The total zoom relative to the fitted image; 1 means not zoomed.
     */
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Set once a gesture turns into a pinch, and cleared on the next ACTION_DOWN.
     */
    private boolean mPinching;

    public PinchImageView(Context context) {
        super(context);
        init(context);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped through the total. Example: at 3.5, a pinch factor of 1.5
                // would give 5.25, so scale becomes 4 and the matrix is scaled by 4/3.5, about
                // 1.143, around the fingers' focus.
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = scale / mScale;
                mScale = scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public float getScale() {
        return mScale;
    }

    private void applyMatrix() {
        if (mScale <= 1f) {
            // Back at 1 the matrix is cleared, so a later zoom starts from the fitted image and
            // not from an earlier shift.
            mMatrix.reset();
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(fitted(mMatrix));
        }
    }

    /** The zoom matrix applied on top of the image fitted to the view. */
    private Matrix fitted(Matrix zoom) {
        Matrix m = new Matrix();
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // This is the same fit as FIT_CENTER: the smaller ratio, then centred. Example: a
            // 400x400 view and an 800x400 image give a fit of 0.5 and offsets of 0 and 100.
            float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
            m.postScale(fit, fit);
            m.postTranslate((getWidth() - d.getIntrinsicWidth() * fit) / 2f, (getHeight() - d.getIntrinsicHeight() * fit) / 2f);
        }
        // postConcat applies the zoom after the fit, so the pinch focus points, which are in view
        // coordinates, line up with the screen.
        m.postConcat(zoom);
        return m;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mPinching = false;
        }
        if (mScaleDetector.isInProgress() || event.getPointerCount() > 1) {
            if (!mPinching) {
                mPinching = true;
                // A copy marked ACTION_CANCEL tells the ImageView to drop its pending press; the
                // original event is left as it was.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        if (mPinching) {
            // Once pinching has begun, the rest of the gesture, even after a finger lifts, is kept
            // from the click handling.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
