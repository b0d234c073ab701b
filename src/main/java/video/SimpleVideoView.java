/*
 * Plays one URL at a time through a MediaPlayer onto the Surface of a TextureView, which is the
 * view's first child, and scales the picture to fit. start(String) releases any earlier player,
 * makes a new one and prepares it in the background. The prepared callback applies a position
 * stored by start(int), starts playback when allowed, fits the picture and then calls the outside
 * prepared listener. The Surface lives and dies with the TextureView's SurfaceTexture, so the
 * player gets it at start or when the texture becomes available, whichever comes later. Every
 * control is a no-op, and every getter returns 0 or false, until the current player is prepared.
 */
package video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import base.MakoLogger;

/**
 * A video view: one MediaPlayer playing a URL on a TextureView, its first child. The video is
 * scaled to fit the view, keeping its proportions.
 */
public class SimpleVideoView extends RelativeLayout implements TextureView.SurfaceTextureListener {

    /** Hears playback errors. */
    public interface VideoPlaybackErrorTracker {
        /**
         * Receives both data-source failures from start(String) and MediaPlayer error callbacks,
         * each wrapped in an Exception.
         */
        void onPlaybackError(Exception error);
    }

    protected Context mContext;
    /**
     * The current player, or null after release(); the prepared callback compares against it so
     * that a replaced player's late prepare is ignored.
     */
    protected MediaPlayer mediaPlayer;

    private TextureView mTextureView;
    /**
     * Made from the TextureView's SurfaceTexture when it becomes available and released when it is
     * destroyed; while it is null, a new player starts without a surface.
     */
    private Surface mSurface;
    /**
     * True only between the current player's onPrepared and the next release() or start(String);
     * it guards every MediaPlayer call that is allowed only after preparing.
     */
    private boolean mPrepared;
    /**
     * Position in ms to seek to once prepared; 0 means play from the start, and it is reset to 0
     * after being applied.
     */
    private int mStartPosition;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private VideoPlaybackErrorTracker mErrorTracker;

    public SimpleVideoView(Context context) {
        super(context);
        init(context);
    }

    public SimpleVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mTextureView = new TextureView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        // Index 0 puts the texture first in drawing order; the listener makes this view receive
        // the surface callbacks below.
        addView(mTextureView, 0, params);
        mTextureView.setSurfaceTextureListener(this);
    }

    /** Plays the URL from its start, or from the position given to start(int) before. */
    public void start(String url) {
        // After this release, callbacks from the old player no longer match mediaPlayer and are
        // dropped.
        release();
        mPrepared = false;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setDataSource(url);
        } catch (Exception e) {
            reportError(e);
            return;
        }
        // If the texture is not available yet, onSurfaceTextureAvailable attaches the surface
        // later.
        if (mSurface != null) {
            player.setSurface(mSurface);
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A prepare from a player that start(String) or release() has since replaced is
                // ignored.
                if (mp != mediaPlayer) {
                    return;
                }
                mPrepared = true;
                // Example: start(5000) called before preparing stores 5000, so playback begins at
                // 5 s and the stored value goes back to 0 for the next URL.
                if (mStartPosition > 0) {
                    mp.seekTo(mStartPosition);
                    mStartPosition = 0;
                }
                // a feed's player (AdEnabledVideoPlayer) plays at once only when it was told to autoplay
                if (!(SimpleVideoView.this instanceof AdEnabledVideoPlayer) || ((AdEnabledVideoPlayer) SimpleVideoView.this).mAutoPlay) {
                    mp.start();
                }
                // The video size is known only from now on, so the fit is recomputed here.
                scalePlayer();
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(new Exception("MediaPlayer error " + what + "/" + extra));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // onPrepared above finishes the start once the background preparation completes.
        player.prepareAsync();
    }

    /** Plays from the position (ms): at once when prepared, else once it is. */
    public void start(int positionMs) {
        // While not yet prepared, including before any start(String), the position is kept and
        // applied by the next prepare.
        if (mediaPlayer != null && mPrepared) {
            mediaPlayer.seekTo(positionMs);
            mediaPlayer.start();
        } else {
            mStartPosition = positionMs;
        }
    }

    public void play() {
        // Resumes only a prepared player that is paused; in every other state this does nothing.
        if (mediaPlayer != null && mPrepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null && mPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void seek(int positionMs) {
        if (mediaPlayer != null && mPrepared) {
            mediaPlayer.seekTo(positionMs);
        }
    }

    /**
     * Works with no player as well; afterwards the getters return 0 or false until a new
     * start(String) is prepared.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mPrepared = false;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mPrepared && mediaPlayer.isPlaying();
    }

    public int getDuration() {
        // 0 stands for unknown while there is no prepared player.
        return mediaPlayer != null && mPrepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mediaPlayer != null && mPrepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setErrorTracker(VideoPlaybackErrorTracker tracker) {
        mErrorTracker = tracker;
    }

    private void reportError(Exception e) {
        // Every failure is logged and, if a tracker is set, passed on to it.
        MakoLogger.error("ERROR", e.getMessage());
        if (mErrorTracker != null) {
            mErrorTracker.onPlaybackError(e);
        }
    }

    /** Fits the video into the view, keeping its proportions. */
    public void scalePlayer() {
        if (mediaPlayer == null || !mPrepared) {
            return;
        }
        float viewWidth = mTextureView.getWidth();
        float viewHeight = mTextureView.getHeight();
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        // Before layout, or before the video size is known, these sizes are 0, so nothing is
        // scaled; the texture and prepare callbacks call this again later.
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        // The largest scale at which both sides fit. Example: view 1080x1080 and video 1920x1080
        // give min(0.5625, 1) = 0.5625.
        float scale = Math.min(viewWidth / videoWidth, viewHeight / videoHeight);
        Matrix matrix = new Matrix();
        // The TextureView stretches the video to fill itself, so each axis is scaled back to its
        // fitted size around the centre. In the example x becomes 1920*0.5625/1080 = 1 and y
        // becomes 1080*0.5625/1080 = 0.5625, a 607.5 px band in the middle.
        matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2, viewHeight / 2);
        mTextureView.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A player started before the texture existed gets its surface here.
        mSurface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(mSurface);
        }
        scalePlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        scalePlayer();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is detached before the surface is released, so it does not keep drawing to a
        // released surface.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
