/*
 * Plays an inline, auto-muted teaser video inside a scrolling activity, built on the ExoMedia
 * VideoView. setVideoParameters builds a playlist URL from config and ids and fetches the playlist
 * JSON. generateVideoUrlWithTicket then picks a media item, optionally appends a ticket, sets the
 * URI and calls start(MMActivity), which builds the overlay controls once, installs prepared and
 * error listeners and starts the timed_check poll. Every 300 ms the poll calls checkYourself,
 * which uses the view's on-screen position and the activity state to start, mute, or save the
 * position and report a quit. The flags isPaused, isMuted, isInView and isLive, plus videoUrl,
 * playlist and mReportVideoProgress, are shared by all these paths; the error listener drops the
 * failing media item and retries with the next one.
 */
package handlers;

import activities.MMActivity;
import activities.VideoPlayerActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import base.MakoLogger;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.jalnovan.foodApp.R;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Date;

import org.json.JSONObject;

import stuff.Analytics.ReportVideoProgress;
import stuff.Utils.AsyncHTTPImageResponseHandler;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;
import stuff.Video.VideoDetails;

import video.MediaItem;
import video.Playlist;

import widgets.GifView;

/**
 * Adds visibility-driven autoplay, overlay controls, poster and loader overlays, resume positions
 * and watch-time reporting to the library video view.
 */
public class EMVideoViewWrapper extends VideoView {
    /**
     * Set by setVideoParameters and by start(MMActivity); while it is null, checkYourself only
     * pauses and returns.
     */
    private MMActivity mContext;
    private Handler control_hiding_handler;

    /**
     * Overlay holding the play button and footer; every click handler treats alpha below 0.5 as
     * hidden, so the first tap only reveals it.
     */
    private FrameLayout controls;
    private Runnable control_hiding_runnable;
    /**
     * Time of the last counted tick, in seconds since the epoch as a double; a value below 1 means
     * no tick has been counted yet.
     */
    private double lastTimeCheckTime = 0;
    /**
     * Whole seconds of unpaused playback counted by timed_check, reset to 0 each time
     * generateVideoUrlWithTicket picks an item.
     */
    private long accumulatedTime = 0;
    /**
     * User-level pause flag; while true, start() and startReturningState do nothing and
     * timed_check stops rescheduling itself.
     */
    public boolean isPaused = false;
    /**
     * Starts true so playback is silent; volume 1.0 is applied only after the user unmutes.
     */
    private boolean isMuted = true;
    private String playlist_url;
    private ImageView play_pause;
    private ImageView mute_unmute;
    private ImageView expand;
    private ImageView share;
    private ImageView posterImage;
    /**
     * Once non-null, setVideoParameters returns at once; it also keys the saved playback position
     * in Utils.
     */
    public String vcm_id;
    private String articleUrl;
    private String channel_id;
    private String gallery_channel_id;
    /**
     * Copied from the selected media item; live playback never uses saved positions, always seeks
     * to 0, and is stopped and reset by pause() instead of paused.
     */
    public boolean isLive = false;
    private boolean exitFromView;
    private String videoUrl;
    Playlist playlist;
    /**
     * True after checkYourself started playback while on screen; it ensures the off-screen
     * save-and-report step runs once per visit rather than on every tick.
     */
    private boolean isInView = false;
    /**
     * Set once playback switches to the configured alternate URL on unmute, so later unmutes do
     * not switch again.
     */
    private boolean isPlayingAmazonUrl;
    private ReportVideoProgress mReportVideoProgress;
    private LinearLayout loaderContainer;
    /**
     * Poll created by checkIsPlaying that waits for the position to advance; pause() cancels it
     * and nulls both fields.
     */
    private Handler isPlayingHandler;
    private Runnable isPlayingRunnable;
    private long currentPosition;

    public EMVideoViewWrapper(Context context) {
        super(context);
    }

    public EMVideoViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EMVideoViewWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EMVideoViewWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    /**
     * Returns false until the playlist and its details have been loaded.
     */
    public boolean requiresTicket() {
        if (playlist != null && playlist.videoDetails != null)  {
            return playlist.videoDetails.requiresTicket;
        }
        return false;
    }


