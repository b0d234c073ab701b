/*
 * Plays a teaser video, muted, inside a given container view. The wrapper puts a VideoView
 * subclass into the container, fetches a playlist from a URL template read from config, and gives
 * the view the URL of the selected item. When the media player reports it is prepared, the player
 * is stored in the outer field mp, silenced and started. Start, pause, stop, completion and error
 * each update the playback state and notify the listener. The inner view shares isPrepared,
 * isMute, mp and the listener with the wrapper. init() must be called after construction to attach
 * the view and begin loading.
 */
package base;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import infra.ConfigDataMakoMobile;

import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.Utils;

import video.Playlist;

public class VideoInTeaserPlayer {

    /**
     * Set only in onPrepared, so it stays null until the first source is prepared, and mute/unmute
     * do nothing before then.
     */
    protected MediaPlayer mp;

    public boolean isPrepared() {
        return isPrepared;
    }

    public PlaybackState getCurrentMediaState() {

        if (mVideoPlayer == null) {
            return PlaybackState.STOPPED;
        }
        return mVideoPlayer.mPlaybackState;
    }

    public enum PlaybackState {
        STOPPED,
        PAUSED,
        PLAYING
    }

    public interface IPlaybackStateChanged {
        void onPlaybackStateChanged(PlaybackState state);
    }

    /**
     * Set true in onPrepared; cleared on completion, on error, and when a volume change throws
     * IllegalStateException.
     */
    private boolean isPrepared;

    private Context mContext;
    private String vcm_id;
    private String channel_id;
    private String gallery_id;
    private String videoUrl;

    private ViewGroup mAdUiContainer;

    private VideoInTeaserPlayerView mVideoPlayer;

    public IPlaybackStateChanged getPlaybackStateChangedListener() {
        return playbackStateChangedListener;
    }

    public void setPlaybackStateChangedListener(IPlaybackStateChanged playbackStateChangedListener) {
        this.playbackStateChangedListener = playbackStateChangedListener;
    }

    private IPlaybackStateChanged playbackStateChangedListener;

    /**
     * Creates the view but neither attaches it nor loads anything; init() does both. The view's
     * own init runs here, before any listener can be set, so its initial STOPPED notification
     * reaches no listener.
     */
    public VideoInTeaserPlayer(Context context, ViewGroup adUiContainer, String vcm_id, String channel_id, String gallery_id) {
        mContext = context;
        this.vcm_id = vcm_id;
        this.channel_id = channel_id;
        this.gallery_id = gallery_id;
        mAdUiContainer = adUiContainer;
        mVideoPlayer = new VideoInTeaserPlayerView(mContext);
    }

    public void init() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mVideoPlayer.setLayoutParams(params);
        // Clears earlier children so the player is the container's only child.
        mAdUiContainer.removeAllViews();
        mAdUiContainer.addView(mVideoPlayer);
        mAdUiContainer.setBackgroundColor(Color.BLACK);

        // Failure is ignored, so when no playlist arrives the container stays black and empty.
        getPlaylist(mContext, vcm_id, channel_id, gallery_id, new AsyncHTTPDataObjectResponseHandler<Playlist>() {
            @Override
            public void onSuccess(Playlist playlist) {
                videoUrl = playlist.selectMediaItem().getUrl();
                // Setting the URI starts asynchronous preparation, which ends in onPrepared and
                // automatic muted playback.
                mVideoPlayer.setVideoURI(Uri.parse(videoUrl));
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });

    }

    public void resume() {
        if (mVideoPlayer != null) {
            mVideoPlayer.resume();
        }
    }

    public void pause() {
        if (mVideoPlayer != null) {
            // Guards against pausing a stream that does not allow it.
            if (mVideoPlayer.canPause()) {
                mVideoPlayer.pause();
            }
        }
    }

    /**
     * Fills the config URL template and requests it. For example, "%CONTENT_ID%/%CONSUMER%" with
     * contentId "123" becomes "123/android4". The ids must be non-null, because String.replace
     * throws NullPointerException on a null replacement. A missing or empty template skips the
     * request and reports "playlist URL not found in config".
     */
    public void getPlaylist(Context context, String contentId, String channelId, String galleryChannelId, final AsyncHTTPDataObjectResponseHandler<Playlist> success) {

        String url = ConfigDataMakoMobile.getTagInGroup("sources", "playlist-service");
        // Turning a missing entry into "" keeps the replace calls below from failing on null and
        // sends the method to the else branch.
        if (url == null) {
            url = "";
        }

        // replace the URL placeholders with actual data
        url = url.replace("%CONTENT_ID%", contentId);
        url = url.replace("%CHANNEL_ID%", channelId);
        url = url.replace("%GALLERY_CHANNEL_ID%", galleryChannelId);
        url = url.replace("%CONSUMER%", "android4");

        if ((url != null) && (url.length() > 0)) {
            Utils.getJSONObjectAsync(url, context, true, new AsyncHTTPJSONResponseHandler() {

                @Override
                public void onSuccess(JSONObject obj) {

                    // extract the playlist out of the response
                    Playlist playlist = Playlist.fromJsonObject(obj);
                    // Passes on whatever Playlist.fromJsonObject built from the response.
                    success.onSuccess(playlist);
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (success != null) {
                        success.onFailure("playlist data not found");
                    }
                }
            });
        }
        else {

            // if couldn't get playlist URL, notify the caller that there was an error
            if (success != null) {
                success.onFailure("playlist URL not found in config");
            }

        }
    }

