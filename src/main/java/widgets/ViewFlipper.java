package widgets;

import android.app.Activity;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Swaps two views with a two-stage X-axis flip. The outgoing view turns from 0 to 90 degrees, then
 * the incoming one turns from 90 back to 0.
 */
public class ViewFlipper extends Activity {

    private View mFirstView;
    private View mSecondView;

    private boolean mIsFirstView = true;

    public ViewFlipper(View firstView, View secondView) {
        this.mFirstView = firstView;
        this.mSecondView = secondView;
    }

    public void startAnimation() {
        applyRotation(0, 90);
        // The flag is flipped after stage one has started but before it ends, so the end handler
        // reads the new value. Starting from true, stage one rotates mSecondView, then stage two
        // hides it and rotates mFirstView in.
        mIsFirstView = !mIsFirstView;
    }

    public void stopAnimation() {
        mFirstView.clearAnimation();
        mSecondView.clearAnimation();
    }

    private void applyRotation(float start, float end) {
        // Find the center of the container
        final float centerX = mFirstView.getWidth() / 2.0f;
        // Both views pivot on the first view's centre. For example, a 300x200 view gives (150,
        // 100).
        final float centerY = mFirstView.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final FlipAnimation rotation =
                new FlipAnimation(start, end, centerX, centerY);
        rotation.setDuration(500);
        // Keeps the view held edge-on at 90 degrees until stage two replaces it.
        rotation.setFillAfter(true);
        // Accelerating in and decelerating out makes the two 500 ms stages read as one 1000 ms
        // flip.
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Post a new Runnable to the current thread's queue so that it will
                // run as soon as possible
                new Handler().post(new Runnable() {
                    public void run() {

                        // Create the reverse 3D rotation around the X axis
                        final FlipAnimation rotation =
                                new FlipAnimation(end, start, centerX, centerY);

                        rotation.setDuration(500);
                        rotation.setFillAfter(true);
                        rotation.setInterpolator(new DecelerateInterpolator());
                        // Visibility is swapped before the reverse rotation, so the incoming view
                        // starts edge-on and never shows flat.
                        if (mIsFirstView) {
                            mFirstView.setVisibility(View.GONE);
                            mSecondView.setVisibility(View.VISIBLE);
                            mSecondView.bringToFront();
                            mSecondView.startAnimation(rotation);

                        } else {
                            mSecondView.setVisibility(View.GONE);
                            mFirstView.setVisibility(View.VISIBLE);
                            mFirstView.bringToFront();
                            mFirstView.startAnimation(rotation);
                        }
                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }


        });
        if (mIsFirstView) {
            mSecondView.startAnimation(rotation);
        } else {
            mFirstView.startAnimation(rotation);
        }


    }

    /**
     * An animation that rotates the view on the X axis between two specified angles.
     */
    public class FlipAnimation extends Animation {
        private final float mFromDegrees;
        private final float mToDegrees;
        private final float mCenterX;
        private final float mCenterY;

        /**
         * A new Camera is created on each initialize, so applyTransformation must not run before
         * it.
         */
        private Camera mCamera;

        /**
         * Creates a new 3D rotation on the X axis. The rotation is defined by its
         * start angle and its end angle. Both angles are in degrees. The rotation
         * is performed around a center point on the 2D space, definied by a pair
         * of X and Y coordinates, called centerX and centerY.
         *
         * @param fromDegrees the start angle of the 3D rotation
         * @param toDegrees   the end angle of the 3D rotation
         * @param centerX     the X center of the 3D rotation
         * @param centerY     the Y center of the 3D rotation
         */
        public FlipAnimation(float fromDegrees, float toDegrees,
                             float centerX, float centerY) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
            mCenterX = centerX;
            mCenterY = centerY;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            mCamera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final float fromDegrees = mFromDegrees;
            // Linear sweep between the two angles. For example, 0 to 90 at time 0.5 gives 45
            // degrees.
            float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

            final float centerX = mCenterX;
            final float centerY = mCenterY;
            final Camera camera = mCamera;

            final Matrix matrix = t.getMatrix();

            // save and restore keep the rotation from building up across frames.
            camera.save();
            camera.rotateX(degrees);

            camera.getMatrix(matrix);
            camera.restore();

            // Moves the pivot to the centre: shift the centre to the origin, rotate, then shift
            // back.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }

    }
}
