/*
 * Plays a video in a SimpleVideoView subclass and adds IMA SDK ads, playlist opener and closer
 * handling, watch-time counting and ad event reporting. One of three start overloads sets playback
 * up. The third builds a playlist service URL from config, fetches the playlist JSON, optionally
 * fetches a ticket, and then starts the selected item, adds controllers if asked, and starts the
 * once-a-second timed_check loop. prepareDFPAdvertising builds a new AdsLoader, and once
 * playedCloser is true it requests ads; the loaded AdsManager then drives onAdEvent and onAdError,
 * which pause content, resume it through checkIfPrepared, and forward events to the AdReporting
 * callback. The host activity must call onActivityResume, onActivityPause and onActivityDestroy so
 * that ads, content and watch-time counting follow its lifecycle.
 */
package video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import stuff.Analytics.ReportVideoProgress;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;

/**
 * The same instance is registered as error and event listener on each AdsLoader and on each
 * AdsManager it loads, so all ad callbacks arrive in onAdError and onAdEvent below.
 */
public class AdEnabledVideoPlayer extends SimpleVideoView implements AdErrorEvent.AdErrorListener,
        AdEvent.AdEventListener {
    /**
     * The ad UI host passed to the IMA display container. Before ads are requested it is sized to
     * this view, given a black background and added as a child once; onConfigurationChanged
     * resizes it again.
     */
    FrameLayout mAdUiContainer;

    /**
     * Replaced on every prepareDFPAdvertising call, and only the error listener is detached from
     * the previous loader.
     */
    AdsLoader mAdsLoader;
    ImaSdkFactory mSdkFactory;
    private ReportVideoProgress mReportVideoProgress;
    private stuff.Video.VideoDetails videoDetails;
    private Playlist playlist;
    private AudioManager mAudioManager;
    /**
     * Wall-clock seconds, with a millisecond fraction, of the last timed_check tick. Any value
     * below 1 means no tick has happened yet.
     */
    private double lastTimeCheckTime = 0d;
    /**
     * Whole seconds of playback counted by timed_check. It is reset to 0 when a playlist item is
     * selected, and ReportVideoProgress reads it through IVideoState.
     */
    private long accumulatedTime = 0;
    private VideoControllers mVideoControllers;
    private String channel_id;
    private String vcm_id;
    private String gallery_channel_id;
    private FrameLayout controllersWrapper;
    public boolean isLive = false;
    /**
     * Set by onActivityPause and onActivityDestroy and cleared by onActivityResume; while it is
     * true, timed_check schedules no further ticks.
     */
    public boolean isPaused = false;
    private Activity mActivity;
    /**
     * Music stream volume saved by mute so that unmute can restore it.
     */
    private int mVideoVolume;
    AdReporting mAdReporting;
    /**
     * Outer completion callback. It is only invoked once playedCloser is true, so a pending closer
     * clip runs before it fires.
     */
    private MediaPlayer.OnCompletionListener windowManagerOnCompletionListener;
    private boolean playedOpener = false;
    private boolean isPlayingOpener = false;
    /**
     * True when the playlist has no closer URL, or once the closer has been started. It controls
     * both whether ads are requested and which completion branch runs.
     */
    private boolean playedCloser = false;
    private boolean playedAd = false;
    private boolean isPlayingCloser = false;
    /**
     * Set when the closer starts; the next checkIfPrepared call then clears it instead of resuming
     * content.
     */
    private boolean videoCompleted;
    /**
     * The ad unit string after the debug path rewrite in prepareDFPAdvertising.
     */
    String iu;
    private String playlist_url;
    private boolean mShowAds;
    private boolean mIsDebug;
    private boolean mShowControllers;
    boolean mAutoPlay = false;
    /**
     * Extra prepared listener that the second and third start overloads call after recording the
     * player.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener;
    /**
     * Holds at most one entry: the last MediaPlayer reported as prepared. checkIfPrepared polls it
     * for the current mediaPlayer.
     */
    public final ArrayList playersList = new ArrayList();
    /**
     * The context is kept for the playlist and ticket HTTP calls, the audio service lookups and
     * the Activity cast in timed_check.
     */
    public AdEnabledVideoPlayer(Context context) {
        super(context);
        mContext = context;
    }

    public AdEnabledVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    //region start regular video
    public void start(final int videoPosition, final String DFPAdTag, String adType, final boolean isDebug, final boolean showAds, boolean autoPlay, AdReporting adReporting){
        // Ads are prepared before the inherited start(int); the prepared listener installed
        // afterwards pauses the player right after preparation when autoPlay is false.
        mAutoPlay = autoPlay;
        if (showAds)
            prepareDFPAdvertising(DFPAdTag, adType, isDebug);
        start(videoPosition);

        this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (!mAutoPlay){
                    mediaPlayer.pause();
                }
            }
        });
    }

    //endregion

    //region start ad enabled video(no select media from playlist)
    public void start(String videoUrl, final String DFPAdTag, String adType, final boolean isDebug, final boolean showAds, boolean autoPlay,
                      FrameLayout adContainer, AdReporting adReporting){
        // Plays a given URL directly without a playlist. Its prepared callback records the player
        // and forwards to onPreparedListener, but does not pause when autoPlay is false.
        mAdUiContainer = adContainer;
        mAutoPlay = autoPlay;
        mAdReporting = adReporting;
        if (showAds)
            prepareDFPAdvertising(DFPAdTag, adType, isDebug);
        super.start(videoUrl);
        this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Every prepared player replaces the previous entry in playersList, and
                // checkIfPrepared relies on that.
                playersList.clear();
                playersList.add(mediaPlayer);
                if (onPreparedListener != null){
                    onPreparedListener.onPrepared(mediaPlayer);
                }
            }
        });
    }
    //endregion

    //region start ad enabled video(select media from playlist)
    public void start(final boolean isDebug, final boolean showAds, boolean autoPlay, FrameLayout adContainer, String vcm_id, String channel_id,
                      String gallery_channel_id,boolean showControllers, Activity activity, AdReporting adReporting){

        // Every field is assigned before setVideoParameters, because it substitutes vcm_id,
        // channel_id and gallery_channel_id into the URL, and the playlist callbacks read
        // mShowAds, mIsDebug, mShowControllers and mActivity.
        mAdUiContainer = adContainer;
        mAutoPlay = autoPlay;
        mAdReporting = adReporting;
        this.vcm_id = vcm_id;
        this.channel_id = channel_id;
        this.gallery_channel_id = gallery_channel_id;
        this.mIsDebug = isDebug;
        this.mShowAds = showAds;
        mActivity = activity;
        mShowControllers = showControllers;
        // A null id here makes String.replace throw a NullPointerException inside
        // setVideoParameters.
        setVideoParameters();
        this.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                playersList.clear();
                playersList.add(mediaPlayer);
                if (onPreparedListener != null){
                    onPreparedListener.onPrepared(mediaPlayer);
                }
                // Both playlist and mReportVideoProgress exist only after the playlist response is
                // handled, so preparation before that reports nothing. The start report carries
                // the duration and the item URL.
                if (playlist != null && playlist.getSelectedMediaItem() != null && mReportVideoProgress != null) {
                    mReportVideoProgress.reportVideoStart(getDuration(), playlist.getSelectedMediaItem().getUrl());
                    mReportVideoProgress.startTrackingUserWatch(playlist.getSelectedMediaItem().getUrl());
                }
            }
        });

        // prepareDFPAdvertising later replaces this listener with one that differs only in not
        // checking playedAd and mShowAds before calling the outer listener.
        this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Trace with a closer URL: when the main content ends, playedCloser is false, so
                // no ads are handled, the finish is reported and the closer starts. When the
                // closer ends, playedCloser is true, so contentComplete runs, a new loader
                // requests ads, the finish report is skipped and the outer listener is called.
                if (mAdsLoader != null && playedCloser) {
                    mAdsLoader.contentComplete();
                    if (mShowAds)
                        prepareDFPAdvertising(null, playlist.makoCatDFP.iu+"VIDEO", mIsDebug);
                }
                // The finish report fires once per item. With a closer it fires when the main
                // content ends; without a closer playedCloser is already true, so the empty-closer
                // test lets it fire when the content ends.
                if (playlist != null && playlist.getSelectedMediaItem() != null && mReportVideoProgress != null && (!playedCloser || playlist.getCloserUrl() == null || playlist.getCloserUrl().length() == 0)) {
                    mReportVideoProgress.reportVideoFinishedOrUserQuit(playlist.getSelectedMediaItem().getUrl());
                    mReportVideoProgress.stopTrackingUserWatch();
                }
                // The outer listener is forwarded only after the closer phase, and then only if an
                // ad played or ads are off.
                if (windowManagerOnCompletionListener != null && playedCloser && (playedAd || !mShowAds)){
                    windowManagerOnCompletionListener.onCompletion(mediaPlayer);
                }
                // The closer is started once. videoCompleted makes the CONTENT_RESUME_REQUESTED
                // that follows the post-closer ad skip replaying content.
                if ((playlist.getCloserUrl() != null && playlist.getCloserUrl().length() > 0) && !playedCloser){
                    start(playlist.getCloserUrl());
                    playedCloser = true;
                    videoCompleted = true;
                }
            }
        });

    }
    //region parameters
    public void setVideoParameters(){
        // Fills a config URL template from the group "sources", tag "playlist-service". For
        // example, "...id=%CONTENT_ID%" with vcm_id "123" becomes "...id=123"; the consumer value
        // is always "android4".
        playlist_url = ConfigDataMakoMobile.getTagInGroup("sources", "playlist-service");
        playlist_url = playlist_url.replace("%CONTENT_ID%", vcm_id);
        playlist_url = playlist_url.replace("%CHANNEL_ID%", channel_id);
        playlist_url = playlist_url.replace("%GALLERY_CHANNEL_ID%", gallery_channel_id);
        playlist_url = playlist_url.replace("%CONSUMER%", "android4");
        startPlaylist();
    }
    //endregion
    //region playlist
    private void startPlaylist() {
        // Installs a new process-wide default cookie handler before each playlist request,
        // replacing any earlier default along with the cookies it stored.
        CookieManager manager = new CookieManager();
        CookieHandler.setDefault(manager);
        Utils.getJSONObjectAsync(playlist_url, mContext, true, new AsyncHTTPJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                playlist = Playlist.fromJsonObject(response);
                // A missing or empty opener or closer URL marks that stage as already played. With
                // no closer, playedCloser is true, so prepareDFPAdvertising requests ads at once
                // and completion goes straight to contentComplete.
                if (playlist.getOpenerUrl() == null || playlist.getOpenerUrl().length() == 0){
                    playedOpener = true;
                }
                if (playlist.getCloserUrl() == null || playlist.getCloserUrl().length() == 0){
                    playedCloser = true;
                }
                // If no item is selected, nothing further happens and the view's visibility is
                // left as it was.
                final MediaItem selectedMediaItem = playlist.selectMediaItem();
                if (selectedMediaItem != null) {
                    accumulatedTime = 0;

                    // Stats reporting is on only when the config value is exactly "1"; live and
                    // VOD items read separate tags.
                    boolean REPORT_VIDEO_STATS = false;

                    if (selectedMediaItem.isLive) {
                        REPORT_VIDEO_STATS = ConfigDataMakoMobile.getTagInGroup("defaults", "report-video-stats-from-live").equals("1");
                    } else {
                        REPORT_VIDEO_STATS = ConfigDataMakoMobile.getTagInGroup("defaults", "report-video-stats-from-vod").equals("1");
                    }

                    videoDetails = stuff.Video.VideoDetails.fromPlaylist(playlist, vcm_id, channel_id, gallery_channel_id);
                    // The tracker reads playing state and accumulated seconds through this
                    // callback, and this callback always reports that no ad is shown.
                    mReportVideoProgress = new ReportVideoProgress(videoDetails, "", AnalyticsAPI.getInstance(getContext().getApplicationContext()), REPORT_VIDEO_STATS, new ReportVideoProgress.IVideoState() {
                        @Override
                        public boolean isVideoPlaying() {
                            return isPlaying();
                        }

                        @Override
                        public long getAccumulatedTime() {
                            return AdEnabledVideoPlayer.this.getAccumulatedTime();
                        }

                        @Override
                        public boolean isAdDisplayed() {
                            return false;
                        }

                    });

                    final String playlist_selected_video_url = selectedMediaItem.getUrl();
                    // A selected item with a null URL hides the view instead of playing.
                    if (playlist_selected_video_url != null) {
                        isLive = selectedMediaItem.isLive;

                        // Ticketed items fetch a ticket first and play only from its success
                        // callback; a failure hides the view.
                        if (playlist.videoDetails.requiresTicket) {
                            selectedMediaItem.getTicket(mContext, vcm_id, new AsyncHTTPStringResponseHandler() {
                                public void onSuccess(String response){
                                    String token_connector = "?";
                                    if (playlist_selected_video_url.contains("?"))
                                        token_connector = "&";

                                    String playlist_selected_video_url_with_ticket = playlist_selected_video_url + token_connector + response;
                                    setVisibility(VISIBLE);
                                    // Ads are prepared before the content starts; with no closer,
                                    // the ad request is posted from inside that call.
                                    if (mShowAds)
                                        prepareDFPAdvertising(null, playlist.makoCatDFP.iu+"VIDEO", mIsDebug);
                                    start(playlist_selected_video_url_with_ticket);
                                    if (mShowControllers) {
                                        // The controller overlay takes this view's current width
                                        // and height, which are 0 if the view has not been laid
                                        // out yet.
                                        controllersWrapper = new FrameLayout(mContext);
                                        RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(getWidth(), getHeight());
                                        controllersWrapper.setLayoutParams(wrapperParams);
                                        addView(controllersWrapper);

                                        mVideoControllers = new VideoControllers(mContext, videoDetails, controllersWrapper, AdEnabledVideoPlayer.this, mActivity);
                                    }
                                    // Starts the one-second watch-time loop; it keeps running
                                    // until isPaused is set or the activity is destroyed.
                                    timed_check();
                                }

                                public void onFailure(String error_message)
                                {
                                    // A failed ticket request hides the whole player.
                                    setVisibility(View.GONE);
                                }
                            });
                        } else {
                            setVisibility(VISIBLE);
                            if (mShowAds)
                                prepareDFPAdvertising(null, playlist.makoCatDFP.iu+"VIDEO", mIsDebug);
                            start(selectedMediaItem.getUrl());
                            if (mShowControllers) {
                                controllersWrapper = new FrameLayout(mContext);
                                RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(getWidth(), getHeight());
                                controllersWrapper.setLayoutParams(wrapperParams);
                                addView(controllersWrapper);

                                mVideoControllers = new VideoControllers(mContext, videoDetails, controllersWrapper, AdEnabledVideoPlayer.this, mActivity);
                            }
                            timed_check();
                        }
                    } else {
                        setVisibility(View.GONE);
                    }
                }
            }

            public void onFailure(String error) {
               // A failed playlist request hides the player, and no ads or tracking are set up.
               setVisibility(View.GONE);
            }
        });
    }
    //endregion
    public void setOnPreparedListenerForControllers(MediaPlayer.OnPreparedListener listener){
        onPreparedListener = listener;
    }
    /**
     * Called from the completion listeners and from onAdError, but only once playedCloser is true.
     */
    public void setWindowManagerOnCompletionListener(MediaPlayer.OnCompletionListener listener){
        windowManagerOnCompletionListener = listener;
    }

    /**
     * Builds a new IMA loader for the given tag or ad unit and requests ads only when no closer is
     * pending. Every call replaces mAdsLoader and the completion listener.
     */
    private void prepareDFPAdvertising(String DFPAdTag, String iu, boolean isDebug) {

        // With no tag given, a built-in template is used, %IU% is replaced by iu, and the
        // correlator is the current time in milliseconds, so each call differs. A tag that is
        // supplied is used as it is.
        if (DFPAdTag == null || DFPAdTag.length() == 0) {
            DFPAdTag = "http://pubads.g.doubleclick.net/gampad/ads?slotname=%IU%&sz=4x4&ciu_szs=&url=dummy&unviewed_position_start=1&output=xml_vast2&impl=s&env=vp&gdfp_req=1&ad_rule=1&vad_type=linear&vpos=postroll&pod=1&min_ad_duration=0&max_ad_duration=600000&ppos=1&lip=true&video_doc_id=1&cust_params=&cmsid=4099&correlator=" + new Date().getTime();
            DFPAdTag = DFPAdTag.replace("%IU%", iu);
        }

        // Debug mode rewrites three fixed path segments to /dev/ in both iu and the tag; for
        // example, "/a/mako_mobile/bVIDEO" becomes "/a/dev/bVIDEO".
        if (isDebug){
            iu = iu.replace("/makoTV/", "/dev/");
            iu = iu.replace("/mako_mobile/", "/dev/");
            iu = iu.replace("/ochel_tov/", "/dev/");

            DFPAdTag = DFPAdTag.replace("/makoTV/", "/dev/");
            DFPAdTag = DFPAdTag.replace("/mako_mobile/", "/dev/");
            DFPAdTag = DFPAdTag.replace("/ochel_tov/", "/dev/");
        }
        this.iu = iu;
        mSdkFactory = ImaSdkFactory.getInstance();
        // Every getter of this settings object returns a fixed value (null, false or 0), and every
        // setter has an empty body.
        ImaSdkSettings settings = new ImaSdkSettings() {
            @Override
            public boolean isDebugMode() {
                return false;
            }

            @Override
            public void setDebugMode(boolean b) {

            }

            @Override
            public String getPpid() {
                return null;
            }

            @Override
            public void setPpid(String s) {

            }

            @Override
            public String getLanguage() {
                return null;
            }

            @Override
            public void setLanguage(String s) {

            }

            @Override
            public int getMaxRedirects() {
                return 0;
            }

            @Override
            public void setMaxRedirects(int i) {

            }

            @Override
            public String getPlayerType() {
                return null;
            }

            @Override
            public void setPlayerType(String s) {

            }

            @Override
            public String getPlayerVersion() {
                return null;
            }

            @Override
            public void setPlayerVersion(String s) {

            }

            @Override
            public boolean doesRestrictToCustomPlayer() {
                return false;
            }

            @Override
            public void setRestrictToCustomPlayer(boolean b) {

            }

            @Override
            public boolean getAutoPlayAdBreaks() {
                return false;
            }

            @Override
            public void setAutoPlayAdBreaks(boolean b) {

            }

            @Override
            public String toString() {
                return null;
            }
        };
        settings.setLanguage("he");
        // All ad player methods have empty bodies; getAdProgress returns null and getVolume
        // returns 0.
        VideoAdPlayer videoAdPlayer = new VideoAdPlayer() {
            @Override
            public void playAd(AdMediaInfo adMediaInfo) {

            }

            @Override
            public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {

            }

            @Override
            public void stopAd(AdMediaInfo adMediaInfo) {

            }

            @Override
            public void pauseAd(AdMediaInfo adMediaInfo) {

            }

            @Override
            public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {

            }

            @Override
            public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {

            }

            @Override
            public void release() {

            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                return null;
            }

            @Override
            public int getVolume() {
                return 0;
            }
        };

        // Ties the ad UI to mAdUiContainer; the loader created below uses this container.
        AdDisplayContainer adDisplayContainer =
                ImaSdkFactory.createAdDisplayContainer(mAdUiContainer, videoAdPlayer);

        // Create the ads loader.
        if (mAdsLoader != null) {
            // Only the error listener is removed from the old loader; the loaded listener added to
            // it stays attached.
            mAdsLoader.removeAdErrorListener(this);
        }
        mAdsLoader = mSdkFactory.createAdsLoader(getContext(), settings, adDisplayContainer);

        // Add listeners for when ads are loaded and for errors.
        mAdsLoader.addAdErrorListener(this);

        // The manager is stored in the static mAdsManager, gets both listeners from this instance,
        // and is initialised; the LOADED event then starts it in onAdEvent.
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                mAdsManager = adsManagerLoadedEvent.getAdsManager();

                // Attach event and error event listeners.
                mAdsManager.addAdErrorListener(AdEnabledVideoPlayer.this);
                mAdsManager.addAdEventListener(AdEnabledVideoPlayer.this);
                mAdsManager.init();

            }
        });
        // Replaces the completion listener from the third start overload. The logic is the same,
        // except that the outer listener needs only playedCloser.
        this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (mAdsLoader != null && playedCloser) {
                    mAdsLoader.contentComplete();
                    if (mShowAds)
                        prepareDFPAdvertising(null, playlist.makoCatDFP.iu+"VIDEO", mIsDebug);
                }

                if (playlist != null && playlist.getSelectedMediaItem() != null && mReportVideoProgress != null && (!playedCloser || playlist.getCloserUrl() == null || playlist.getCloserUrl().length() == 0)) {
                    mReportVideoProgress.reportVideoFinishedOrUserQuit(playlist.getSelectedMediaItem().getUrl());
                    mReportVideoProgress.stopTrackingUserWatch();
                }

                if (windowManagerOnCompletionListener != null && playedCloser){
                    windowManagerOnCompletionListener.onCompletion(mediaPlayer);
                }

                if ((playlist.getCloserUrl() != null && playlist.getCloserUrl().length() > 0) && !playedCloser){
                    start(playlist.getCloserUrl());
                    playedCloser = true;
                    videoCompleted = true;
                }
            }
        });

        // While a closer is still pending, no ads are requested here; the closer's completion
        // calls this method again with playedCloser true.
        if (playedCloser) {
            final String finalDFPAdTag = DFPAdTag;
            post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the view's message queue. The container is sized to this view's
                    // current size, and it is added only if it has no parent, so repeated calls do
                    // not add it twice.
                    RelativeLayout.LayoutParams adsParams = new RelativeLayout.LayoutParams(getWidth(), getHeight());
                    mAdUiContainer.setLayoutParams(adsParams);
                    mAdUiContainer.setBackgroundColor(Color.BLACK);
                    if (mAdUiContainer.getParent() == null)
                        addView(mAdUiContainer);
                    requestAds(finalDFPAdTag);
                }
            });
        }
    }

    @Override
    public void scalePlayer() {
        super.scalePlayer();
    }

    private void requestAds(String adTagUrl) {
        // Create the ads request.
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        // Init the content progress provider.
        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                if (mIsAdDisplayed || getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(getCurrentPosition(), getDuration());
            }
        });
        // Request the ad. After the ad is loaded, onAdsManagerLoaded() will be called.
        mAdsLoader.requestAds(request);
    }

    /**
     * Set by CONTENT_PAUSE_REQUESTED and cleared by CONTENT_RESUME_REQUESTED. The progress
     * provider and the activity lifecycle methods read it to decide whether ads or content should
     * react.
     */
    boolean mIsAdDisplayed = false;
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // After the closer phase, an ad error also counts as the end of playback, so the outer
        // listener runs. The error message is then passed to the reporter.
        if (windowManagerOnCompletionListener != null && playedCloser){
            windowManagerOnCompletionListener.onCompletion(mediaPlayer);
        }
        if (mAdReporting != null){
            mAdReporting.adError(adErrorEvent.getError().getMessage());
        }
    }

    /**
     * Each method matches one ad event handled in onAdEvent, except adError, which onAdError calls
     * with the error message.
     */
    public interface AdReporting {
        void adMidpoint();

        void adPaused();

        void adLoaded();

        void adStarted();

        void adClick();

        void adCompleted();

        void adFirstQuartile();

        void adThirdQuartile();

        void adResumed();

        void adSkipped();

        void adTapped();

        void adError(String errorMessage);

        void adProgress();

        void allAdsComplete();
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // Event types without a case here are ignored.
        switch (adEvent.getType()) {
            case MIDPOINT:
                if (mAdReporting != null){
                    mAdReporting.adMidpoint();
                }
                break;
            // Assumes mAdsManager was set by the loaded listener before this event arrives.
            case LOADED:
                // AdEventType.LOADED will be fired when ads are ready to be played.
                // AdsManager.start() begins ad playback.
                mAdsManager.start();
                if (mAdReporting != null){
                    mAdReporting.adLoaded();
                }
                break;
            case CONTENT_PAUSE_REQUESTED:
                // AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                // ad is played.
                this.mIsAdDisplayed = true;
                // Content is paused and mIsAdDisplayed is set, so lifecycle calls now pause and
                // resume the ad manager instead of the content.
                pause();
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                // and you should start playing your content.
                this.mIsAdDisplayed = false;
                // Content resumes only once the current player has been prepared; see
                // checkIfPrepared.
                checkIfPrepared();
                break;
            case ALL_ADS_COMPLETED:
                // The manager is destroyed and the static field cleared, so lifecycle calls go
                // back to controlling content.
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                if (mAdReporting != null){
                    mAdReporting.allAdsComplete();
                }
                break;
            case STARTED:
                if (mAdReporting != null){
                    mAdReporting.adStarted();
                }
                break;
            case CLICKED:
                if (mAdReporting != null){
                    mAdReporting.adClick();
                }
                break;
            case COMPLETED:
                if (mAdReporting != null){
                    mAdReporting.adCompleted();
                }
                break;
            case FIRST_QUARTILE:
                if (mAdReporting != null){
                    mAdReporting.adFirstQuartile();
                }
                break;
            case THIRD_QUARTILE:
                if (mAdReporting != null){
                    mAdReporting.adThirdQuartile();
                }
                break;
            case PAUSED:
                if (mAdReporting != null){
                    mAdReporting.adPaused();
                }
                break;
            case RESUMED:
                if (mAdReporting != null){
                    mAdReporting.adResumed();
                }
                break;
            case SKIPPED:
                if (mAdReporting != null){
                    mAdReporting.adSkipped();
                }
                break;
            case TAPPED:
                if (mAdReporting != null){
                    mAdReporting.adTapped();
                }
                break;
        }
    }

    /**
     * Plays as soon as the current mediaPlayer is the one recorded in playersList; otherwise it
     * checks again every 100 ms with no retry limit. When videoCompleted is set, it only clears
     * the flag, so the call after the closer starts does not resume content.
     */
    public void checkIfPrepared(){
        if (!videoCompleted) {
            if (playersList.contains(mediaPlayer)) {
                play();
            } else {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkIfPrepared();
                    }
                }, 100);
            }
        } else {
            videoCompleted = false;
        }
    }
    //region Resume Pause
    /**
     * This must be called onResume() of the activity for ads to work.
     */
    public void onActivityResume() {
        // While an ad is showing, the ad manager resumes. Otherwise content plays, and if
        // onActivityPause set isPaused, the stopped watch-time loop is restarted.
        if (mAdsManager != null && mIsAdDisplayed) {
            mAdsManager.resume();
        } else {
            play();
            if (isPaused) {
                isPaused = false;
                timed_check();
            }
        }
    }

    /**
     * This must be called onPause() of the activity for ads to work.
     */
    public void onActivityPause() {
        // While an ad is showing, only the ad manager pauses; otherwise content pauses and
        // isPaused stops the watch-time loop at its next tick.
        if (mAdsManager != null && mIsAdDisplayed) {
            mAdsManager.pause();
        } else {
            pause();
            isPaused = true;
        }
    }
    //endregion

    public static AdsManager mAdsManager;
    private void timed_check()
    {
        // Each tick adds at most 1, so accumulatedTime counts whole seconds of playback. Once
        // isPaused is seen true, or the activity is destroyed, no further tick is scheduled.
        // onActivityResume clears isPaused and calls timed_check again.
        if(!isPaused && !((Activity) mContext).isDestroyed()){
            // Current time in seconds, with the milliseconds as a fraction.
            double thisTimeCheckTime = (double)(new Date()).getTime() / 1000d;

            // On the first tick the previous time is set one second back, so the first tick can
            // already count as a full second.
            if (lastTimeCheckTime < 1)
                lastTimeCheckTime = thisTimeCheckTime - 1;

            // a full tick has passed since the last check
            boolean didPlay = !(thisTimeCheckTime - lastTimeCheckTime < 0.90);

            // A tick counts only if at least 0.9 s passed and the video is playing. For example,
            // ticks at 100.00 and 100.95 are 0.95 s apart and add 1, while ticks 0.5 s apart add
            // nothing.
            if (didPlay && isPlaying() && !isPaused) {
                accumulatedTime += 1;
            } else {
                accumulatedTime += 0;
            }
            // The time is updated even when the tick is not counted, so each gap is measured from
            // the previous tick.
            lastTimeCheckTime = thisTimeCheckTime;
            // new Handler() binds to the calling thread's Looper, so every tick runs on the thread
            // that made the first call.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    timed_check();
                }
            }, 1000);
        }
    }

    /**
     * Read by ReportVideoProgress through IVideoState.getAccumulatedTime.
     */
    public long getAccumulatedTime(){
        return accumulatedTime;
    }

    /**
     * Releases the player first and sets isPaused so that no further watch-time ticks run. It then
     * detaches this instance from the static ad manager and destroys it, detaches the loader's
     * error listener, and finally reports the item as finished or quit.
     */
    public void onActivityDestroy(){
        release();
        isPaused = true;
        if (mAdsManager != null) {
            mAdsManager.removeAdErrorListener(this);
            mAdsManager.removeAdEventListener(this);
            mAdsManager.destroy();
            mAdsManager = null;
        }
        if (mAdsLoader != null) {
            mAdsLoader.removeAdErrorListener(this);
        }
        if (playlist != null && playlist.getSelectedMediaItem() != null && mReportVideoProgress != null) {
            mReportVideoProgress.reportVideoFinishedOrUserQuit(playlist.getSelectedMediaItem().getUrl());
            mReportVideoProgress.stopTrackingUserWatch();
        }
    }
    /**
     * Seeks to the given position in milliseconds on the underlying player, then plays.
     */
    public void seekAndStartVideo(int progress){
        this.mediaPlayer.seekTo(progress);
        play();
    }

    /**
     * Saves the current music stream volume and then sets it to 0; flag 0 shows no system volume
     * UI.
     */
    public void mute(){
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mVideoVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    /**
     * Restores the saved volume. If the stream is already above 0, that current value is kept
     * instead; for example, muting at 7 and then unmuting gives 7, but if the user raised it to 3
     * while muted, unmute keeps 3.
     */
    public void unmute(){
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)
            mVideoVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVideoVolume, 0);
    }
    public void onConfigurationChanged(int orientation){
        // Only landscape is handled, and nothing is undone for portrait. This needs a first
        // child to exist, and needs the parent to use FrameLayout.LayoutParams.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // Full display size in pixels, applied below to the ad container, the controller
            // wrapper, this view, its first child and the parent.
            int width = mActivity.getResources().getDisplayMetrics().widthPixels ;
            int height = mActivity.getResources().getDisplayMetrics().heightPixels ;
            if (mAdUiContainer != null && mAdUiContainer.getLayoutParams() != null) {
                ViewGroup.LayoutParams lp = mAdUiContainer.getLayoutParams();
                lp.height = height;
                lp.width = width;
                mAdUiContainer.setLayoutParams(lp);
            }

            if (controllersWrapper != null) {
                // The wrapper's params were set when it was created, so they are not null here.
                ViewGroup.LayoutParams lp2 = controllersWrapper.getLayoutParams();
                lp2.height = height;
                lp2.width = width;
                controllersWrapper.setLayoutParams(lp2);
            }

            ViewGroup.LayoutParams lp3 = getLayoutParams();
            lp3.height = height;
            lp3.width = width;
            setLayoutParams(lp3);

            // Resizes the first child as well, whichever view was added first.
            View view = getChildAt(0);

            ViewGroup.LayoutParams lp4 = view.getLayoutParams();
            lp4.height = height;
            lp4.width = width;
            view.setLayoutParams(lp4);

            ViewGroup parent = (ViewGroup) getParent();
            FrameLayout.LayoutParams lp5 = (FrameLayout.LayoutParams) parent.getLayoutParams();
            lp5.height = height;
            lp5.width = width;
            parent.setLayoutParams(lp5);
        }
    }
}
//endregion