    /**
     * Called by every timed_check tick with both flags false, and by its own delayed retries with
     * isRetry true; isResume asks it to undo a user pause first.
     */
    public void checkYourself(final boolean isResume, boolean isRetry) {
        // Without an activity there is no screen state to check, so playback is just paused.
        if (mContext == null) {
            try {
                this.pause();
            } catch (Exception ex) {
                MakoLogger.error("ERROR", ex.getMessage());
            }
            return;
        }
        // Resume path: restart watch tracking, clear the pause, restore the play icon, seek to any
        // saved position and set the URI again; live streams are started right away from 0.
        if (isResume && isPaused) {
            //check if paused or stopped
            if (mReportVideoProgress != null && videoUrl != null) {
                mReportVideoProgress.startTrackingUserWatch(videoUrl);
            }
            isPaused = false;
            if (play_pause != null) {
                play_pause.setImageResource(R.drawable.video_teaser_pause);
            }
            // onPrepared writes -1 after using the saved value, so the check against 0 skips
            // positions that were already applied or cleared.
            int numSeconds = Utils.getVideoPosition(mContext, vcm_id);
            if (numSeconds > 0 && !isLive) {
                this.seekTo(numSeconds);
            }
            if( videoUrl != null && !videoUrl.isEmpty()) {
                this.setVideoURI(Uri.parse(videoUrl));
                if (isLive) {
                    this.start();
                    this.seekTo(0);
                }
            }
        }

        // location[1] is the y coordinate of the view's top edge on screen.
        int[] location = new int[2];
        this.getLocationOnScreen(location);

        //here we want to know if it's in the range 0-<max height for placement>
        if (!((MMActivity) mContext).isActive) {
            try {
                //first, let's check if we need to do the ping
                if (playlist != null) {
                    if (playlist.getSelectedMediaItem() != null && mReportVideoProgress != null) {
                        mReportVideoProgress.reportVideoFinishedOrUserQuit(playlist.getSelectedMediaItem().getUrl());
                        mReportVideoProgress.stopTrackingUserWatch();
                        mReportVideoProgress.reset();
                    }
                    setVolume(0);
                    this.pause();
                }
            } catch (Exception ex) {
                MakoLogger.error("ERROR", ex.getMessage());
            }
        } else {
            Display display = mContext.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            Log.d("VIDEO_TEASER", "location[1] = " + location[1] + ", size.y = " + size.y + ", isInView = " + isInView);

            // Visible when the top edge lies in (0, display height]; for example, with a 1920 px
            // display a top at 800 counts as visible, while a top at -50 (scrolled above) or 2000
            // (below) does not.
            if (location[1] > 0 && location[1] <= size.y) {
                // URL known but the player has no URI yet: mark as paused and, after 100 ms, rerun
                // with isResume true so the resume branch sets the URI; a retry never reschedules
                // from here.
                if (videoUrl != null && videoUri == null) {
                    if (!isRetry) {
                        isPaused = true;
                        this.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        checkYourself(true, true);
                                    }
                                }
                                , 100);
                    }
                } else {
                    //check if it needs to be played (is it stopped?)
                    this.setVisibility(VISIBLE);
                    // Retries only make the view visible here; the resume work, if any, already
                    // ran above.
                    if (isRetry) {
                        return;
                    } else {
                        boolean bIsPlaying = false;
                        // URLs containing amazonaws count as playing without asking the player.
                        if (videoUrl != null && videoUrl.length() > 5 && videoUrl.contains("amazonaws")) {
                            bIsPlaying = true;
                        } else {
                            bIsPlaying = this.isPlaying();
                        }

                        // Already in view and playing, so there is nothing to do; this keeps the
                        // 300 ms tick from restarting playback.
                        if (isInView && bIsPlaying) {
                            return;
                        } else {
                            isInView = true;
                            // startReturningState fails only while isPaused is set; the retry it
                            // schedules then runs the resume branch when isResume is true, and
                            // otherwise only keeps the view visible.
                            if (startReturningState()) {
                                if (!isMuted) {
                                    setVolume(1.0f);
                                }
                                if (isLive) {
                                    seekTo(0);
                                } else {
                                    // Non-live playback resumes from the position saved when the
                                    // view last scrolled off screen.
                                    this.seekTo(Utils.getVideoPosition(mContext, vcm_id));
                                }
                            } else {
                                isInView = false;
                                this.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                checkYourself(isResume, true);
                                            }
                                        }
                                        , 100);
                                return;
                            }
                        }
                    }
                }
            } else {
                // Leaving the screen after being in view: save the VOD position, report the quit
                // and reset the reporter, all once per visit.
                if (isInView) {
                    //first, let's check if we need to do the ping
                    if (playlist != null) {
                        MediaItem mediaItem = playlist.getSelectedMediaItem();
                        if (mediaItem != null && mReportVideoProgress != null) {
                            if (!isLive) {
                                Utils.saveVideoPosition(mContext, vcm_id, (int) this.getCurrentPosition());
                            }
                            mReportVideoProgress.reportVideoFinishedOrUserQuit(mediaItem.getUrl());
                            mReportVideoProgress.stopTrackingUserWatch();
                            mReportVideoProgress.reset();
                        }
                    }
                }
                isInView = false;
                // Off-screen playback is muted, not paused, so it keeps running silently.
                if (this.isPlaying()) {
                    setVolume(0);
                }
            }
        }
    }

    /**
     * Does nothing while isPaused is set; otherwise it starts tracking and playback, applies the
     * volume only when unmuted, and starts the poll that removes the poster and loader.
     */
    @Override
    public void start() {
        if (isPaused) return;

        if (mReportVideoProgress != null && videoUrl != null) {
            mReportVideoProgress.startTrackingUserWatch(videoUrl);
        }
        super.start();
        setVisibility(VISIBLE);
        if (!isMuted) {
            setVolume(1.0f);
        }
        checkIsPlaying();
    }

    /**
     * Like start() but reports whether playback started, leaving the volume and the poster poll to
     * the caller; checkYourself sets the volume itself after a true result.
     */
    public boolean startReturningState() {
        if (isPaused) return false;

        if (mReportVideoProgress != null && videoUrl != null) {
            mReportVideoProgress.startTrackingUserWatch(videoUrl);
        }
        super.start();
        setVisibility(VISIBLE);
        return true;
    }


    /**
     * Opens the full-screen player with details built from this view's ids and URL and its current
     * position.
     */
    private void playVideo(Context context) {
        Intent videoDisplay = new Intent(context, VideoPlayerActivity.class);
        videoDisplay.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        VideoDetails vd = new VideoDetails();
        vd.setVideoUrl(this.videoUrl);
        vd.setRelativeVideoUrl(this.videoUrl);
        vd.setGuid(this.vcm_id);
        vd.setChannelID(this.channel_id);
        vd.setGalleryChannelId(this.gallery_channel_id);
        // Whether the stream is live is derived from the URL and the configured live URL
        // parameters, not from isLive.
        vd.setLiveStream(Utils.isLiveBroadcast(this.videoUrl, ConfigDataMakoMobile.getTagInGroup("news-video", "live-url-params")));
        videoDisplay.putExtra("video-details", vd);
        // Live streams send -1, which stands for no position; VOD sends getCurrentPosition(),
        // raised to -1 if it is lower.
        long numSeconds = isLive ? -1 : (long) Math.max(this.getCurrentPosition(), -1L);

        videoDisplay.putExtra("video-position", numSeconds);
        // addFlags keeps FLAG_ACTIVITY_NO_ANIMATION from setFlags above, so both flags are set.
        videoDisplay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(videoDisplay);
    }


    /**
     * Runs once per view; a later call returns because vcm_id is already set. String.replace
     * throws NullPointerException on a null replacement, so vcm_id, channel_id and
     * gallery_channel_id must be non-null. For example, a template with ?id=%CONTENT_ID% and
     * vcm_id abc becomes ?id=abc.
     */
    public void setVideoParameters(MMActivity mContext, String articleUrl, String vcm_id, String channel_id, String gallery_channel_id, String poster_url) {
        if (this.vcm_id != null) return;
        this.mContext = mContext;
        this.articleUrl = articleUrl;
        this.vcm_id = vcm_id;
        this.channel_id = channel_id;
        this.gallery_channel_id = gallery_channel_id;
        playlist_url = ConfigDataMakoMobile.getTagInGroup("sources", "playlist-service");
        playlist_url = playlist_url.replace("%CONTENT_ID%", this.vcm_id);
        playlist_url = playlist_url.replace("%CHANNEL_ID%", this.channel_id);
        playlist_url = playlist_url.replace("%GALLERY_CHANNEL_ID%", this.gallery_channel_id);
        playlist_url = playlist_url.replace("%CONSUMER%", "android4");
        // The fetch is asynchronous, so the poster and loader below are normally added before the
        // playlist arrives.
        startPlaylist();
        if (poster_url != null) {
            createPosterImage(poster_url);
        }
        addLoader();
    }

    private void startPlaylist() {
        // Installs a new process-wide default cookie handler on every call, before the request is
        // made.
        CookieHandler.setDefault(new CookieManager());
        // On success the playlist is parsed and playback set up; on failure only this view is
        // hidden, not its parent.
        Utils.getJSONObjectAsync(playlist_url, mContext, true, new AsyncHTTPJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                playlist = Playlist.fromJsonObject(jsonObject);
                generateVideoUrlWithTicket();
            }

            @Override
            public void onFailure(String s) {
                setVisibility(View.GONE);
            }
        });
    }

    /**
     * Used for the first item and again by the error listener after it removes a failed item; when
     * no selectable item or URL remains, the parent view is hidden.
     */
    public void generateVideoUrlWithTicket() {
        if (playlist == null || playlist.selectMediaItem() == null) {
            ((View) this.getParent()).setVisibility(View.GONE);
            return;
        }

        MediaItem  item = playlist.selectMediaItem();
        // Watch time starts again from 0 for each item chosen.
        accumulatedTime = 0;
        playlist.videoDetails.relativeVideoUrl = this.videoUrl;
        // A new reporter is built for each chosen item, so counters from a failed item do not
        // carry over.
        initializeVideoStatsReport(item.isLive);
        final String playlist_selected_video_url = item.getUrl();

        if (playlist_selected_video_url == null) {
            ((View) this.getParent()).setVisibility(View.GONE);
            return;
        }

        // Set before start(mContext) so that, on the first build, the controls leave out the play
        // button for live items.
        isLive = item.isLive;
        if (playlist.videoDetails.requiresTicket) {
            item.getTicket(mContext, vcm_id, new AsyncHTTPStringResponseHandler() {
                @Override
                public void onSuccess(String ticket) {
                    // The ticket is appended as raw query text: v.m3u8 becomes v.m3u8?<ticket>,
                    // and v.m3u8?x=1 becomes v.m3u8?x=1&<ticket>.
                    String addParamString = "?";
                    if (playlist_selected_video_url.contains("?")) {
                        addParamString = "&";
                    }
                    String videoUrlWithTicket = playlist_selected_video_url + addParamString + ticket;

                    setVisibility(View.VISIBLE);
                    Uri uri = Uri.parse(videoUrlWithTicket);
                    EMVideoViewWrapper.super.setVideoURI(uri);
                    // videoUrl holds the ticketed URL, so later tracking, analytics and the
                    // full-screen player all use it.
                    videoUrl = uri.toString();
                    start(mContext);
                }

                @Override
                public void onFailure(String s) {
                    ((View) EMVideoViewWrapper.this.getParent()).setVisibility(View.GONE);
                }
            });
        } else {
            setVisibility(VISIBLE);
            Uri uri = Uri.parse(playlist_selected_video_url);
            super.setVideoURI(uri);
            videoUrl = uri.toString();
            start(mContext);
        }
    }

    /**
     * Stats are reported only when the config flag for the item's kind (live or VOD) equals "1";
     * the reporter reads play state and accumulatedTime through the callbacks below, and always
     * sees no ad.
     */
    private void initializeVideoStatsReport(boolean isLiveVideo) {
        boolean reportVideoStats = (isLiveVideo && ConfigDataMakoMobile.getTagInGroup("defaults", "report-video-stats-from-live").equals("1"))
                || (!isLiveVideo && ConfigDataMakoMobile.getTagInGroup("defaults", "report-video-stats-from-vod").equals("1"));


        mReportVideoProgress = new ReportVideoProgress(VideoDetails.fromPlaylist(playlist, vcm_id, channel_id, gallery_channel_id),
                "", AnalyticsAPI.getInstance(this.getContext().getApplicationContext()), reportVideoStats,
                new ReportVideoProgress.IVideoState() {
                    @Override
                    public boolean isVideoPlaying() {
                        return EMVideoViewWrapper.this.isPlaying();
                    }

                    @Override
                    public long getAccumulatedTime() {
                        return EMVideoViewWrapper.this.getAccumulatedTime();
                    }

                    @Override
                    public boolean isAdDisplayed() {
                        return false;
                    }
                });

    }

    @Override
    protected void onPlaybackEnded() {
        super.onPlaybackEnded();
        // Hides the view only after more than 1000 ms of playback; reports the finish but, unlike
        // checkYourself, does not reset the reporter.
        if (getCurrentPosition() > 1000)
            setVisibility(GONE);// for not to have to watch the black space :)
        if (playlist != null) {
            if (playlist.getSelectedMediaItem() != null && mReportVideoProgress != null) {
                mReportVideoProgress.reportVideoFinishedOrUserQuit(playlist.getSelectedMediaItem().getUrl());
                mReportVideoProgress.stopTrackingUserWatch();
            }
        }
    }

    /**
     * Builds the overlay controls only on the first call (controls == null); every call replaces
     * the prepared and error listeners and starts a timed_check poll. A null activity makes it
     * return at once.
     */
    public void start(MMActivity mContext) {
        if (mContext == null) return;
        this.mContext = mContext;

        if (controls == null) {
            controls = new FrameLayout(mContext);
            // A tap on the video itself toggles the overlay between hidden and shown.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controls.getAlpha() < 0.5) {
                        showMakoControls();
                    } else {
                        controls.setAlpha(0);
                    }
                }
            });

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            controls.setLayoutParams(rlp);
            // Live items get no play button, since pausing a live stream stops and resets it.
            if (!isLive) {
                play_pause = new ImageView(mContext);
                play_pause.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                play_pause.setImageResource(R.drawable.video_teaser_pause);
                play_pause.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //if controls were not visible, just make them visible
                        if (controls.getAlpha() < 0.5) {
                            showMakoControls();
                        } else {
                            // Resuming must restart timed_check because the poll stops
                            // rescheduling once isPaused is set; the 3 s auto-hide is reposted,
                            // while pausing cancels it so the controls stay up.
                            if (isPaused) {
                                isPaused = false;
                                EMVideoViewWrapper.this.start();
                                timed_check(EMVideoViewWrapper.this.mContext, EMVideoViewWrapper.this);
                                play_pause.setImageResource(R.drawable.video_teaser_pause);
                                control_hiding_handler.removeCallbacks(control_hiding_runnable);
                                control_hiding_handler.postDelayed(control_hiding_runnable, 3000);
                            } else {
                                isPaused = true;
                                EMVideoViewWrapper.this.pause();
                                play_pause.setImageResource(R.drawable.video_teaser_play);
                                control_hiding_handler.removeCallbacks(control_hiding_runnable);
                            }
                        }
                    }
                });
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(Utils.convertDipToPixels(mContext, 80), Utils.convertDipToPixels(mContext, 80));
                flp.gravity = Gravity.CENTER;
                play_pause.setLayoutParams(flp);
            }

            FrameLayout footer = new FrameLayout(mContext);
            // A 40 dp footer bar across the bottom of the overlay.
            footer.setBackgroundColor(Color.parseColor("#CC1b2e3e"));
            FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDipToPixels(mContext, 40));
            flp2.gravity = Gravity.BOTTOM;
            footer.setLayoutParams(flp2);

            mute_unmute = new ImageView(mContext);
            FrameLayout.LayoutParams flp3 = new FrameLayout.LayoutParams(Utils.convertDipToPixels(mContext, 30), Utils.convertDipToPixels(mContext, 30));
            flp3.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            flp3.setMargins(
                    Utils.convertDipToPixels(mContext, 10),
                    Utils.convertDipToPixels(mContext, 5),
                    Utils.convertDipToPixels(mContext, 5),
                    Utils.convertDipToPixels(mContext, 5)
            );
            mute_unmute.setLayoutParams(flp3);
            mute_unmute.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The icon shows the unmute action while muted and is swapped on each toggle.
            mute_unmute.setImageResource(R.drawable.video_teaser_unmute);
            mute_unmute.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //if controls were not visible, just make them visible
                    if (controls.getAlpha() < 0.5) {
                        showMakoControls();
                    } else {
                        if (isMuted) {
                            isMuted = false;
                            mute_unmute.setImageResource(R.drawable.video_teaser_mute);
                            setVolume(1.0f);
                            if (videoUrl != null) {
                                AnalyticsAPI.getInstance(EMVideoViewWrapper.this.getContext().getApplicationContext()).trackEvent("mako mobile player", "unmute_click", videoUrl);
                            }
                            String amazon_video_url = ConfigDataMakoMobile.getTagInGroup("sources", "amazon_video_url");
                            // On the first unmute of protected content, playback switches to a
                            // configured alternate URL that is longer than 20 characters, unless
                            // the current URL already contains amazonaws.
                            if (!isPlayingAmazonUrl && !videoUrl.contains("amazonaws") && amazon_video_url != null && amazon_video_url.length() > 20 && playlist != null && playlist.videoDetails.extraParams.contains("protectedContent=true")) {
                                isPlayingAmazonUrl = true;
                                Uri uri = Uri.parse(amazon_video_url);
                                EMVideoViewWrapper.super.setVideoURI(uri);
                                videoUrl = uri.toString();
                                // Calling start(MMActivity) again reinstalls the listeners for the
                                // new URI; the controls are not rebuilt.
                                start(EMVideoViewWrapper.this.mContext);
                            }
                        } else {
                            isMuted = true;
                            mute_unmute.setImageResource(R.drawable.video_teaser_unmute);
                            setVolume(0.0f);
                            if (videoUrl != null) {
                                AnalyticsAPI.getInstance(EMVideoViewWrapper.this.getContext().getApplicationContext()).trackEvent("mako mobile player", "mute_click", videoUrl);
                            }
                        }
                    }
                }
            });

            expand = new ImageView(mContext);
            FrameLayout.LayoutParams flp4 = new FrameLayout.LayoutParams(Utils.convertDipToPixels(mContext, 30), Utils.convertDipToPixels(mContext, 30));
            // The expand icon takes the right 40 dp of the footer (30 dp wide plus a 10 dp
            // margin).
            flp4.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            flp4.setMargins(
                    Utils.convertDipToPixels(mContext, 10),
                    Utils.convertDipToPixels(mContext, 5),
                    Utils.convertDipToPixels(mContext, 10),
                    Utils.convertDipToPixels(mContext, 5)
            );
            expand.setLayoutParams(flp4);
            expand.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            expand.setImageResource(R.drawable.video_teaser_full_screen);
            expand.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //if controls were not visible, just make them visible
                    if (controls.getAlpha() < 0.5) {
                        showMakoControls();
                    } else {
                        // Marks the view as user-paused so visibility checks do not restart it,
                        // then opens full screen; a VOD pause keeps the position that playVideo
                        // reads.
                        isPaused = true;
                        EMVideoViewWrapper.this.pause();
                        if (play_pause != null) {
                            play_pause.setImageResource(R.drawable.video_teaser_play);
                        }
                        playVideo(EMVideoViewWrapper.this.mContext);
                    }
                }
            });

            share = new ImageView(mContext);
            FrameLayout.LayoutParams flp5 = new FrameLayout.LayoutParams(Utils.convertDipToPixels(mContext, 30), Utils.convertDipToPixels(mContext, 26));
            flp5.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            // A right margin of 50 dp places share left of expand with a 10 dp gap between them
            // (50 - 40).
            flp5.setMargins(
                    Utils.convertDipToPixels(mContext, 10),
                    Utils.convertDipToPixels(mContext, 7),
                    Utils.convertDipToPixels(mContext, 50),
                    Utils.convertDipToPixels(mContext, 7)
            );
            share.setLayoutParams(flp5);
            share.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            share.setImageResource(R.drawable.video_teaser_share);
            share.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //if controls were not visible, just make them visible
                    if (controls.getAlpha() < 0.5) {
                        showMakoControls();
                    } else {
                        // Pauses the same way, then shares the article URL as plain text through a
                        // chooser titled with the given string.
                        isPaused = true;
                        EMVideoViewWrapper.this.pause();
                        if (play_pause != null) {
                            play_pause.setImageResource(R.drawable.video_teaser_play);
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, ConfigDataMakoMobile.getTagInGroup("defaults", "webview-share-title"));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, articleUrl);
                        EMVideoViewWrapper.this.mContext.startActivity(Intent.createChooser(sendIntent, "שתף"));
                    }
                }
            });
            // Footer icons are drawn at 70% opacity.
            expand.setAlpha(0.7f);
            share.setAlpha(0.7f);
            mute_unmute.setAlpha(0.7f);
            footer.addView(expand);
            footer.addView(share);
            footer.addView(mute_unmute);
            if (!isLive) {
                controls.addView(play_pause);
            }
            controls.addView(footer);
            this.addView(controls);

            // Main-looper handler that hides the overlay 3 s after it is shown; showMakoControls
            // and the play button repost it.
            control_hiding_handler = new Handler(Looper.getMainLooper());
            control_hiding_runnable = new Runnable() {
                @Override
                public void run() {
                    controls.setAlpha(0);
                }
            };
            control_hiding_handler.postDelayed(control_hiding_runnable, 3000);
        }
        // Covers controls built for a non-live item when a later item turns out to be live.
        if (isLive && play_pause != null) {
            play_pause.setVisibility(GONE);
        }
        setScaleType(ScaleType.FIT_CENTER);

        this.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                // The start report and tracking need the selected item's URL, so they are skipped
                // if the playlist was cleared.
                if (playlist != null && playlist.getSelectedMediaItem() != null) {
                    if( mReportVideoProgress != null) {
                        mReportVideoProgress.reportVideoStart((int) getDuration(), playlist.getSelectedMediaItem().getUrl());
                        mReportVideoProgress.startTrackingUserWatch(playlist.getSelectedMediaItem().getUrl());
                    }
                }
                // Mute is applied again at prepare time because a new source may start at the
                // default volume.
                if (isMuted) setVolume(0.0f);
                // Live always starts from 0; VOD resumes from the saved position, which is then
                // cleared.
                if (isLive) {
                    EMVideoViewWrapper.this.seekTo(0);
                } else {
                    EMVideoViewWrapper.this.seekTo(Utils.getVideoPosition(EMVideoViewWrapper.this.mContext, vcm_id));
                    // Clearing to -1 means the saved position is used once; checkYourself saves a
                    // new one when the view leaves the screen.
                    Utils.saveVideoPosition(EMVideoViewWrapper.this.mContext, vcm_id, -1);
                }
                if (!isPaused) {
                    EMVideoViewWrapper.this.start();
                }
            }
        });
        // Drops the failing item and retries with the next one, returning true to mark the error
        // handled; with no playlist the error is passed on.
        this.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(Exception e) {
                if (playlist != null) {
                    MediaItem item = playlist.selectMediaItem();
                    playlist.removeMediaItem(item);
                    generateVideoUrlWithTicket();
                    return true;
                }
                return false;
            }
        });

        // Starts the 300 ms visibility and watch-time poll.
        timed_check(mContext, this);
    }

    /**
     * Reports the quit for the current item; unlike the off-screen path it does not reset the
     * reporter.
     */
    public void activityDestroyed() {
        if (playlist != null && playlist.getSelectedMediaItem() != null && mReportVideoProgress != null) {
            mReportVideoProgress.reportVideoFinishedOrUserQuit(playlist.getSelectedMediaItem().getUrl());
            mReportVideoProgress.stopTrackingUserWatch();
        }
    }

    /**
     * Always pauses tracking and cancels the poster poll; the player is touched only while
     * playing. A live stream is stopped and reset, so a resume must set the URI again.
     */
    @Override
    public void pause() {
        if (mReportVideoProgress != null) {
            mReportVideoProgress.pauseTrackingUserWatch();
        }
        if (isPlayingHandler != null) {
            isPlayingHandler.removeCallbacks(isPlayingRunnable);
            isPlayingHandler = null;
            isPlayingRunnable = null;
        }
        if (isPlaying()) {
            if (isLive) {
                super.stopPlayback();
                super.reset();
            } else {
                super.pause();
            }
        }
    }

    public void restoreFeed() {
    }


    /**
     * Polls every 300 ms on the calling thread's looper. A null or destroyed activity pauses and
     * stops polling.
     */
    private void timed_check(final MMActivity activity, final EMVideoViewWrapper videoWrapper) {
        // A destroyed or missing activity ends the poll after a best-effort pause.
        if (activity == null || activity.isDestroyed()) {
            try {
                this.pause();
            } catch (Exception ex) {
                MakoLogger.error("ERROR", ex.getMessage());
            }
            return;
        }
        // Each tick runs the visibility check first, which may itself set isPaused and so end the
        // poll below.
        checkYourself(false, false);
        // Once isPaused is set the poll stops rescheduling itself. It restarts through
        // start(MMActivity) or the play button.
        if( !isPaused ) {
            double nowSeconds = (double) (new Date().getTime()) / 1000;
            // The first tick backdates by one second so it counts at once: at now = 100.0 the
            // stored time becomes 99.0, the gap is 1.0 ≥ 0.9, and 1 is added if playing.
            if (lastTimeCheckTime < 1) {
                lastTimeCheckTime = nowSeconds - 1;
            }
            // Adds one second only when at least 0.9 s passed since lastTimeCheckTime and playback
            // runs unpaused. For example, ticks at t=10.0 and t=11.0 add 1, while ticks 0.3 s
            // apart add 0. lastTimeCheckTime moves on only once 0.9 s have passed.
            if (nowSeconds - lastTimeCheckTime < 0.9)
                accumulatedTime += 0;
            else if (isPlaying() && !isPaused)
                accumulatedTime += 1;
            else
                accumulatedTime += 0;

            if (nowSeconds - lastTimeCheckTime >= 0.9)
                lastTimeCheckTime = nowSeconds;
            // Each tick posts one new runnable 300 ms ahead on a handler bound to the calling
            // thread's looper.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            videoWrapper.timed_check(activity, videoWrapper);
                        }
                    }
                    , 300 /*ms*/);
        }

    }

    /**
     * Shows the overlay fully and restarts the 3 s hide timer, dropping any earlier pending hide.
     */
    private void showMakoControls() {
        controls.setAlpha(1);
        control_hiding_handler.removeCallbacks(control_hiding_runnable);
        control_hiding_handler.postDelayed(control_hiding_runnable, 3000);
    }

    /**
     * Read by the reporter through the IVideoState callback.
     */
    public long getAccumulatedTime() {
        return accumulatedTime;
    }

    /**
     * Replaces any earlier poll, then checks immediately and every 250 ms until the position
     * leaves 0, at which point the poster and loader fade out and the poll stops.
     */
    private void checkIsPlaying() {
        if (isPlayingHandler != null) {
            isPlayingHandler.removeCallbacks(isPlayingRunnable);
            isPlayingHandler = null;
            isPlayingRunnable = null;
        }
        isPlayingHandler = new Handler();
        isPlayingRunnable = new Runnable() {
            @Override
            public void run() {
                if (EMVideoViewWrapper.this.getCurrentPosition() != 0) {
                    dismissPoster();
                    dismissLoader();
                } else {
                    isPlayingHandler.postDelayed(isPlayingRunnable, 250);
                }
            }
        };
        isPlayingHandler.postDelayed(isPlayingRunnable, 0);
    }

    /**
     * The poster covers the whole view straight away; its bitmap appears when the download
     * finishes, and on failure it stays empty.
     */
    private void createPosterImage(String poster_url){
        posterImage = new ImageView(mContext);
        FrameLayout.LayoutParams flp3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        posterImage.setLayoutParams(flp3);
        EMVideoViewWrapper.this.addView(posterImage);
        Utils.getImageAsync(poster_url, mContext, false, new AsyncHTTPImageResponseHandler() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                posterImage.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure(String message) {

            }
        });
    }

    private void dismissPoster() {
        if (posterImage != null) {
            fadeOutAnimation(posterImage);
        }
    }

    /**
     * Dark translucent full-size overlay with a centered animated loader; it is added after the
     * poster, so it draws above it.
     */
    private void addLoader() {
        loaderContainer = new LinearLayout(mContext);
        loaderContainer.setGravity(Gravity.CENTER);
        loaderContainer.setBackgroundColor(Color.parseColor("#CC000000"));
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.CENTER;
        loaderContainer.setLayoutParams(flp);
        GifView gif = new GifView(mContext, null);
        gif.setImageResource(R.drawable.video_loader);
        loaderContainer.addView(gif);
        EMVideoViewWrapper.this.addView(loaderContainer);
    }

    private void dismissLoader() {
        if (loaderContainer != null) {
            fadeOutAnimation(loaderContainer);
        }
    }

    /**
     * The view's own alpha is set to 0 when the 150 ms fade starts, so it stays transparent once
     * the animation ends; the view stays attached.
     */
    private void fadeOutAnimation(final View view) {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(150);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setAlpha(0);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(fadeOut);
    }
}
