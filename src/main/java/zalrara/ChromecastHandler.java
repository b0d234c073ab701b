/*
 * Tracks Google Cast device and session state and mirrors it into boolean flags and EventBus
 * MessageEvents. The constructor registers the handler with the shared CastContext, adds
 * MakoMediaRouteProvider to the MediaRouter, builds the route selector, then replays the current
 * cast state so the flags start correct. onCastStateChanged sets availability and connection and,
 * on CONNECTED, starts a once-per-second poll that posts CastSessionEnded near the end of the
 * stream; session callbacks set the playing flag. loadMedia sends a MediaInfo to the current
 * session's RemoteMediaClient, and several getters read the live session.
 */
package zalrara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import base.MakoLogger;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.jalnovan.makocore.R;

import java.util.List;

import messaging.MessageEvent;

import org.greenrobot.eventbus.EventBus;

public class ChromecastHandler implements CastStateListener, SessionManagerListener {

    private CastContext chromecastContext;
    private SessionManager chromecastSessionManager;
    /**
     * Position in milliseconds saved from the remote client when the state turns NOT_CONNECTED;
     * stays 0 until then.
     */
    private long lastStreamPosition;
    private boolean isChromecastAvailable;
    private boolean isChromecastConnected;
    private boolean isChromecastPlaying;
    private boolean isChromecastConnecting;
    /**
     * Set by checkVideoCompeleted and cleared by cancelSessionEndedHandler; the runnable re-posts
     * itself on this handler.
     */
    private Handler videoCompletedHandler;
    private Runnable videoCompletedRunnable;
    private Context context;
    private MakoMediaRouteProvider mediaRouteProvider;
    private MediaRouteSelector mediaRouteSelector;

