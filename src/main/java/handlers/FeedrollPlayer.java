/*
 * Plays an IMA SDK video ad inside a given container by bridging the SDK's VideoAdPlayer contract
 * to an Android VideoView subclass. The constructor fills placeholders in the ad tag URL. init
 * then builds the view and an adapter that the SDK drives through load, play, pause and stop, puts
 * the view in the container, and sends the first ad request through start. Loading results arrive
 * in onAdsManagerLoaded and onAdEvent: they start the manager, report the first load to the
 * listener, and request again when content resume is asked for. Playback events from the view flow
 * back through PlayerCallback to the SDK's callbacks, while both sides share the mute, prepared
 * and busy fields.
 */
package handlers;

import activities.LobbyActivity;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import base.IAdStarted;
import base.IVideoAdListener;
import base.IVideoPlayer;
import base.MakoLogger;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import stuff.Utils.XmlHashtable;

public class FeedrollPlayer implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener, ContentProgressProvider {

    /**
     * A VideoView that tracks its own playback state and fans out play, pause, resume, completion
     * and error to its registered PlayerCallbacks, which init uses to forward them to the SDK. It
     * reads and writes the outer player's mp, url, isMute, isPrepared and onAdStartedListener.
     */
    public class FeedrollVideoPlayerView extends VideoView implements IVideoPlayer {

        private final List<PlayerCallback> mVideoPlayerCallbacks = new ArrayList<>(1);
        private MediaController mMediaController;
        private PlaybackState mPlaybackState;

        public FeedrollVideoPlayerView(Context context) {
            super(context);
            init();
        }

