// Stand-in for ExoMedia 4's VideoView (no ExoMedia 4 is served here, and 5.0.0 makes the methods
// the app overrides final): a RelativeLayout that plays through the platform's VideoView and
// MediaPlayer, with ExoMedia's listener contract.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends RelativeLayout {
    protected Uri videoUri;
    private android.widget.VideoView player;
    private MediaPlayer mediaPlayer;
    private float volume = 1f;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;

    public VideoView(Context context) { super(context); setup(context); }
    public VideoView(Context context, AttributeSet attrs) { super(context, attrs); setup(context); }
    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); setup(context); }
    public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); setup(context); }

    private void setup(Context context) {
        player = new android.widget.VideoView(context);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(player, lp);
        player.setOnPreparedListener(mp -> {
            mediaPlayer = mp;
            mp.setVolume(volume, volume);
            if (preparedListener != null) preparedListener.onPrepared();
        });
        player.setOnCompletionListener(mp -> {
            onPlaybackEnded();
            if (completionListener != null) completionListener.onCompletion();
        });
        player.setOnErrorListener((mp, what, extra) ->
                errorListener != null && errorListener.onError(new Exception("Playback error " + what + "/" + extra)));
    }

    public void setVideoURI(Uri uri) {
        videoUri = uri;
        mediaPlayer = null;
        player.setVideoURI(uri);
    }

    public Uri getVideoUri() { return videoUri; }

    public void start() { player.start(); }
    public void pause() { player.pause(); }
    public void seekTo(long milliSeconds) { player.seekTo((int) milliSeconds); }
    public boolean isPlaying() { return player.isPlaying(); }
    public long getCurrentPosition() { return player.getCurrentPosition(); }
    public long getDuration() { return player.getDuration(); }

    public void stopPlayback() {
        player.stopPlayback();
        mediaPlayer = null;
    }

    /** Stops playback and forgets the media, so that a new URI must be set to play again. */
    public void reset() {
        stopPlayback();
        videoUri = null;
    }

    public boolean setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer == null) return false;
        mediaPlayer.setVolume(volume, volume);
        return true;
    }

    /**
     * The scale type is only stored here and is never applied to the platform view, unlike
     * ExoMedia's VideoView, which scales the video by it.
     */
    public void setScaleType(ScaleType scaleType) { this.scaleType = scaleType; }
    public ScaleType getScaleType() { return scaleType; }

    public void setOnPreparedListener(OnPreparedListener l) { preparedListener = l; }
    public void setOnCompletionListener(OnCompletionListener l) { completionListener = l; }
    public void setOnErrorListener(OnErrorListener l) { errorListener = l; }

    /** Called when the media reaches its end, before the completion listener. */
    protected void onPlaybackEnded() {}
}