    public ChromecastHandler(Context context) {
        this.context = context;

        // Any failure here is only logged, leaving the fields after the failing step null, which
        // the null checks in later methods guard against.
        try {
            this.chromecastContext = CastContext.getSharedInstance(context);
            this.chromecastContext.addCastStateListener(this);
            this.chromecastSessionManager = CastContext.getSharedInstance(context).getSessionManager();
            this.chromecastContext.getSessionManager().addSessionManagerListener(this);

            if (this.mediaRouteProvider == null) {
                this.mediaRouteProvider = new MakoMediaRouteProvider(context);
                MediaRouter.getInstance(context).addProvider(mediaRouteProvider);
                // Accepts routes that offer live video, remote playback, or the Cast receiver
                // whose app id is zalrara_app_id; getMediaRouteSelector hands it out.
                this.mediaRouteSelector = new MediaRouteSelector.Builder()
                        .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO)
                        .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                        .addControlCategory(CastMediaControlIntent.categoryForCast(context.getString(R.string.zalrara_app_id)))
                        .build();
            }

            // Replays the state that existed before this listener was added, so flags and events
            // match a device that is already available or connected.
            onCastStateChanged(chromecastContext.getCastState());
        } catch (Exception exception) {
            MakoLogger.error("ERROR", exception.getMessage());
        }
    }

    public void loadMedia(String videoURL, String title, String subtitle, String vcmId, String channelId, String galleryChannelId,
                          String sessionId, String userId, String makoUrl, String poster, String defaultPoster, int startTime) {
        // Loads nothing unless the constructor got as far as creating the provider.
        if (this.mediaRouteProvider != null) {
            // Start times below 2 count as the beginning: 1 becomes 0, while 5 stays 5. The value
            // goes to setPlayPosition, which the Cast SDK reads in milliseconds.
            if (startTime < 2) {
                startTime = 0;
            }
            int finalStartTime = startTime;

            MediaInfo mediaInfo = mediaRouteProvider.createMediaMetaData(videoURL, title, subtitle, vcmId, channelId, galleryChannelId,
                    sessionId, userId, makoUrl, poster, defaultPoster);
            RemoteMediaClient remoteMediaClient = chromecastSessionManager.getCurrentCastSession().getRemoteMediaClient();
            if(remoteMediaClient != null) {
                // Playback starts automatically once the receiver has loaded the media.
                remoteMediaClient.load(mediaInfo, new MediaLoadOptions.Builder().setAutoplay(true).setPlayPosition(finalStartTime).build());
            }
        }
    }

    /**
     * The constructor already registers once; this and removeChromecastSessionListener let a
     * caller attach and detach the handler later.
     */
    public void addChromecastSessionListener() {
        if (this.chromecastSessionManager != null) {
            this.chromecastSessionManager.addSessionManagerListener(this);
        }
    }

    public void removeChromecastSessionListener() {
        if (this.chromecastSessionManager != null) {
            this.chromecastSessionManager.removeSessionManagerListener(this);
        }
    }

    public boolean isChromecastAvailable() {
        return this.isChromecastAvailable;
    }

    public boolean isChromecastConnected() {
        return this.isChromecastConnected;
    }

    public boolean isChromecastPlaying() {
        return this.isChromecastPlaying;
    }

    /**
     * Overrides the flag that onSessionStarted and onSessionEnded otherwise set.
     */
    public void setChromecastPlaying(boolean playing) {
        this.isChromecastPlaying = playing;
    }

    public boolean isChromecastConnecting() {
        return this.isChromecastConnecting;
    }

    public long getStreamPosition() {
        return this.lastStreamPosition;
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return this.mediaRouteSelector;
    }

    public String getDeviceName() {
        if (this.chromecastSessionManager != null && this.chromecastSessionManager.getCurrentCastSession() != null) {
            return this.chromecastSessionManager.getCurrentCastSession().getCastDevice().getFriendlyName();
        } else {
            return "Chromecast";
        }
    }

    /**
     * Polls every 1000 ms on the Looper of the calling thread, since the Handler is created
     * without one; cancelling first keeps at most one loop from this handler alive.
     */
    public void checkVideoCompeleted() {
        this.cancelSessionEndedHandler();

        this.videoCompletedHandler = new Handler();
        this.videoCompletedRunnable = new Runnable() {
            @Override
            public void run() {
                if (chromecastSessionManager == null
                        || chromecastSessionManager.getCurrentCastSession() == null
                        || chromecastSessionManager.getCurrentCastSession().getRemoteMediaClient() == null) {
                    // wait if not initialized...
                    videoCompletedHandler.postDelayed(videoCompletedRunnable, 1000);
                } else {
                    CastSession castSession = chromecastSessionManager.getCurrentCastSession();
                    long duration = castSession.getRemoteMediaClient().getStreamDuration();
                    long streamPosition = castSession.getRemoteMediaClient().getApproximateStreamPosition();
                    // With a duration of 600000, videoTimeLeft is 598000, so a position of 598500
                    // posts CastSessionEnded and schedules nothing more. A duration of 2000 or
                    // less never satisfies videoTimeLeft > 0.
                    long diff = 2000;
                    long videoTimeLeft = duration - diff;
                    if (videoTimeLeft > 0 && streamPosition >= videoTimeLeft) {
                        EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageEventType.CastSessionEnded));
                    } else if (castSession.getRemoteMediaClient().isPlaying() && duration < 0) {
                        // skip for live
                    } else {
                        // Anything else, including a paused live stream, checks again in 1000 ms;
                        // the live branch above stops polling instead.
                        videoCompletedHandler.postDelayed(videoCompletedRunnable, 1000);
                    }
                }
            }
        };
        videoCompletedHandler.postDelayed(videoCompletedRunnable, 1000);
    }

    /**
     * Removes the pending poll and drops both references; does nothing when no poll was ever set
     * up.
     */
    public void cancelSessionEndedHandler() {
        if (this.videoCompletedHandler != null) {
            this.videoCompletedHandler.removeCallbacks(videoCompletedRunnable);
            this.videoCompletedRunnable = null;
            this.videoCompletedHandler = null;
        }
    }

    /**
     * Takes the drawable MediaRouteButton shows for an available external route from the
     * MediaRouter theme's button style, tints it and installs it on the given button.
     */
    public void setChromecastBtnColor(MediaRouteButton btn, int color) {
        TypedArray typedArray = new ContextThemeWrapper(context, androidx.mediarouter.R.style.Theme_MediaRouter)
                .obtainStyledAttributes(null, R.styleable.MediaRouteButton, R.attr.mediaRouteButtonStyle, 0);
        Drawable drawable = typedArray.getDrawable(R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        // The drawable is already extracted, so the array can be recycled before tinting.
        typedArray.recycle();
        DrawableCompat.setTint(drawable, color);
        btn.setRemoteIndicatorDrawable(drawable);
    }

    /**
     * True only when a session is connected and its client is playing media whose vcm_id metadata,
     * as stored by createMediaMetaData, equals the given id; a null id never matches.
     */
    public boolean checkIfAlreadyConnectedAndPlayingThisVideo(String vcmID) {
        boolean playingThisURL = false;
        if (this.chromecastSessionManager != null && this.chromecastSessionManager.getCurrentSession() != null
                && this.chromecastSessionManager.getCurrentSession().isConnected()) {
            RemoteMediaClient client = this.chromecastSessionManager.getCurrentCastSession().getRemoteMediaClient();
            if (client != null && client.getMediaInfo() != null) {
                if (client.getMediaInfo() != null && client.getMediaInfo().getMetadata() != null) {
                    String currentVcmID = client.getMediaInfo().getMetadata().getString("vcm_id");
                    if (client.isPlaying() && currentVcmID != null && currentVcmID.equals(vcmID)) {
                        playingThisURL = true;
                    }
                }
            }
        }
        return playingThisURL;
    }

    public String getPosterUrl() {
        // Stays null when there is no connected session, no metadata or no image list.
        String posterUrl = null;

        if (this.chromecastSessionManager != null && this.chromecastSessionManager.getCurrentSession() != null
                && this.chromecastSessionManager.getCurrentSession().isConnected()) {
            RemoteMediaClient client = this.chromecastSessionManager.getCurrentCastSession().getRemoteMediaClient();
            if (client.getMediaInfo() != null && client.getMediaInfo().getMetadata() != null) {
                List<WebImage> list = client.getMediaInfo().getMetadata().getImages();
                if (list != null) {
                    // Index 1 is the second image createMediaMetaData adds, the default poster,
                    // not the main poster at index 0.
                    posterUrl = list.get(1).getUrl().toString();
                }
            }

        }
        return posterUrl;
    }

    // ------------------------------------------------------------------------------------------------------------
    //                                          Google Cast listeners
    // ------------------------------------------------------------------------------------------------------------

    @Override
    public void onCastStateChanged(int i) {
        // Availability and connection are decided separately: every state except
        // NO_DEVICES_AVAILABLE, including CONNECTING and CONNECTED, counts as available.
        if (i == CastState.NO_DEVICES_AVAILABLE) {
            MakoLogger.info("CHROMECAST", "onCastStateChanged: NO_DEVICES_AVAILABLE");

            this.isChromecastAvailable = false;
            EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageEventType.CastDeviceMissing));
        } else {
            MakoLogger.info("CHROMECAST", "onCastStateChanged: DEVICES_AVAILABLE");
            this.isChromecastAvailable = true;
        }

        // CONNECTING sets only the connecting flag, which is cleared only when the state reaches
        // NOT_CONNECTED.
        if (i == CastState.CONNECTING) {
            MakoLogger.info("CHROMECAST", "onCastStateChanged: CONNECTING");

            this.isChromecastConnecting = true;
            EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageEventType.CastDeviceConnecting));
        } else if (i == CastState.CONNECTED) {
            MakoLogger.info("CHROMECAST", "onCastStateChanged: CONNECTED");

            this.isChromecastConnected = true;
            EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageEventType.CastDeviceConnected));

            // start check when session ended
            this.checkVideoCompeleted();
        } else if (i == CastState.NOT_CONNECTED) {
            MakoLogger.info("CHROMECAST", "onCastStateChanged: NOT_CONNECTED");

            // NOT_CONNECTED resets all three connection flags and saves the last position before
            // announcing it; NO_DEVICES_AVAILABLE leaves these flags untouched.
            this.isChromecastConnected = false;
            this.isChromecastPlaying = false;
            this.isChromecastConnecting = false;

            if (this.chromecastSessionManager != null) {
                if (this.chromecastSessionManager.getCurrentCastSession() != null) {
                    if (this.chromecastSessionManager.getCurrentCastSession().getRemoteMediaClient() != null) {
                        // save the current streamer position
                        lastStreamPosition = this.chromecastSessionManager.getCurrentCastSession().getRemoteMediaClient().getApproximateStreamPosition();
                    }
                }
            }

            EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageEventType.CastDeviceNotConnected));
        }

    }

    /**
     * The ending, resuming and starting callbacks do nothing; SessionManagerListener requires
     * them.
     */
    @Override
    public void onSessionEnding(@NonNull Session session) {

    }

    @Override
    public void onSessionResuming(@NonNull Session session, @NonNull String s) {

    }

    @Override
    public void onSessionStarted(@NonNull Session session, @NonNull String s) {
        MakoLogger.info("CHROMECAST", "onSessionStarted");

        // A started session counts as playing before any media is loaded.
        this.isChromecastPlaying = true;

        EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageEventType.CastSessionStarted));
    }

    @Override
    public void onSessionStarting(@NonNull Session session) {

    }

    @Override
    public void onSessionStartFailed(@NonNull Session session, int i) {
        MakoLogger.info("CHROMECAST", "onSessionStartFailed");

        // A failed start posts the same CastSessionStopped event as an ended session but leaves
        // the playing flag as it was.
        EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageEventType.CastSessionStopped));
    }

    @Override
    public void onSessionEnded(@NonNull Session session, int i) {
        MakoLogger.info("CHROMECAST", "onSessionEnded");

        this.isChromecastPlaying = false;

        EventBus.getDefault().post(new MessageEvent(MessageEvent.MessageEventType.CastSessionStopped));

        // Stops the end-of-video poll, since there is no session left to watch.
        this.cancelSessionEndedHandler();
    }

    @Override
    public void onSessionResumed(@NonNull Session session, boolean b) {
        // Resume, resume failure and suspension are only logged; they change no flag and post no
        // event.
        MakoLogger.info("CHROMECAST", "onSessionResumed");
    }

    @Override
    public void onSessionResumeFailed(@NonNull Session session, int i) {
        MakoLogger.info("CHROMECAST", "onSessionResumeFailed");
    }

    @Override
    public void onSessionSuspended(@NonNull Session session, int i) {
        MakoLogger.info("CHROMECAST", "onSessionSuspended");
    }
}
