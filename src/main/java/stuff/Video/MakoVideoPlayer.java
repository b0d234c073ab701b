/*
 * A VideoView that plays a content stream, an optional opener and closer clip from the playlist,
 * and IMA SDK ads, all on one surface, and serves as the SDK's ad player through
 * IVideoPlayerCallbacks. initVideoBasicDetails must run first: it registers this view as every
 * MediaPlayer listener, reads the playlist, and builds the content progress provider. playVideo
 * then sets the content path, seeks to the saved position, starts playback, and can start a
 * once-a-second loop that asks the IMA helper to fill long ad-replacement breaks. The flags
 * mIsAdDisplayed, isPlayingOpener, isPlayingCloser, playedOpener, playedCloser, mIsContentComplete
 * and mIsAllAdsComplete decide where each MediaPlayer event goes. Depending on them, an event is
 * sent to the registered ad callbacks, to the listener, or to the next step in the opener,
 * content, closer, completion sequence. Two repeating UI-thread jobs share this state: a 300 ms
 * loop that sums watched content time and a 250 ms timer that reports ad progress.
 */
package stuff.Video;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import base.MakoLogger;

import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.welredor.android.Welredor;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

import stuff.AdLib.AdsConfiguration;
import stuff.AdLib.AdsManager;
import stuff.IMA_SDK.IMAHelper;
import stuff.IMA_SDK.IVideoPlayerCallbacks;
import stuff.Utils.Utils;

import video.Playlist;

import widgets.GifView;

/**
 * Every playback event for content, opener, closer and ads arrives at this one object, so the
 * handlers below must check the state flags before acting.
 */
public class MakoVideoPlayer extends VideoView implements IVideoPlayerCallbacks, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, View.OnKeyListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {

    /**
     * Shared IMA helper taken from AdsManager; each constructor resets its SDK state, so creating
     * a new player also clears ad state left by an earlier one.
     */
    private IMAHelper mImaHelper;

    /**
     * Null until initVideoBasicDetails builds it; getContentProgressProvider returns whatever is
     * stored here.
     */
    private ContentProgressProvider mContentProgressProvider;
    /**
     * Non-null only while the content progress loop runs; startTrackingVideoProgress checks for
     * null so two loops never run, and stopTrackingVideoProgress nulls both fields.
     */
    private Handler mVideoProgressHandler;
    private Runnable mVideoProgressRunnable;

    /**
     * Same pattern as the progress pair, for the one-second ad-replacement loop.
     */
    private Handler mAdReplaceHandler;
    private Runnable mAdReplaceRunnable;

    /**
     * Milliseconds of content actually watched, built from small position steps rather than the
     * raw position, so seeks do not add to it; mPreviousTime is the position at the last tick.
     */
    private long mAccumulatedTime;
    private long mPreviousTime;
    /**
     * Static, so it is shared by all instances and holds the context of the most recently
     * constructed player.
     */
    public static Context mContext;
    /**
     * Set by allAdsCompleted, or at init when an ad was already shown; complete() uses it to
     * choose between telling IMA about content completion and telling the listener.
     */
    private boolean mIsAllAdsComplete;
    private boolean mIsContentComplete = false;
    /**
     * Content URL kept while the opener or closer occupies the player, so onCompletion can return
     * to it after the opener.
     */
    private String mVideoUrl;
    private Activity mActivity;
    /**
     * Last non-zero music stream volume, restored by unmute and by allAdsCompleted.
     */
    private int mVideoVolume;
    private AudioManager mAudioManager;
    private VideoDetails mVideoDetails;
    private boolean mShouldShowPreroll = true;
    /**
     * onError asks the listener to retry this many times in a row before reporting a final
     * failure.
     */
    private static final int RETRY_PLAYING_VIDEO = 2;
    private int mRetryCounter = 0;
    /**
     * True from loadAd until resumeContentAfterAdPlayback; while set, playback events are
     * forwarded to the ad callbacks instead of the content listener.
     */
    private boolean mIsAdDisplayed = false;

