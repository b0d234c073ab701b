/*
 * A View that plays an animated GIF from a raw resource with android.graphics.Movie.
 * setImageResource decodes the resource and requests layout, and onMeasure sizes the view to the
 * movie. onDraw advances a frame counter, draws the matching frame and invalidates itself, so
 * drawing repeats while a movie is set.
 */
package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

    private Context mContext;

    /**
     * Loop length used when the movie reports a duration of zero, avoiding a modulo by zero.
     */
    private final static int DEFAULT_MOVIEW_DURATION = 1000;

    private int mMovieResourceId;

    private Movie mMovie;

    private long mMovieStart = 0;
    private int mCurrentAnimationTime = 0;
    /**
     * Advanced by 16 per draw, so playback time moves 16 ms per drawn frame rather than with the
     * clock.
     */
    private int count = 0;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Forces software rendering for this view so the Movie is drawn on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setImageResource(int mvId) {
        mMovieResourceId = mvId;
        InputStream is = getResources().openRawResource(mMovieResourceId);
        try {
            // If decoding yields null, the view measures to its minimum size and draws nothing.
            mMovie = Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
                // Nothing useful to do if closing the stream fails
            }
        }
        // The measured size depends on the movie, so a new layout pass is needed.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            // Ignores the parent's measure specs and uses the movie's own pixel size.
            setMeasuredDimension(mMovie.width(), mMovie.height());
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        count = count + 16;

        if (mMovie != null) {

            int duration = mMovie.duration();
            int divisor = duration != 0 ? duration : DEFAULT_MOVIEW_DURATION;
            // Example: a 1200 ms GIF after 80 draws has count 1280, giving frame time 80.
            mCurrentAnimationTime = count % divisor;
            drawGif(canvas);
            // Schedules the next draw, which keeps the animation looping.
            invalidate();
        } else {
            drawGif(canvas);
        }
    }

    private void drawGif(Canvas canvas) {
        // Nothing to draw until a movie has been set
        if (mMovie == null) {
            return;
        }
        // Save and restore leave the canvas state unchanged for anything drawn afterwards.
        canvas.save();
        mMovie.setTime(mCurrentAnimationTime);
        mMovie.draw(canvas, 0, 0);

        canvas.restore();
    }
}