        public FeedrollVideoPlayerView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public FeedrollVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * Every constructor ends here, so a new view starts STOPPED with a hidden MediaController
         * attached to it.
         */
        private void init() {
            mPlaybackState = PlaybackState.STOPPED;
            mMediaController = new MediaController(getContext());
            mMediaController.setAnchorView(this);
            mMediaController.setMediaPlayer(this);
            mMediaController.setVisibility(GONE);
            setMediaController(mMediaController);

            // Installed through super because this class's own setters throw. On completion the
            // MediaPlayer is reset and reattached to this view's surface holder, and the state
            // goes back to STOPPED before the callbacks run.
            super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    mp.setDisplay(getHolder());
                    mPlaybackState = PlaybackState.STOPPED;
                    for (PlayerCallback callback : mVideoPlayerCallbacks) {
                        callback.onCompleted();
                    }

                }
            });
            // Returning true marks the error as handled, so VideoView skips its default error
            // handling after the callbacks get onError.
            super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mPlaybackState = PlaybackState.STOPPED;
                    for (PlayerCallback callback : mVideoPlayerCallbacks) {
                        callback.onError();
                    }
                    return true;
                }
            });
            // Each prepare stores the MediaPlayer for mute and unmute and reports the ad's media
            // URL as started. It then forces the volume to zero so every ad begins muted, calls
            // adComplete, and marks the player prepared.
            this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaplayer) {
                    mp = mediaplayer;
                    if(url != null && onAdStartedListener != null) {
                        onAdStartedListener.adStarted(url);
                    }
                    mediaplayer.setVolume(0, 0);
                    isMute = true;
                    if (onAdStartedListener != null) {
                        onAdStartedListener.adComplete();
                    }
                    isPrepared = true;
                }
            });
        }

        /**
         * Outside listeners are rejected because init already installed its own; callers hook into
         * completion and errors through addPlayerCallback instead.
         */
        @Override
        public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void play() {
            start();
        }

        @Override
        public void start() {
            super.start();
            // The state before the call picks the callback: STOPPED sends onPlay, PAUSED sends
            // onResume, and PLAYING sends nothing, so a repeated start while playing stays silent.
            switch (mPlaybackState) {
            case STOPPED:
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onPlay();
                }
                break;
            case PAUSED:
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onResume();
                }
                break;
            default:
                break;
            }
            mPlaybackState = PlaybackState.PLAYING;
        }

        @Override
        public void stopPlayback() {
            // Sends no callback, unlike pause, and a later start reports onPlay again because the
            // state is STOPPED.
            super.stopPlayback();
            mPlaybackState = PlaybackState.STOPPED;
        }

        @Override
        public void pause() {
            super.pause();
            mPlaybackState = PlaybackState.PAUSED;
            for (PlayerCallback callback : mVideoPlayerCallbacks) {
                callback.onPause();
            }
        }

        @Override
        public void addPlayerCallback(PlayerCallback callback) {
            mVideoPlayerCallbacks.add(callback);
        }

        @Override
        public void mute() {
            // Does nothing until a prepare has stored mp. An IllegalStateException from a
            // MediaPlayer in the wrong state is logged and clears isPrepared; unmute handles it
            // the same way at full volume (1, 1).
            if(mp != null) {
                try {
                    mp.setVolume(0, 0);
                }catch(IllegalStateException e) {
                    isPrepared = false;
                    MakoLogger.error("ERROR", e.getMessage());
                }
            }
        }

        @Override
        public void unmute() {
            if(mp != null) {
                try {
                    mp.setVolume(1, 1);
                }catch(IllegalStateException e) {
                    isPrepared = false;
                    MakoLogger.error("ERROR", e.getMessage());
                }
            }
        }
    }

    public enum PlaybackState {
        STOPPED, PAUSED, PLAYING;
    }

    private FeedrollVideoPlayerView mVideoPlayer;
    private VideoAdPlayer mVideoAdPlayer;
    private AdDisplayContainer mAdDisplayContainer;
    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    /**
     * SDK callbacks registered through the adapter's addCallback; PlayerCallback events from the
     * view are relayed to each of them.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<>(1);
    private String dfpUrl;
    private LobbyActivity mContext;
    private AdMediaInfo mAdMediaInfo;
    /**
     * isMute starts true, which matches the zero volume forced on prepare; the adapter's getVolume
     * reports it as 0 or 100.
     */
    private boolean mIsAdDisplayed, isMute = true;
    private ViewGroup mAdUiContainer;
    private IVideoAdListener listener;
    private XmlHashtable adDetails;
    private AdsManager mAdsManager;
    /**
     * Makes listener.feedrollLoaded run only for the first LOADED event, however many requests
     * follow.
     */
    private boolean feedrollLoadedReportd = false;
    /**
     * Set by the adapter and by pause and resume, and read by isPlaying; it is null until one of
     * these runs.
     */
    private PlaybackState currentMediaState;
    private boolean isPrepared;
    private String clickUrl;
    /**
     * Media URL of the ad last passed to loadAd; onPrepared hands it to the ad-started listener.
     */
    public String url;

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public boolean isPlaying() {
        return currentMediaState == PlaybackState.PLAYING;
    }

    public void setIsPrepared(boolean isPrepared) {
        this.isPrepared = isPrepared;
    }

    public MediaPlayer.OnInfoListener getOnInfoListener() {
        return onInfoListener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        this.onInfoListener = onInfoListener;
    }

    /**
     * Filled only in onPrepared, so mute and unmute do nothing while it is still null.
     */
    protected MediaPlayer mp;
    /**
     * Set by start when a request goes out and cleared by any ad event or ad error, so start skips
     * new requests until the SDK answers.
     */
    public boolean isBusy = false;

    private IAdStarted onAdStartedListener;
    private MediaPlayer.OnInfoListener onInfoListener;

    public FeedrollPlayer(LobbyActivity activity, XmlHashtable adDetails, String vastUrl, ViewGroup container, IVideoAdListener listener) {
        mContext = activity;
        mAdUiContainer = container;
        this.listener = listener;
        this.adDetails = adDetails;
        Date d = new Date();
        // Placeholders are filled once here, so repeat requests from the same player reuse the
        // same timestamp and random number.
        vastUrl = vastUrl.replace("%timestamp%", String.valueOf(d.getTime()));
        vastUrl = vastUrl.replace("%pod%", "1");
        vastUrl = vastUrl.replace("%position_in_pod%", "1");
        // Math.random() is below 1, so the value ranges from 0 to 999999.
        int randomNum = (int)(Math.random() * 1000000);
        vastUrl = vastUrl.replace("%RANDOM_NUMBER%", String.valueOf(randomNum)); // random number
        // Replaces the literal %5btimestamp text with the current time in milliseconds and leaves
        // any characters after it as they are.
        vastUrl = vastUrl.replace("%5btimestamp", String.valueOf(new Date().getTime()));
        dfpUrl = vastUrl;
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        // Registers this object before init so that events and errors the manager fires afterwards
        // reach onAdEvent and onAdError.
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);

        AdsRenderingSettings adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings();
        // An empty set of UI elements asks the SDK to draw none of its own overlay controls.
        adsRenderingSettings.setUiElements(new HashSet<>());
        mAdsManager.init(adsRenderingSettings);
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // Any event, whatever its type, clears the busy flag so start can send another request.
        isBusy = false;
        final Ad ad = adEvent.getAd();
        if (ad != null) {
            // The click-through address is cut from the ad's text form. The match index plus 16
            // steps past the 15-character key and one separator character, and the value runs to
            // the next comma. If no comma follows, nothing is stored.
            String adAsString = ad.toString();
            int start = adAsString.indexOf("clickThroughUrl");
            if (start != -1) {
                start = start + 16;
                int end = adAsString.indexOf(",", start);
                if (end != -1) {
                    String url = adAsString.substring(start, end);
                    setClickUrl(url);
                }
            }
        }
        switch (adEvent.getType()) {
        // Control is handed back to content after an ad. Only while the activity is active does
        // this request another ad; otherwise nothing more happens here.
        case CONTENT_RESUME_REQUESTED:
            isPrepared = false;
            if (mContext.isActive) {
                start();
            }
            break;
        case ALL_ADS_COMPLETED:
            if (mAdsManager != null) {
                mAdsManager.destroy();
                mAdsManager = null;
            }
            break;
        case LOADED:
            // Starts the loaded ad and reports buffering start to the info listener. mp is passed
            // as it is, so it is null if no prepare has run yet.
            if (mAdsManager != null) {
                mAdsManager.start();
            }
            if (onInfoListener != null) {
                onInfoListener.onInfo(mp, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            }
            isPrepared = true;
            if (!feedrollLoadedReportd) {
                feedrollLoadedReportd = true;
                listener.feedrollLoaded(adDetails);
            }
            break;
        // Once the ad renders, children of the container whose class is exactly WebView are made
        // invisible; subclasses and all other children, including the video view, keep their
        // visibility.
        case STARTED:
            if (onInfoListener != null) {
                onInfoListener.onInfo(mp, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
            if (mAdUiContainer != null) {
                int count = mAdUiContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = mAdUiContainer.getChildAt(i);
                    if (view.getClass().equals(WebView.class)) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            }
            break;
        default:
            break;

        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        isBusy = false;
        // An empty VAST response is reported as a load failure and the manager is kept. Any other
        // error, or an empty response with no listener, destroys the manager without telling the
        // listener.
        if (adErrorEvent.getError().getErrorCode() == AdError.AdErrorCode.VAST_EMPTY_RESPONSE && listener != null) {
            listener.feedrollFailedToLoad(adDetails);
        } else {
            if (mAdsManager != null) {
                mAdsManager.destroy();
                mAdsManager = null;
            }
        }
    }

    /**
     * Reports content fixed at position 0 of a 100,000 ms duration (100 * 1000L) on every call,
     * whatever is playing.
     */
    public VideoProgressUpdate getContentProgress() {
        return new VideoProgressUpdate(0, 100 * 1000L);
    }

    public void init() {
        // The flag is cleared on every call, but only the first call builds the view, adapter and
        // display container and sends the first request.
        mIsAdDisplayed = false;
        if (null == mVideoPlayer) {
            mVideoPlayer = new FeedrollVideoPlayerView(mContext);
            // Adapter the SDK drives playback through. loadAd records the media and sets the
            // view's path, while playAd, pauseAd and stopAd map to the view and set
            // currentMediaState.
            mVideoAdPlayer = new VideoAdPlayer() {

                public void playAd(AdMediaInfo mediaInfo) {
                    mIsAdDisplayed = true;
                    mVideoPlayer.play();
                    currentMediaState = PlaybackState.PLAYING;
                }

                public void loadAd(AdMediaInfo mediaInfo, AdPodInfo podInfo) {
                    mAdMediaInfo = mediaInfo;
                    mIsAdDisplayed = true;
                    url = mediaInfo.getUrl();
                    mVideoPlayer.setVideoPath(mediaInfo.getUrl());
                }

                public void stopAd(AdMediaInfo mediaInfo) {
                    mVideoPlayer.stopPlayback();
                    currentMediaState = PlaybackState.STOPPED;
                }

                public void pauseAd(AdMediaInfo mediaInfo) {
                    mVideoPlayer.pause();
                    currentMediaState = PlaybackState.PAUSED;
                }

                public void release() {
                }

                public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                    mAdCallbacks.add(videoAdPlayerCallback);
                }

                public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
                    mAdCallbacks.remove(videoAdPlayerCallback);
                }

                public VideoProgressUpdate getAdProgress() {
                    // Until an ad is loaded and the view knows a positive duration, the SDK is
                    // told the time is not ready.
                    if (!mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
                        return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                    }
                    return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
                }

                @Override
                public int getVolume() {
                    // The SDK sees only 0 or 100, taken from isMute, and not the real player
                    // volume.
                    return isMute ? 0 : 100;
                }
            };
            // Relays the view's events to the SDK callbacks only once loadAd or playAd has set
            // mIsAdDisplayed; onCompleted maps to the SDK's onEnded.
            mVideoPlayer.addPlayerCallback(new IVideoPlayer.PlayerCallback() {
                @Override
                public void onPlay() {
                    if (mIsAdDisplayed) {
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                            callback.onPlay(mAdMediaInfo);
                        }
                    }
                }

                @Override
                public void onPause() {
                    if (mIsAdDisplayed) {
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                            callback.onPause(mAdMediaInfo);
                        }
                    }
                }

                @Override
                public void onResume() {
                    if (mIsAdDisplayed) {
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                            callback.onResume(mAdMediaInfo);
                        }
                    }
                }

                @Override
                public void onError() {
                    if (mIsAdDisplayed) {
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                            callback.onError(mAdMediaInfo);
                        }
                    }
                }

                @Override
                public void onCompleted() {
                    if (mIsAdDisplayed) {
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                            callback.onEnded(mAdMediaInfo);
                        }
                    }
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            mVideoPlayer.setLayoutParams(params);
            
            // Existing children are removed so that the video view is the container's only child
            // when the display container is created.
            mAdUiContainer.removeAllViews();
            mAdUiContainer.addView(mVideoPlayer);
            mAdUiContainer.setBackgroundColor(Color.BLACK);

            mSdkFactory = ImaSdkFactory.getInstance();
            // The display container ties the SDK to this container and adapter, and start needs it
            // and mSdkFactory to create the AdsLoader.
            mAdDisplayContainer = ImaSdkFactory.createAdDisplayContainer(mAdUiContainer, mVideoAdPlayer);

            start();
        }
    }

    /**
     * Requires init to have run first. The first call creates the AdsLoader, which later calls
     * reuse, with IMA's language set to "he". When the activity is inactive, the video is paused and focus loss is reported
     * instead.
     */
    private void start() {
        // A null activity also takes the else branch, which pauses the view and reports lost
        // focus.
        if (mContext != null && mContext.isActive) {
            if (!isBusy) {
                isBusy = true;
                if (mAdsLoader == null) {
                    ImaSdkSettings imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
                    imaSdkSettings.setLanguage("he");
                    mAdsLoader = mSdkFactory.createAdsLoader(mContext, imaSdkSettings, mAdDisplayContainer);
                    mAdsLoader.addAdErrorListener(FeedrollPlayer.this);
                    mAdsLoader.addAdsLoadedListener(FeedrollPlayer.this);
                }

                AdsRequest request = mSdkFactory.createAdsRequest();
                request.setAdTagUrl(dfpUrl);
                request.setContentProgressProvider(this);
                mAdsLoader.requestAds(request);
            }
        }
        else {
            mVideoPlayer.pause();
            listener.activityLostFocus(adDetails);
        }
    }

    public PlaybackState getCurrentMediaState() {
        return currentMediaState;
    }

    /**
     * Needs init first, since mVideoAdPlayer is created there. It passes the last loaded media
     * info, which is null before any loadAd; resume behaves the same way through playAd.
     */
    public void pause() {
        currentMediaState = PlaybackState.PAUSED;
        mVideoAdPlayer.pauseAd(mAdMediaInfo);
    }

    public void resume() {
        currentMediaState = PlaybackState.PLAYING;
        mVideoAdPlayer.playAd(mAdMediaInfo);
    }

    public boolean isVolumeMute() {
        return isMute;
    }

    public void setOnAdStartedListener(IAdStarted onAdStartedListener) {
        this.onAdStartedListener = onAdStartedListener;
    }

    /**
     * The view changes the volume only once mp exists, but isMute is set either way, so getVolume
     * can report muted before any prepare; unmuteVideo mirrors this.
     */
    public void muteVideo() {
        mVideoPlayer.mute();
        isMute = true;
    }

    public void unmuteVideo() {
        mVideoPlayer.unmute();
        isMute = false;
    }

}