    /**
     * Static, so a listener set through one player is seen by every instance.
     */
    public static IVideoPlayerListener mVideoPlayerListener;
    /**
     * IMA SDK callbacks; add, remove and the progress timer's copy all lock on this list because
     * the timer reads it from its own thread.
     */
    private final ArrayList<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks =
            new ArrayList<>(1);

    /**
     * Last known content position in ms; used as the fallback in getSavedVideoPosition and as the
     * resume point for live streams in playVideo.
     */
    private int mTemporaryPosition = 0;

    /**
     * Ad tag URL from requestAd or setAdDetails; the ad-replacement loop does nothing until both
     * this and mVideoContainer are set.
     */
    private String mAdDetails;
    private ViewGroup mVideoContainer;
    /**
     * True while a replacement break is running, so the loop keeps passing the break length to IMA
     * even though an ad is displayed.
     */
    private boolean mPlayingPods;
    /**
     * Pod number passed with each replacement break request; it increases by one each time a break
     * is started.
     */
    private int pod = 1;
    private int positionInPod = 1;
    private String adUrl;
    private Playlist mPlaylist;
    /**
     * Position to seek to on the first start(); -1 means none.
     */
    private int startPosition = -1;
    /**
     * Once a pending start position has been used, saved positions are also written per video guid
     * through Utils.
     */
    private boolean startedFromVideoTeaser = false;

    private GifView mLoader;
    /**
     * Creation time in ms, passed unchanged with every replacement break this player requests.
     */
    private long correlator = new Date().getTime();
    /**
     * playedX becomes true once the clip has played, or at init when the playlist has none;
     * isPlayingX is true only while that clip is on screen.
     */
    private boolean playedOpener = false;
    private boolean isPlayingOpener = false;
    private boolean playedCloser = false;
    private boolean isPlayingCloser = false;

    /**
     * Each constructor stores the context in the static field and resets the shared IMA helper.
     */
    public MakoVideoPlayer(Context context) {
        super(context);
        MakoLogger.debug("Player", "MakoVideoPlayer");
        mContext = context;
        mImaHelper = AdsManager.getImaInstance();
        mImaHelper.resetImaSDK(mContext);
    }

    /**
     * The loader passed here is hidden when an opener starts in resumeContentAfterAdPlayback.
     */
    public MakoVideoPlayer(Context context, GifView loader) {
        super(context);
        MakoLogger.debug("Player", "MakoVideoPlayer");
        mLoader = loader;
        mContext = context;
        mImaHelper = AdsManager.getImaInstance();
        mImaHelper.resetImaSDK(mContext);
    }

