/*
 * Shows a video ad inside a list row and, each time an ad finishes, builds a new surface and asks
 * for the next one. createFeedrollViewAndRequestAd inflates the layout, builds the ad tag URL from
 * the feedroll config and adds a TextureView. When that view's surface is available, requestAds
 * creates a MediaPlayer on it and asks the IMA SDK for ads. The SDK drives the anonymous
 * VideoAdPlayer: its loadAd prepares the media asynchronously, onPrepared starts playback, and
 * onCompletion tears the player down and starts the cycle again. Errors, clicks and releases go to
 * an IFeedrollListener together with the row's group and child positions.
 */
package video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import base.App;
import base.MakoLogger;

import com.google.ads.interactivemedia.v3.api.Ad;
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
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.jalnovan.makocore.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

import widgets.CustomTextView;
import widgets.GifView;

public class FeedrollView extends FrameLayout
        implements AdErrorEvent.AdErrorListener, AdEvent.AdEventListener {

    /**
     * Static, so it is shared by every instance; it is reassigned in loadAd each time an ad is
     * prepared.
     */
    public static AnalyticsAPI mAnalyticsAPI;
    /**
     * Created in createMediaPlayer and set to null again in onCompletion and releaseVideo, so
     * every use checks it first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set when the TextureView's surface is destroyed and cleared when a surface becomes
     * available, so playback can go back to the existing player instead of asking for a new ad.
     */
    private boolean isSurfaceDestroyed;
    /**
     * Keeps createVideoSurfaceAndRequestAd from building a second TextureView; it is reset before
     * a rebuild.
     */
    private boolean requestSurface;
    private Activity mActivity;
    private LinearLayout mRootLayout;
    private FrameLayout mLoaderContainer;
    private FrameLayout mFeedrollVideoContainer;
    private TextureView mTextureView;
    private String adUrl;
    private VideoAdPlayer mAdPlayer;
    private CustomTextView mTitle;
    private ImageView mMuteBtn;
    private ImaSdkFactory mSdkFactory;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private String clickUrl;
    /**
     * Ad tag URL with custom parameters added but placeholders still in it; getCompletelUrl fills
     * them in on each use.
     */
    private String mFeedrollOriginalUrl;
    /**
     * Keeps pauseVideo and resumeVideo from calling the ads manager twice in a row.
     */
    private boolean pauseFeedroll = false;
    private IFeedrollListener mListener;
    /**
     * Row positions stored only to be handed back to the listener.
     */
    private int groupPosition;
    private int childPosition;
    /**
     * Limits onAdError to one run per ad request; requestAds sets it back to false.
     */
    private boolean handleError;
    /**
     * Becomes true once the SDK loads or starts an ad; it gates resizing, pause/resume and
     * progress reports.
     */
    private boolean mIsAdDisplayed;
    private AdMediaInfo mAdMediaInfo;
    private String muteBtnImageUrl;
    private String unmuteBtnImageUrl;
    private DisplayImageOptions mFeedrollDisplayImageOptions;

    //******************************************************************************************************************
    //************************************************ Constructors ****************************************************

    public FeedrollView(Context context) {
        // Only the base view is built here; the content is added later by
        // createFeedrollViewAndRequestAd.
        super(context);
    }


    public FeedrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //***************************************************** Public Methods *************************************************

    /**
     * Create feedroll view and request ad
     *
     * @param activity - activity
     */
    public void createFeedrollViewAndRequestAd(Activity activity, int groupPosition, int childPosition, IFeedrollListener listener) {
        // Must be called once, after construction, to inflate the content and start the first ad
        // request.
        MakoLogger.debug("FEEDROLL", "createFeedrollViewAndRequestAd group =  " + groupPosition + " child = " + childPosition);
        mActivity = activity;
        mListener = listener;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
        mRootLayout = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.feedroll_layout, this, false);
        addView(mRootLayout);

        mFeedrollDisplayImageOptions = App.getDisplayImageOptions();


        // The feedroll entry from the config is JSON text. If it is missing or fails to parse,
        // mMuteBtn stays null, and the first requestAds then ends as an ad error.
        String feedrollString = ConfigDataMakoMobile.getTagInGroup("feedroll", "feedroll");
        if (feedrollString != null) {
            try {
                JSONObject feedrollObj = new JSONObject(feedrollString);
                mFeedrollOriginalUrl = feedrollObj.optString("medium_banner_feedroll_url");
                // With existing cust_params, the extra key/value pairs are inserted right after
                // "cust_params=" as URL-encoded text (%3D is "=", %26 is "&"). The pairs already
                // there then follow the added trailing %26.
                if (mFeedrollOriginalUrl.contains("cust_params=")) {
                    String locationCampaign = "location_sub_campaign%3D" + DictionaryUtils.getValue("%LOCATION_SUB_CAMPAIGN%");
                    String appVersion = "%26app_version%3D" + Utils.getAppVersionName(getContext());
                    mFeedrollOriginalUrl = mFeedrollOriginalUrl.replace("cust_params=", "cust_params=" + locationCampaign + appVersion + "%26feedroll_support%3Dtrue%26");
                } else {
                    String addString = "";
                    // Without cust_params, the parameter is appended with "&" when the URL already
                    // has a query and with "?" when it does not, e.g. "a?b=1" becomes
                    // "a?b=1&cust_params=feedroll_support%3Dtrue".
                    if (mFeedrollOriginalUrl.contains("?")) {
                        addString = "&";
                    } else {
                        addString = "?";
                    }
                    mFeedrollOriginalUrl += addString + "cust_params=feedroll_support%3Dtrue";
                }

                // set buttons icon
                muteBtnImageUrl = feedrollObj.optString("feedroll_mute_button");
                if (muteBtnImageUrl != null) {
                    // The tag holds the mute state, with true meaning muted, so playback starts
                    // muted. The button stays hidden until updateViewAfterAdLoaded shows it.
                    mMuteBtn = (ImageView) mRootLayout.findViewById(R.id.muteBtn);
                    mMuteBtn.setTag(true);
                    App.sImageLoader.displayImage(muteBtnImageUrl, mMuteBtn, mFeedrollDisplayImageOptions);
                    mMuteBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If it is muted, it unmutes and shows the unmute icon; otherwise it
                            // mutes and shows the mute icon. The tag is then flipped so the next
                            // tap does the reverse.
                            boolean isMute = (Boolean) v.getTag();
                            if (isMute) {
                                unmute();
                                App.sImageLoader.displayImage(unmuteBtnImageUrl, mMuteBtn, mFeedrollDisplayImageOptions);
                            } else {
                                mute();
                                App.sImageLoader.displayImage(muteBtnImageUrl, mMuteBtn, mFeedrollDisplayImageOptions);
                            }
                            v.setTag(!isMute);
                        }
                    });
                    mMuteBtn.setVisibility(View.GONE);
                }
                // Read after the click listener is set; this works because the listener reads this
                // field only when tapped.
                unmuteBtnImageUrl = feedrollObj.optString("feedroll_unmute_button");
            } catch (JSONException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }

        // set title
        mTitle = (CustomTextView) mRootLayout.findViewById(R.id.title);
        // The label stays hidden until an ad has loaded.
        mTitle.setHebText("פרסומת", "fonts/fbreformanarrow_regularRg.ttf");
        mTitle.setPadding(25, 4, 25, 4);
        mTitle.setVisibility(View.GONE);

        // set loader
        mLoaderContainer = (FrameLayout) mRootLayout.findViewById(R.id.loaderContainer);
        GifView loaderGif = (GifView) mRootLayout.findViewById(R.id.loader);
        if (loaderGif != null) {
            loaderGif.setImageResource(R.drawable.video_loader);
        }
        // The loader is shown in updateViewAfterAdLoaded and is then toggled by the player's
        // buffering info events.
        mLoaderContainer.setVisibility(View.GONE);

        mFeedrollVideoContainer = (FrameLayout) mRootLayout.findViewById(R.id.feedrollContainer);

        // Cleared so a fresh TextureView is built. The ad request itself waits until that view's
        // surface becomes available.
        requestSurface = false;
        createVideoSurfaceAndRequestAd();
    }

    private void createVideoSurfaceAndRequestAd() {
        // Nothing happens while a surface request is already open, or before an activity and the
        // video container are set.
        if (!requestSurface) {
            if (mActivity != null) {
                if (mFeedrollVideoContainer != null) {
                    requestSurface = true;
                    //-------------- TEXTURE VIEW ---------------
                    mTextureView = new TextureView(mActivity);
                    LayoutParams textureViewParams = new LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    mTextureView.setLayoutParams(textureViewParams);
                    mTextureView.requestFocus();
                    mTextureView.bringToFront();
                    // Surface callbacks drive playback: creating the player and requesting ads
                    // happen only once a surface exists.
                    mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            // After a destroy, an existing player gets a new Surface on the new
                            // texture and resumes. With no player, a new ad is requested, as
                            // happens the first time.
                            if (isSurfaceDestroyed) {
                                isSurfaceDestroyed = false;
                                if (mediaPlayer != null) {
                                    Surface mediaPlayerSurface = new Surface(surface);
                                    mediaPlayer.setSurface(mediaPlayerSurface);
                                    mTextureView.requestFocus();
                                    mTextureView.bringToFront();
                                    mediaPlayer.start();
                                } else {
                                    requestAds();
                                }
                            } else {
                                requestAds();
                            }
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                            // Scales the view so the video covers it while keeping the video's
                            // aspect ratio; any overflow is centred and cropped.
                            int textureWidth = mTextureView.getWidth();
                            int textureHeight = mTextureView.getHeight();

                            // Until the player reports a video size, the ratio is the view's own,
                            // which gives a scale of 1 on both axes.
                            double aspectRatio = (double) height / width;
                            if (mediaPlayer != null && mediaPlayer.getVideoWidth() > 0) {
                                aspectRatio = (double) mediaPlayer.getVideoHeight() / mediaPlayer.getVideoWidth();
                            }
                            int newWidth, newHeight;
                            // Example with a 0.5625 ratio on a 1000x400 view: 1000*0.5625 = 562 is
                            // at least 400, so the width stays 1000, the height becomes 562 and
                            // yoff = (400-562)/2 = -81. On a 1000x800 view the height stays 800,
                            // the width becomes 800/0.5625 = 1422 and xoff = -211.
                            if (textureHeight <= (int) (textureWidth * aspectRatio)) {
                                // keep full width
                                newWidth = textureWidth;
                                newHeight = (int) (textureWidth * aspectRatio);
                            } else {
                                // keep full height
                                newHeight = textureHeight;
                                newWidth = (int) (textureHeight / aspectRatio);
                            }
                            int xoff = (textureWidth - newWidth) / 2;
                            int yoff = (textureHeight - newHeight) / 2;

                            Matrix txform = new Matrix();
                            mTextureView.getTransform(txform);
                            // The scale is relative to the view's size, because the transform maps
                            // the texture onto the view's full bounds.
                            txform.setScale((float) newWidth / (float) textureWidth, (float) newHeight / (float) textureHeight);
                            txform.postTranslate(xoff, yoff);
                            mTextureView.setTransform(txform);
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            isSurfaceDestroyed = true;
                            // The TextureView releases the SurfaceTexture once no player renders to
                            // it; otherwise the release is left to the app.
                            return mediaPlayer == null;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                        }
                    });

                    // Any earlier TextureView is removed, so the container holds only the current
                    // one.
                    mFeedrollVideoContainer.removeAllViews();
                    mFeedrollVideoContainer.addView(mTextureView);
                }
            }
        }
    }


    private void requestAds() {
        // The mute button is looked up only with a readable feedroll config, which also holds the
        // ad's URL. Without it there is no ad to ask for, so this ends as a request with no ad.
        if (mMuteBtn == null) {
            onAdError(null);
            return;
        }
        // Per-request state is reset before the new player is created, so a click URL or error
        // flag from the previous ad does not carry over.
        if (mActivity != null) {
            if (mFeedrollVideoContainer != null) {
                mIsAdDisplayed = false;
                clickUrl = null;
                handleError = false;
                // This is reached from onSurfaceTextureAvailable, so the surface texture needed by
                // createMediaPlayer normally exists. mMuteBtn was checked above because
                // createMediaPlayer reads its tag.
                createMediaPlayer();

                // The settings object below is a local implementation whose setters store nothing.
                mSdkFactory = ImaSdkFactory.getInstance();
                ImaSdkSettings imaSettings = new ImaSdkSettings() {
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
                    public void setDebugMode(boolean b) {

                    }

                    @Override
                    public boolean isDebugMode() {
                        return false;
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
                    public void setMaxRedirects(int i) {

                    }

                    @Override
                    public int getMaxRedirects() {
                        return 0;
                    }

                    @Override
                    public void setAutoPlayAdBreaks(boolean b) {

                    }

                    @Override
                    public boolean getAutoPlayAdBreaks() {
                        return false;
                    }

                    @Override
                    public boolean doesRestrictToCustomPlayer() {
                        return false;
                    }

                    @Override
                    public void setRestrictToCustomPlayer(boolean b) {

                    }

                    @Override
                    public String toString() {
                        return null;
                    }
                };


                imaSettings.setLanguage("he");
                // Load ad
                // The loader, its container and its listeners are built once and reused by later
                // requests.
                if (mAdsLoader == null) {
                    // The ad player and display container are bound to mFeedrollVideoContainer and
                    // mAdPlayer only when the loader is first created.
                    mAdPlayer = createAdPlayer();
                    AdDisplayContainer adDisplayContainer = ImaSdkFactory.createAdDisplayContainer(mFeedrollVideoContainer, mAdPlayer);
                    mAdsLoader = mSdkFactory.createAdsLoader(mActivity, imaSettings, adDisplayContainer);
                    mAdsLoader.addAdErrorListener(this);
                    // init the ads manager once it is loaded
                    mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
                        @Override
                        public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
                            // Events from the ads manager come back to onAdEvent and onAdError; a
                            // LOADED event then calls start().
                            mAdsManager = event.getAdsManager();
                            mAdsManager.addAdErrorListener(FeedrollView.this);
                            mAdsManager.addAdEventListener(FeedrollView.this);
                            mAdsManager.init();
                        }
                    });
                }
                // Create an ad request and load the ad
                AdsRequest adsRequest = mSdkFactory.createAdsRequest();
                // The URL is rebuilt for each request, giving a new timestamp and random number
                // each time.
                adsRequest.setAdTagUrl(getCompletelUrl());
                mAdsLoader.requestAds(adsRequest);

                // getCompletelUrl runs again here, so the logged timestamp and random number can
                // differ from those in the request.
                MakoLogger.debug("FEEDROLL", "REQUEST AD URL = " + getCompletelUrl());

            }
        }
    }

    /**
     * Does nothing unless the TextureView has a surface texture, in which case mediaPlayer stays
     * as it was.
     */
    private void createMediaPlayer() {
        if (mTextureView != null) {
            if (mTextureView.getSurfaceTexture() != null) {
                // The Surface wraps the view's texture and is handed to the player before the
                // local reference is released.
                mediaPlayer = new MediaPlayer();
                Surface mediaPlayerSurface = new Surface(mTextureView.getSurfaceTexture());
                mediaPlayer.setSurface(mediaPlayerSurface);
                mediaPlayerSurface.release();

                // Applies the button's mute state before playback starts.
                boolean isMute = (Boolean) mMuteBtn.getTag();
                if (isMute) {
                    mute();
                }

                // Called after prepareAsync in loadAd finishes. It starts playback, applies the
                // current mute state again because the user may have tapped during preparation,
                // and logs a start event.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        MakoLogger.debug("FEEDROLL", "PLAY AD");
                        mp.start();
                        boolean isMute = (Boolean) mMuteBtn.getTag();
                        if (isMute) {
                            mute();
                        } else {
                            unmute();
                        }

                        // The event label joins the ad tag URL and the media URL with "|".
                        String eventLabel = getCompletelUrl() + "|" + adUrl;
                        AnalyticsAPI analyticsAPI = AnalyticsAPI.getInstance(mActivity);
                        analyticsAPI.trackEvent("FeedrollViewability", "FeedrollStarted", eventLabel);
                    }
                });

                // Ends one ad cycle. The manager and player are destroyed, audio focus is given
                // up, the view is resized if an ad was shown, and a new TextureView is built whose
                // surface callback requests the next ad.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            if (mAdsManager != null) {
                                mAdsManager.destroy();
                                mAdsManager = null;
                            }

                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        } catch (Exception e) {

                        }
                        abandonAudioFocus();
                        if (mIsAdDisplayed) {
                            updateViewAfterAdLoaded();
                        }
                        requestSurface = false;
                        createVideoSurfaceAndRequestAd();
                    }
                });

                // Shows the loader while buffering and hides it once frames render or buffering
                // ends; other info codes are passed on by returning false.
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                            mLoaderContainer.setVisibility(View.INVISIBLE);
                            return true;
                        } else if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                            mLoaderContainer.setVisibility(View.VISIBLE);
                            return true;
                        } else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                            mLoaderContainer.setVisibility(View.INVISIBLE);
                            return true;
                        }
                        return false;
                    }
                });

                // Reruns the surface size callback with the view's current size so the transform
                // picks up the video's real aspect ratio.
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        mTextureView.getSurfaceTextureListener().onSurfaceTextureSizeChanged(
                                mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
                    }
                });

                // Returning false means MediaPlayer goes on to call the completion listener after
                // an error.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });

            }
        }
    }


    /**
     * A player the IMA SDK drives; playback itself goes through mediaPlayer.
     */
    private VideoAdPlayer createAdPlayer() {
        return new VideoAdPlayer() {
            @Override
            public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {

            }

            @Override
            public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {

            }

            @Override
            public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
                // Preparing happens only when a player exists and is not playing, so a playing
                // player keeps its current media. prepareAsync() returns at once, and onPrepared
                // starts playback when the media is ready.
                mAdMediaInfo = adMediaInfo;
                mIsAdDisplayed = true;
                // The media URL is kept for the analytics label in onPrepared.
                adUrl = adMediaInfo.getUrl();
                MakoLogger.debug("FEEDROLL", "LOAD AD = " + adUrl);
                if (mediaPlayer != null) {
                    if(!mediaPlayer.isPlaying()) {
                        // update view size
                        updateViewAfterAdLoaded();
                        try {
                            MakoLogger.debug("FEEDROLL", "PREPARE MEDIA = " + adUrl);
                            mAnalyticsAPI = AnalyticsAPI.getInstance(mActivity);
                            mAnalyticsAPI.trackEvent("FeedRoll", "FeedRoll_loaded", "mako_mobile");
                            mediaPlayer.setDataSource(adUrl);
                            mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure to set the source or prepare it is routed into the same
                            // error handling as an SDK ad error.
                            FeedrollView.this.onAdError(null);
                        }
                    }
                }
            }

            // stop(), pause() and the release callback act only on mediaPlayer; the ad info passed
            // in is not used.
            @Override
            public void stopAd(AdMediaInfo adMediaInfo) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
            }

            @Override
            public void pauseAd(AdMediaInfo adMediaInfo) {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }

            @Override
            public void playAd(AdMediaInfo adMediaInfo) {
                // Only marks the ad as displayed; playback is started by onPrepared.
                mIsAdDisplayed = true;
            }

            @Override
            public void release() {

            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // Progress is reported as not ready before an ad is displayed or while the
                // duration is unknown (zero or less). It is null if an ad is displayed but the
                // player has already been released.
                if (!mIsAdDisplayed || (mediaPlayer != null && mediaPlayer.getDuration() <= 0)) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                if (mediaPlayer != null) {
                    return new VideoProgressUpdate(mediaPlayer.getCurrentPosition(),
                            mediaPlayer.getDuration());
                }
                return null;
            }

            @Override
            public int getVolume() {
                return 0;
            }
        };
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Releases the video and then notifies the listener, so the listener hears
        // onFeedrollRelease before onFeedrollError. Calls without an event come from this class's
        // own failure paths.
        if (!handleError) {
            handleError = true;
            releaseVideo();
            if (adErrorEvent != null) {
                MakoLogger.error("FEEDREOLL", "ERROR: failed to load feedroll " + adErrorEvent.getError().getMessage());
            }

            if (mListener != null) {
                mListener.onFeedrollError(groupPosition, childPosition);
            }
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // Runs for every event that carries an ad, so clickUrl keeps the last URL found.
        Ad ad = adEvent.getAd();
        if (ad != null) {
            String adString = ad.toString();
            int clickThroughUrlIndex = adString.indexOf("clickThroughUrl");
            if (clickThroughUrlIndex != -1) { // found url
                // Skips the 15-character key and one separator character, then takes everything up
                // to the next comma. For example "clickThroughUrl=abc, x" gives "abc". With no
                // comma after it, clickUrl is left as it was.
                clickThroughUrlIndex += 16;
                int endIndex = adString.indexOf(",", clickThroughUrlIndex);
                if (endIndex != -1) {
                    clickUrl = adString.substring(clickThroughUrlIndex, endIndex);
                }
            }


        }
        switch (adEvent.getType()) {
            case LOADED:
                // LOADED follows init() in onAdsManagerLoaded; starting the manager leads the SDK
                // to call loadAd on the ad player.
                if (mAdsManager != null) {
                    mAdsManager.start();
                }
                break;
            case TAPPED:
                onAdClicked();
                break;
            case STARTED:
                mIsAdDisplayed = true;
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing without a click URL. Otherwise it pauses the player directly and through the ad
     * player, then passes the URL to the listener.
     */
    private void onAdClicked() {
        if (clickUrl != null) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }

            if (mAdPlayer != null) {
                mAdPlayer.pauseAd(mAdMediaInfo);
            }

            if (mListener != null) {
                mListener.onFeedrollClicked(clickUrl);
            }
        }
    }

    /**
     * Each call fills the placeholders fresh: both timestamp placeholders get the current time in
     * milliseconds, the pod values get "1", and the random number is in 0 to 999999.
     */
    private String getCompletelUrl() {
        String compeleteUrl = mFeedrollOriginalUrl
                .replace("%timestamp%", String.valueOf((new Date()).getTime()))
                .replace("%pod%", "1")
                .replace("%position_in_pod%", "1")
                .replace("%RANDOM_NUMBER%", String.valueOf((int) (Math.random() * 1000000)))
                .replace("%5btimestamp", String.valueOf((new Date()).getTime()));
        return compeleteUrl;
    }


    private void abandonAudioFocus() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
    }

    /**
     * Giving up audio focus goes with muting, and unmute asks for focus again.
     */
    private void mute() {
        abandonAudioFocus();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(0, 0);
            } catch (IllegalStateException e) {
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
    }

    private void unmute() {
        if (mediaPlayer != null) {
            try {
                // Volume and audio focus are set together; an IllegalStateException from the
                // player is logged, and in that case focus is not requested.
                mediaPlayer.setVolume(1, 1);
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } catch (IllegalStateException e) {
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
    }

    public boolean isAdDisplayed() {
        return mIsAdDisplayed;
    }

    /**
     * Only acts while an ad is displayed and the manager exists; pauseFeedroll limits it to one
     * resume after each pause.
     */
    public void resumeVideo() {
        if (mAdsManager != null && mIsAdDisplayed) {
            if (pauseFeedroll) {
                pauseFeedroll = false;
                mAdsManager.resume();
            }
        }
    }

    public void pauseVideo() {
        if (mAdsManager != null && mIsAdDisplayed) {
            if (!pauseFeedroll) {
                pauseFeedroll = true;
                mAdsManager.pause();
            }
        }
    }

    /**
     * Public and also used by onAdError. It destroys the manager, releases the player and gives up
     * audio focus, and it notifies the listener even if nothing was allocated.
     */
    public void releaseVideo() {
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }

        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {

        }

        abandonAudioFocus();

        if (mListener != null) {
            mListener.onFeedrollRelease(groupPosition, childPosition);
        }
    }

    /**
     * Resize feedroll container and show all relevant views after ad is loaded
     */
    private void updateViewAfterAdLoaded() {
        // The container height is 16:9 of the screen width, for example 1080 becomes 607.5, which
        // is stored as 607.
        float addeddHeight = (Utils.getScreenWidth(mActivity) * 9) / 16f;
        LayoutParams videoContainerParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) addeddHeight);

        mFeedrollVideoContainer.setLayoutParams(videoContainerParams);
        mFeedrollVideoContainer.invalidate();
        // The black background shows around the video while it loads and where the scaled frame
        // does not cover the container.
        mFeedrollVideoContainer.setBackgroundColor(Color.parseColor("#000000"));
        mTitle.setVisibility(View.VISIBLE);
        mMuteBtn.setVisibility(View.VISIBLE);
        mLoaderContainer.setVisibility(View.VISIBLE);
    }

    //***************************************************** Inner Interface ************************************************

    public interface IFeedrollListener {
        /**
         * Receives the click-through URL parsed in onAdEvent.
         */
        void onFeedrollClicked(String url);

        /**
         * Called once per ad request when loading or preparing fails, or when there is no mute
         * button to build a player with.
         */
        void onFeedrollError(int groupPosition, int childPosition);

        /**
         * Called from releaseVideo, including the release done by error handling.
         */
        void onFeedrollRelease(int groupPosition, int childPosition);
    }
}