    /**
     * Starts true, matching the zero volume that onPrepared sets.
     */
    private boolean isMute = true;

    public boolean isVolumeMute() {
        return isMute;
    }

    public void muteVideo() {
        // Before the first prepare, mute() leaves the player untouched but the flag is still
        // updated.
        mVideoPlayer.mute();
        isMute = true;
    }

    public void unmuteVideo() {
        mVideoPlayer.unmute();
        isMute = false;
    }

    /**
     * A non-static inner class, so it reads and writes the wrapper's fields directly.
     */
    public class VideoInTeaserPlayerView extends VideoView implements IVideoPlayer{

        private MediaController mMediaController;

        private PlaybackState mPlaybackState = PlaybackState.STOPPED;

        public VideoInTeaserPlayerView(Context context) {
            super(context);
            init();
        }

        public VideoInTeaserPlayerView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public VideoInTeaserPlayerView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * The public setters throw so callers cannot replace the internal completion and error
         * handlers, which are installed through super.
         */
        @Override
        public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
            throw new UnsupportedOperationException();
        }

        private void init() {
            mPlaybackState = PlaybackState.STOPPED;
            if (playbackStateChangedListener!=null)
                playbackStateChangedListener.onPlaybackStateChanged(mPlaybackState);
            mMediaController = new MediaController(getContext());
            mMediaController.setAnchorView(this);
            mMediaController.setMediaPlayer(this);
            // The controller is wired to this view but kept hidden.
            mMediaController.setVisibility(GONE);
            setMediaController(mMediaController);

            super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // reset() clears the data source and returns the player to idle, so isPrepared
                    // is cleared with it. The display is then set back to this view's surface
                    // holder.
                    mp.reset();
                    mp.setDisplay(getHolder());
                    isPrepared = false;
                    mPlaybackState = PlaybackState.STOPPED;
                    if (playbackStateChangedListener!=null)
                        playbackStateChangedListener.onPlaybackStateChanged(mPlaybackState);
                }
            });

            super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    isPrepared = false;
                    mPlaybackState = PlaybackState.STOPPED;
                    if (playbackStateChangedListener!=null)
                        playbackStateChangedListener.onPlaybackStateChanged(mPlaybackState);
                    // Returning true marks the error handled, so VideoView neither shows its error
                    // dialog nor calls the completion handler.
                    return true;
                }
            });

            setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {

                    mp = mediaPlayer;
                    // Always starts silent, so an unmute requested before preparation is
                    // overwritten here.
                    mediaPlayer.setVolume(0f, 0f);
                    isMute = true;
                    isPrepared = true;
                    play();
                }
            });
        }

        @Override
        public void play() {
            // Delegates to start() so the state update and notification happen in one place.
            start();
        }

        @Override
        public void start() {
            super.start();
            // The state becomes PLAYING right after super.start(), without checking that playback
            // actually began.
            mPlaybackState = PlaybackState.PLAYING;
            if (playbackStateChangedListener!=null)
                playbackStateChangedListener.onPlaybackStateChanged(mPlaybackState);
        }

        @Override
        public void stopPlayback() {
            super.stopPlayback();
            mPlaybackState = PlaybackState.STOPPED;
            if (playbackStateChangedListener!=null)
                playbackStateChangedListener.onPlaybackStateChanged(mPlaybackState);
        }

        @Override
        public void pause() {
            // The state is set to PAUSED right after super.pause(), with no check of the earlier
            // state.
            super.pause();
            mPlaybackState = PlaybackState.PAUSED;
            if (playbackStateChangedListener!=null)
                playbackStateChangedListener.onPlaybackStateChanged(mPlaybackState);
        }

        @Override
        public void mute() {

            // if there's a prepared media player, mute it
            if (mp != null) {
                try {
                    mp.setVolume(0f, 0f);
                } catch (IllegalStateException e) {
                    isPrepared = false;
                    MakoLogger.error("ERROR", e.getMessage());
                }
            }
        }

        @Override
        public void unmute() {

            // if there's a prepared media player, unmute it
            if (mp != null) {
                try {
                    // Restores full volume on both channels.
                    mp.setVolume(1f, 1f);
                } catch (IllegalStateException e) {
                    isPrepared = false;
                    MakoLogger.error("ERROR", e.getMessage());
                }
            }
        }

        /**
         * Registered callbacks are dropped; state changes reach callers only through
         * IPlaybackStateChanged.
         */
        @Override
        public void addPlayerCallback(PlayerCallback callback) {

        }
    }
}