    public MakoVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        MakoLogger.debug("Player", "MakoVideoPlayer");
        mContext = context;
        mImaHelper = AdsManager.getImaInstance();
        mImaHelper.resetImaSDK(mContext);
    }

    public MakoVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MakoLogger.debug("Player", "MakoVideoPlayer");
        mContext = context;
        mImaHelper = AdsManager.getImaInstance();
        mImaHelper.resetImaSDK(mContext);
    }

    public boolean isPlayingOpener(){
        return isPlayingOpener;
    }

    /**
     * Controls stay hidden while the opener or closer plays.
     */
    public boolean shouldShowControls(){
        MakoLogger.debug("Player", "shouldShowControls");
        return !isPlayingOpener && !isPlayingCloser;
    }

    /**
     * Must be called before playVideo and the pause and completion handlers, which read
     * mVideoDetails, mPlaylist and mAudioManager. playlist must not be null.
     */
    public void initVideoBasicDetails(final Activity activity,
                                      final Playlist playlist,
                                      final VideoDetails videoDetails,
                                      IVideoPlayerListener videoPlayerListener,
                                      boolean isAdDisplayed,
                                      final int startPosition) {
        MakoLogger.debug("Player", "initVideoBasicDetails");

        setOnCompletionListener(this);
        setOnErrorListener(this);
        setOnKeyListener(this);
        setOnPreparedListener(this);
        setOnInfoListener(this);

        // A null controller leaves the view with no built-in playback controls.
        setMediaController(null);

        mActivity = activity;
        this.startPosition = startPosition;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Saves the current music volume so unmute has a value to restore even if mute is never
        // called.
        mVideoVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mVideoDetails = videoDetails;
        mPlaylist = playlist;
        // A missing or empty opener counts as already played, so start() fires the content
        // callbacks at once and onCompletion never tries to play it.
        if(mPlaylist.getOpenerUrl() == null ||
                mPlaylist.getOpenerUrl().length() == 0)
            playedOpener = true;
        // A missing or empty closer counts as played, so the first content completion goes
        // straight to the final branch of onCompletion.
        if(mPlaylist.getCloserUrl() == null ||
                mPlaylist.getCloserUrl().length() == 0)
            playedCloser = true;
        mVideoPlayerListener = videoPlayerListener;
        // The listener is assigned first because saveVideoInHistory goes through it.
        saveVideoInHistory();

        mContentProgressProvider = new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                // Reports not-ready during ads, pauses, unknown duration and opener or closer
                // clips. Otherwise it reports accumulated watched time, so a seek forward does not
                // advance the time IMA sees.
                if (mIsAdDisplayed || !isPlaying() || getDuration() <= 0 || isPlayingOpener || isPlayingCloser) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mAccumulatedTime, getDuration());
            }
        };
        // An ad already shown elsewhere counts as all ads done, so content completion goes
        // straight to the listener.
        if (isAdDisplayed) {
            mIsAllAdsComplete = true;
            mShouldShowPreroll = false;
        }

    }

    /**
     * Changes the device-wide music stream, not just this player, after remembering the current
     * level.
     */
    public void mute() {
        MakoLogger.debug("Player", "mute");
        mVideoVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    /**
     * If the user raised the volume while muted, that level is kept; otherwise the saved level
     * comes back. Example: saved 7, stream at 0, so the stream is set to 7.
     */
    public void unmute() {
        MakoLogger.debug("Player", "unmute");
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            mVideoVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVideoVolume, 0);
    }

    /**
     * Always reports 0 to the ad SDK, whatever the stream volume is.
     */
    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        MakoLogger.debug("Player", "onPrepared");
    }

    @Override
    public void start() {
        super.start();
        MakoLogger.debug("Player", "start");
        // The pending start position is used once and then set to -1, so later start() calls after
        // pause or ads do not jump back to it.
        if(startPosition > 0){
            this.seekTo(startPosition);
            startPosition = -1;
            startedFromVideoTeaser = true;
        }
        mVideoPlayerListener.onVideoReadyToPlay();

        // Listener and tracking callbacks fire only if playback actually began and the opener is
        // finished. An ad gets onPlay, while content records its position and starts both watch
        // trackers.
        if(isPlaying() && playedOpener){
            if(mVideoPlayerListener != null){
                mVideoPlayerListener.onVideoStartPlaying();
                mVideoPlayerListener.reportVideoStart(this.getDuration());
            }
            if (mIsAdDisplayed) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                    callback.onPlay(adMediaInfo);
                }
            }else{
                mTemporaryPosition = getCurrentPosition();
                startTrackingVideoProgress();
                if(mVideoPlayerListener != null){
                    mVideoPlayerListener.startTrackingUserWatch();
                }
            }
        }
    }

    @Override
    public void resume() {
        super.resume();
        MakoLogger.debug("Player", "resume");
        // A resumed ad is reported to the SDK; resumed content restarts watch-time tracking
        // instead.
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onResume(adMediaInfo);
            }
        } else {
            startTrackingVideoProgress();
            if(mVideoPlayerListener != null){
                mVideoPlayerListener.startTrackingUserWatch();
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
        MakoLogger.debug("Player", "pause");
        // Tracking stops for ads and content alike, so paused time never counts as watched.
        stopTrackingVideoProgress();
        if(mVideoPlayerListener != null){
            mVideoPlayerListener.stopTrackingUserWatch();
        }
        // Only content positions are kept, so an ad's position never becomes the content resume
        // point.
        if(getCurrentPosition() > 0 && !mIsAdDisplayed){
            mTemporaryPosition = getCurrentPosition();
        }
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onPause(adMediaInfo);
            }
        } else {
            // Live streams and finished content are not saved, so a completed video is not stored
            // with a resume point near its end.
            if(getCurrentPosition() > 0 &&
                    !mVideoDetails.isLiveStream() &&
                    !mIsContentComplete){
                saveVideoPositionInPrefrenses(getCurrentPosition());
            }
            // Keeps the last audible level so a later unmute does not restore 0.
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                mVideoVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
    }

    @Override
    public void setVideoPath(String path) {
        super.setVideoPath(path);
        MakoLogger.debug("Player", "setVideoPath " + path);
        // Opener and closer paths are not recorded, so mVideoUrl still points at the content when
        // the opener ends.
        if(!isPlayingOpener && !isPlayingCloser) {
            mVideoUrl = path;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        MakoLogger.debug("Player", "onCompletion");
        // Opener finished: mark it played and return to the stored content path. start() now
        // passes its playedOpener check and begins content tracking.
        if(isPlayingOpener){
            playedOpener = true;
            isPlayingOpener = false;
            setVideoPath(mVideoUrl);
            start();
        }else if(!playedCloser && !mIsAdDisplayed) {
            // Reached only when no ad is on screen, so content completion is recorded and the
            // closer starts next. It is marked played first, so its own completion falls to the
            // final branch.
            if (!mIsAdDisplayed) {
                mIsContentComplete = true;
                if(!mVideoDetails.isLiveStream()) {
                    saveVideoPositionInPrefrenses(0);
                }
                if(mVideoPlayerListener != null){
                    mVideoPlayerListener.reportVideoFinishedOrUserQuit();
                }
            }
            playedCloser = true;
            isPlayingCloser = true;
            setVideoPath(mPlaylist.getCloserUrl());
            start();
        }else {
            isPlayingCloser = false;

            // Detach and reset the surface once playback has finished
            mp.setDisplay(null);
            mp.reset();
            mp.setDisplay(getHolder());
            // An ad ended, so the SDK is notified; if the content had already finished, this was a
            // postroll and playback is completed.
            if (mIsAdDisplayed) {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                    callback.onEnded(adMediaInfo);
                }
                if (mIsContentComplete) {
                    complete();
                }
            } else {
                // If no ads remain, playback completes; otherwise IMA is told the content ended so
                // it can play any postroll.
                mIsContentComplete = true;
                if (mIsAllAdsComplete) {
                    complete();
                } else {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onContentComplete();
                    }
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        MakoLogger.debug("Player", "onError " + what + " " + extra);
        // Ad errors go only to the SDK callbacks; the content retry counter is left alone.
        if (mIsAdDisplayed) {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                callback.onError(adMediaInfo);
            }
        } else if (!mIsContentComplete) {
            // Example: the first and second content errors raise the counter to 1 and 2 and call
            // onError(true). The third finds 2 not below 2, resets the counter to 0 and calls
            // onError(false).
            if (mRetryCounter < RETRY_PLAYING_VIDEO) {
                mRetryCounter++;
                stopPlayback();
                if (mVideoPlayerListener != null) mVideoPlayerListener.onError(true);
            } else {
                mRetryCounter = 0;
                if (mVideoPlayerListener != null) mVideoPlayerListener.onError(false);
            }
        } else {
            if (mVideoPlayerListener != null) mVideoPlayerListener.onContentComplete();
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i2) {
        // Only buffering start and end are consumed; any other info code returns false and is left
        // to the default handling.
        if (i == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            if (mVideoPlayerListener != null) {
                mVideoPlayerListener.onBufferingStart();
            }
            return true;
        } else if (i == MediaPlayer.MEDIA_INFO_BUFFERING_END) {

            if (mVideoPlayerListener != null) {
                mVideoPlayerListener.onBufferingEnd();
            }
            return true;
        }
        return false;
    }

    @Override
    public void pauseContentForAdPlayback() {
        MakoLogger.debug("Player", "pauseContentForAdPlayback");
        // The position is saved before stopPlayback releases the player, since it cannot be read
        // after that.
        if (!mVideoDetails.isLiveStream() && !mIsContentComplete) {
            saveVideoPositionInPrefrenses(getCurrentPosition());
        }
        if(getCurrentPosition() > 0){
            mTemporaryPosition = getCurrentPosition();
        }
        // Stops content so the ad can take the same surface; loadAd then sets the ad path.
        stopPlayback();
        if (mVideoPlayerListener != null) {
            mVideoPlayerListener.onAdStartPlaying();
        }
        isContentComplete();
    }

    @Override
    public void resumeContentAfterAdPlayback() {
        MakoLogger.debug("Player", "resumeContentAfterAdPlayback");
        // Clears the ad flag first, so later playback events are treated as content again.
        mIsAdDisplayed = false;
        if (mVideoPlayerListener != null) {
            mVideoPlayerListener.onAdFinished();
        }
        // Starts the opener only if its URL is longer than 4 characters. Only the path is set
        // here; the opener plays on a later start() and returns to content through onCompletion.
        if(!playedOpener &&
                mPlaylist.getOpenerUrl() != null &&
                mPlaylist.getOpenerUrl().length() > 4) {
            isPlayingOpener = true;
            if (mLoader != null) {
                mLoader.setVisibility(View.INVISIBLE);
            }
            setVideoPath(mPlaylist.getOpenerUrl());
        }
    }

    @Override
    public void allAdsCompleted() {
        MakoLogger.debug("Player", "allAdsCompleted");
        // If content had already finished, restores the volume and reports completion; resume()
        // then restarts content tracking.
        mIsAllAdsComplete = true;
        if (mIsContentComplete) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVideoVolume, 0);
            mVideoPlayerListener.onContentComplete();
        }
        resume();
    }

    @Override
    public ContentProgressProvider getContentProgressProvider() {
        MakoLogger.debug("Player", "getContentProgressProvider");
        return mContentProgressProvider;
    }

    @Override
    public void adReplaceStarted() {
        MakoLogger.debug("Player", "adReplaceStarted");
        // A replacement break follows the normal ad pause flow, with mPlayingPods set so the
        // replacement loop keeps feeding the break length.
        mPlayingPods = true;
        pauseContentForAdPlayback();
    }

    @Override
    public void adReplaceFinished() {
        MakoLogger.debug("Player", "adReplaceFinished");
        mPlayingPods = false;
        resumeContentAfterAdPlayback();
    }

    @Override
    public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
        synchronized (mAdCallbacks) {
            mAdCallbacks.add(videoAdPlayerCallback);
        }
    }

    @Override
    public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
        synchronized (mAdCallbacks) {
            mAdCallbacks.remove(videoAdPlayerCallback);
        }
    }

    AdMediaInfo adMediaInfo;

    /**
     * Ads report their real position, not accumulated time, and report not-ready outside ads or
     * before the duration is known.
     */
    @Override
    public VideoProgressUpdate getAdProgress() {
        if (!mIsAdDisplayed || getDuration() <= 0) {
            MakoLogger.debug("Player", "getAdProgress VIDEO_TIME_NOT_READY");
            return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        }
        MakoLogger.debug("Player", "getAdProgress " + getCurrentPosition() + " " + getDuration());
        return new VideoProgressUpdate(getCurrentPosition(), getDuration());
    }

    @Override
    public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo info) {
        // Stored because the start, pause, resume, error and completion callbacks all pass this
        // info back to the SDK.
        this.adMediaInfo = adMediaInfo;
        MakoLogger.debug("Player", "loadAd " + adMediaInfo.getUrl());
        mVideoDetails.setAdUrl(adMediaInfo.getUrl());
        mIsAdDisplayed = true;
        adUrl = adMediaInfo.getUrl();
        // While no opener or closer is flagged, setVideoPath also records this ad URL in
        // mVideoUrl.
        setVideoPath(adMediaInfo.getUrl());
    }

    @Override
    public void pauseAd(AdMediaInfo info) {
        MakoLogger.debug("Player", "pauseAd");
        // Progress reporting stops even if no ad is flagged, while pause() runs only during an ad.
        stopTracking();
        if (mIsAdDisplayed) pause();
    }

    @Override
    public void playAd(AdMediaInfo info) {
        MakoLogger.debug("Player", "playAd");

        // The timer starts before playback, so the first progress report comes 250 ms after this
        // call.
        startTracking();
        start();

        if(mVideoPlayerListener != null){
            mVideoPlayerListener.onAdStartPlaying();
        }
    }

    @Override
    public void stopAd(AdMediaInfo info) {
        MakoLogger.debug("Player", "stopAd");
        stopTracking();
        stopPlayback();
    }

    public void startTrackingVideoProgress() {
        MakoLogger.debug("Player", "startTrackingVideoProgress");
        // The handler is created inside runOnUiThread so it runs on the main looper, where the
        // view's playback methods are called.
        if (mVideoProgressHandler == null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPreviousTime = getCurrentPosition();
                    mVideoProgressHandler = new Handler();
                    mVideoProgressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsAdDisplayed && isPlaying()) {
                                // Only forward steps of at most 600 ms count. Example: previous
                                // 10000, current 10300 adds 300; a seek to 60000 gives 50000,
                                // which becomes 0; a backward seek clamps to 0.
                                long currentTime = Math.max(0, getCurrentPosition() - mPreviousTime);
                                if (currentTime > 600) currentTime = 0;
                                mAccumulatedTime += currentTime;
                                mPreviousTime = getCurrentPosition();
                            }
                            // The loop reposts itself even while paused or during ads; it ends
                            // only through stopTrackingVideoProgress.
                            mVideoProgressHandler.postDelayed(mVideoProgressRunnable, 300);
                        }
                    };
                    mVideoProgressHandler.postDelayed(mVideoProgressRunnable, 300);
                }
            });
        }
    }

    public void stopTrackingVideoProgress() {
        MakoLogger.debug("Player", "stopTrackingVideoProgress");
        if (mVideoProgressHandler != null && mVideoProgressRunnable != null) {
            mVideoProgressHandler.removeCallbacks(mVideoProgressRunnable);
            mVideoProgressRunnable = null;
            mVideoProgressHandler = null;
        }
    }

    public void startAdReplaceCheck() {
        MakoLogger.debug("Player", "startAdReplaceCheck");
        if (mAdReplaceHandler == null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdReplaceHandler = new Handler();
                    mAdReplaceRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Acts only with an ad tag and a container set, and only when no ad is
                            // showing or a replacement break is already running.
                            if ((!mIsAdDisplayed || mPlayingPods) && mAdDetails != null && mVideoContainer != null) {
                                // This local variable is the AdReplaceHandler singleton, not the
                                // mAdReplaceHandler field that drives the loop.
                                AdReplaceHandler mAdReplaceHandler = AdReplaceHandler.getInstance(mContext);
                                long breakLength = mAdReplaceHandler.getAdBreakLength();
                                if (!mIsAdDisplayed && !mPlayingPods) {
                                    try {
                                        if(AdsConfiguration.getTvAdReplaceConfig() != null) {
                                            // Config values are in seconds and the break length in
                                            // ms. Example: min_ad_duration 15 and end_break_margin
                                            // 5 need a break longer than 20000 ms.
                                            if (breakLength > (AdsConfiguration.getTvAdReplaceConfig().getInt("min_ad_duration") + AdsConfiguration.getTvAdReplaceConfig().getInt("end_break_margin")) * 1000) {
                                                // Set before the request, so the next tick does not
                                                // start a second break.
                                                mPlayingPods = true;
                                                mImaHelper.presentSingleAdsForDurationOfBreak(MakoVideoPlayer.this, mVideoContainer, mAdDetails, breakLength, correlator, pod, positionInPod);
                                                pod++;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        MakoLogger.error("ERROR", e.getMessage());
                                    }
                                }
                                // While a replacement ad plays, IMA gets the current break length
                                // every second.
                                if (mIsAdDisplayed) {
                                    mImaHelper.breakLengthChange(breakLength);
                                }

                            }
                            mAdReplaceHandler.postDelayed(mAdReplaceRunnable, 1000);
                        }
                    };
                    mAdReplaceHandler.postDelayed(mAdReplaceRunnable, 1000);
                }
            });
        }
    }

    public void stopAdReplaceCheck() {
        MakoLogger.debug("Player", "stopAdReplaceCheck");
        if (mAdReplaceHandler != null && mAdReplaceRunnable != null) {
            mAdReplaceHandler.removeCallbacks(mAdReplaceRunnable);
            mAdReplaceRunnable = null;
            mAdReplaceHandler = null;
        }
    }

    public void playVideo(String url, String adTag) {
        MakoLogger.debug("Player", "playVideo " + url + " " + adTag);
        // Live streams resume from the in-memory position; other videos use the stored one from
        // getSavedVideoPosition.
        int videoPosition = mVideoDetails.isLiveStream() ? mTemporaryPosition : getSavedVideoPosition();
        setVideoPath(url);
        if (!mVideoDetails.isLiveStream()) {
            // Resuming partway through skips the opener, so start() sends the content callbacks at
            // once.
            if(videoPosition > 0){
                playedOpener = true;
            }
            seekTo(videoPosition);
        }
        start();
        // Ad replacement runs only for videos flagged for it: the shared handler starts first,
        // then this player's polling loop.
        if (mImaHelper != null && mVideoDetails.isAdReplace()) {
            AdReplaceHandler adReplaceHandler = AdReplaceHandler.getInstance(mContext);
            adReplaceHandler.start();
            startAdReplaceCheck();
        }
    }

    public void seekAndStartVideo(int seekTo){
        MakoLogger.debug("Player", "seekAndStartVideo");
        seekTo(seekTo);
        start();
    }

    public void quitVideo() {
        MakoLogger.debug("Player", "quitVideo");
        // Playback stops before the ad-replacement loop and IMA are shut down.
        stopPlayback();
        if (mImaHelper != null) {
            if (mVideoDetails != null && mVideoDetails.isAdReplace() && mContext != null) {
                AdReplaceHandler.getInstance(mContext).stop();
                stopAdReplaceCheck();
            }
            mImaHelper.activityClosed();
        }
    }

    public void requestAd(ViewGroup videoContainer, String url, String guid, Welredor welredor, boolean isOnlyArticles) {
        MakoLogger.debug("Player", "requestAd " + url);
        if (mImaHelper != null) {
            // Container and tag are stored so the ad-replacement loop can reuse them for later
            // breaks.
            mVideoContainer = videoContainer;
            mAdDetails = url;
            mImaHelper.requestAd(this, videoContainer, url, guid, welredor, isOnlyArticles);
        }
    }

    public boolean isAllAdsComplete() {
        MakoLogger.debug("Player", "isAllAdsComplete");
        return mIsAllAdsComplete;
    }

    public boolean isContentComplete() {
        MakoLogger.debug("Player", "isContentComplete");
        return mIsContentComplete;
    }

    public boolean isAdDisplayed() {
        MakoLogger.debug("Player", "isAdDisplayed");
        return mIsAdDisplayed;
    }

    /**
     * The URL is only logged; the result is true when the listener has no saved position and
     * mTemporaryPosition is 0.
     */
    public boolean firstTimePlaying(String videoUrl) {
        MakoLogger.debug("Player", "firstTimePlaying " + videoUrl);
        int savedPosition = (getSavedVideoPosition());
        return savedPosition == 0;
    }

    public void setVideoPlayerListener(IVideoPlayerListener videoPlayerListener) {
        MakoLogger.debug("Player", "setVideoPlayerListener");
        mVideoPlayerListener = videoPlayerListener;
    }

    public int getSavedVideoPosition() {
        MakoLogger.debug("Player", "getSavedVideoPosition");
        if(mVideoPlayerListener != null) {
            // A stored position from the listener wins; when it is 0 or less, the in-memory
            // position is used.
            return mVideoPlayerListener.getVideoLastPosition() > 0 ?  mVideoPlayerListener.getVideoLastPosition() : mTemporaryPosition;
        }
        return mTemporaryPosition;
    }

    @Override
    public int getCurrentPosition() {
        // Overridden only to log, which includes every tick of the 300 ms tracker.
        MakoLogger.debug("Player", "getCurrentPosition");
        return super.getCurrentPosition();
    }

    public void saveVideoPositionInPrefrenses(int currentPosition) {
        MakoLogger.debug("Player", "saveVideoPositionInPrefrenses " + currentPosition);
        // Positions are not saved during ads, the opener or the closer, so only content positions
        // are ever persisted.
        if (!mIsAdDisplayed && mVideoPlayerListener != null && !isPlayingOpener & !isPlayingCloser) {
            mVideoPlayerListener.saveVideoLastPosition(currentPosition);
            if(startedFromVideoTeaser){
                Utils.saveVideoPosition(mContext, mVideoDetails.getGuid(), currentPosition);
            }
        }
    }

    private void saveVideoInHistory() {
        MakoLogger.debug("Player", "saveVideoInHistory");
        if(!mVideoDetails.isLiveStream() && mVideoPlayerListener != null){
            mVideoPlayerListener.saveVideoInHistory();
        }
    }

    /**
     * Consumes the back key, whatever its action, and passes it to the listener; other keys return
     * false for default handling.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        MakoLogger.debug("Player", "onKey");
        if (KeyEvent.KEYCODE_BACK == keyEvent.getKeyCode()) {
            if (mVideoPlayerListener != null) {
                mVideoPlayerListener.onBackKeyClicked();
            }
            return true;
        }
        return false;
    }

    public long getAccumulatedTime() {
        MakoLogger.debug("Player", "getAccumulatedTime");
        return mAccumulatedTime;
    }

    public void resetAccumulatedTime(){
        mAccumulatedTime = 0;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public String getClickThroughUrl(){
        MakoLogger.debug("Player", "getClickThroughUrl");
        if(mImaHelper != null)
            return mImaHelper.getClickThroughUrl();
        return null;
    }

    /**
     * Runs on the Timer's own thread, so callbacks are copied under the lock before iterating.
     * Each call is wrapped so one failing callback neither skips the rest nor ends the timer
     * thread.
     */
    private void startTracking() {
        if (timer != null) return;
        timer = new Timer();
        TimerTask updateProgressTask = new TimerTask() {
            @Override
            public void run() {
                ArrayList<VideoAdPlayer.VideoAdPlayerCallback> callbacks;
                synchronized (mAdCallbacks) {
                    callbacks = new ArrayList<>(mAdCallbacks);
                }
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                    try {
                        callback.onAdProgress(adMediaInfo, getAdProgress());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // First report after 250 ms, then every 250 ms until stopTracking.
        timer.schedule(updateProgressTask, 250, 250);
    }

    private void stopTracking() {
        // A cancelled Timer cannot be scheduled again, so the field is cleared and startTracking
        // creates a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private Timer timer;

    private void complete() {
        // Stores position 0 so the next play starts from the beginning.
        if(!mVideoDetails.isLiveStream()){
            saveVideoPositionInPrefrenses(0);
        }
        // If ads are still pending, IMA is told the content finished so it can run postrolls;
        // otherwise the listener hears about completion directly.
        if (mImaHelper != null && !mIsAllAdsComplete) {
            mImaHelper.contentCompleted();
        } else {
            if (mVideoPlayerListener != null) {
                mVideoPlayerListener.onContentComplete();
            }
        }
    }

    public void setVideoContainer(ViewGroup mVideoContainer) {
        MakoLogger.debug("Player", "setVideoContainer");
        this.mVideoContainer = mVideoContainer;
    }

    public void setAdDetails(String mAdDetails) {
        this.mAdDetails = mAdDetails;
    }

    public AdMediaInfo getAdMediaInfo() {
        return adMediaInfo;
    }

    @Override
    public void release() {

    }
}
