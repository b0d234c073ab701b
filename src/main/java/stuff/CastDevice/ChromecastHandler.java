package stuff.CastDevice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import base.MakoLogger;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stuff.Utils.Utils;
import stuff.Video.VideoDetails;

/**
 * Class to handle Chromecast related functions, such as device discovery and
 * listeners; as well as remote media playback.
 * 
 */
public class ChromecastHandler {
    /**
     * One process-wide instance; each startDiscovery call replaces the context and listeners set
     * by the previous caller.
     */
    private static ChromecastHandler mInstance = null;

    private MediaRouter mDiscoveryManager;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouterCallback mMediaRouterCallback;
    private CastDevice mSelectedDevice;

    private GoogleApiClient mApiClient;
    private RemoteMediaPlayer mRemoteMediaPlayer;
    private boolean mApplicationStarted = false;

    private Context mContext;
    private String mApplicationID;
    private DiscoveryListener mDiscoveryListener;
    private ConnectDeviceListener mDeviceListener;
    private RemoteMediaPlayerListener mRemoteMediaPlayerListener;

    private boolean mFoundDevice;
    private MediaMetadata mCurrentMedia;
    private boolean mIsPlaying;

    private ChromecastHandler() {}

    public static ChromecastHandler getInstance() {
        if (mInstance == null)
            mInstance = new ChromecastHandler();

        return mInstance;
    }

    /**
     * Starts the discovery of Chromecast devices within the network.
     * 
     * @param context
     *            the current context of the activity calling this method
     */
    public void startDiscovery(Context context, String applicationID, DiscoveryListener discoveryListener, ConnectDeviceListener deviceListener) {
        // The context is kept for later resource lookups and for building the API client, so
        // startDiscovery must run before displayDeviceList or connecting.
        mContext = context;
        mDiscoveryListener = discoveryListener;
        mDeviceListener = deviceListener;
        mApplicationID = applicationID;

        // prepare the MediaRouter for device discovery
        mDiscoveryManager = MediaRouter.getInstance(mContext);
        // Only receivers able to run this application ID are discovered.
        mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(mApplicationID)).build();
        mMediaRouterCallback = new MediaRouterCallback();

        // start the discovery process
        if (mDiscoveryManager != null)
            mDiscoveryManager.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /** Stops the discovery of Chromecast devices within the network. */
    public void stopDiscovery() {
        if (mDiscoveryManager != null)
            mDiscoveryManager.removeCallback(mMediaRouterCallback);
    }

    /** Custom callback for the MediaRouter. */
    private class MediaRouterCallback extends MediaRouter.Callback {
        
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);

            // The phone's own route is never reported as a device; the found flag is only updated
            // while a discovery listener is set.
            if (!route.isDefault()) {
                if (mDiscoveryListener != null) {
                    mFoundDevice = true;

                    mDiscoveryListener.onDiscoverySuccessed();
                }
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteRemoved(router, route);

            // When disconnected, the route may still be available, which gives a default route, or found nothing
            if (mDiscoveryManager.getRoutes().size() == 0 || (mDiscoveryManager.getRoutes().size() == 1 && mDiscoveryManager.getRoutes().get(0).isDefault())) {
                if (mDiscoveryListener != null) {
                    mFoundDevice = false;

                    mDiscoveryListener.onDiscoveryFailed();
                }
            }
        }
    }

    public boolean foundDevice() {
        // A connected device still counts as found after its route has dropped out of discovery.
        return mFoundDevice || isDeviceConnected();
    }

    /**
     * Displays a list of available Chromecast devices for the user to choose from.
     * 
     * @param activity
     *            The activity to show this list dialog
     */
    public void displayDeviceList(Activity activity) {
        // create dialog builder and set custom title and icon to it
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setIcon(Utils.getResourceId(mContext, "icon", "drawable"));
        dialogBuilder.setTitle(activity.getText(Utils.getResourceId(mContext, "connect_device_to_chromecast", "string")));

        // adds devices found to the list dialog
        final ArrayAdapter<String> deviceNameArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item);
        final List<MediaRouter.RouteInfo> deviceRoutes = new ArrayList<MediaRouter.RouteInfo>();
        boolean foundDefault = false;
        for (int i = 0; i < mDiscoveryManager.getRoutes().size(); i++) {
            MediaRouter.RouteInfo route = mDiscoveryManager.getRoutes().get(i);
            // default stands for 'phone's own default route'
            if (!route.isDefault()) {
                if (route.matchesSelector(mMediaRouteSelector)) {
                    deviceNameArrayAdapter.add(route.getName());
                    deviceRoutes.add(route);
                }
            } else
                foundDefault = true;
        }

        // Prevent empty list from showing up
        if (deviceNameArrayAdapter.getCount() > 0) {
            dialogBuilder.setAdapter(deviceNameArrayAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mDeviceListener != null)
                        mDeviceListener.onDeviceClicked();

                    // get the device based on user's selection and connect
                    MediaRouter.RouteInfo selectedRoute = deviceRoutes.get(which);
                    // Relies on the route extras carrying a CastDevice bundle; every route listed
                    // here passed the cast selector.
                    mSelectedDevice = CastDevice.getFromBundle(selectedRoute.getExtras());
                    connectDevice(mSelectedDevice);
                }
            });

            // notify the listener when the user backs out of the dialog
            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mDiscoveryListener != null)
                            mDiscoveryListener.notifyUserCancelDialog();
                    }
                    // Returning false lets the dialog still handle the key itself, so back still
                    // dismisses it.
                    return false;
                }
            });
            dialogBuilder.show();
        }
    }

    /**
     * Connects to the specified device.
     * 
     * @param device
     *            The device to connect to
     */
    private void connectDevice(CastDevice device) {
        disconnect();

        Cast.CastOptions.Builder apiOptions = Cast.CastOptions.builder(device, new Cast.Listener() {
            
            @Override
            public void onApplicationDisconnected(int statusCode) {
                super.onApplicationDisconnected(statusCode);
                // The session is torn down before the listener hears of the disconnect.
                disconnect();
                if (mDeviceListener != null)
                    mDeviceListener.onDeviceDisconnected();
            }
        });

        mApiClient = new GoogleApiClient.Builder(mContext).addApi(Cast.API, apiOptions.build())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        try {
                            // Launching the app
                            ResultCallback<Cast.ApplicationConnectionResult> callback = new ResultCallback<Cast.ApplicationConnectionResult>() {
                                @Override
                                public void onResult(Cast.ApplicationConnectionResult result) {
                                    Status status = result.getStatus();
                                    if (status.isSuccess()) {
                                        // Launch is successful
                                        registerMediaChannel();
                                        // The player is created before the started flag is set;
                                        // loadMedia needs both.
                                        mApplicationStarted = true;
                                        if (mDeviceListener != null)
                                            mDeviceListener.onDeviceReady();
                                    } else {
                                        // Launch Failed
                                        disconnect();
                                        if (mDeviceListener != null)
                                            mDeviceListener.onDeviceDisconnected();
                                    }
                                }
                            };

                            // With relaunch off, an instance of the application already running on
                            // the receiver is joined rather than restarted.
                            Cast.CastApi.launchApplication(mApiClient, mApplicationID, false).setResultCallback(callback);

                        } catch (Exception e) {
                            // Any exception while requesting the launch is reported to the
                            // listener as a disconnect.
                            MakoLogger.error("ERROR", e.getMessage());
                            if (mDeviceListener != null)
                                mDeviceListener.onDeviceDisconnected();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {}
                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        if (mDeviceListener != null)
                            mDeviceListener.onDeviceDisconnected();
                    }
                }).build();

        mApiClient.connect();
    }

    /** Disconnects from the currently active device. */
    public void disconnect() {
        // Application teardown runs only after a successful application launch; the client itself
        // is disconnected either way.
        if (mApiClient != null) {
            if (mApiClient.isConnected() || mApiClient.isConnecting()) {
                try {
                    if (mApplicationStarted) {
                        // The channel is removed first because removing its callbacks needs the client
                        // still connected, and it also tells the player listener the media is idle.
                        unregisterMediaChannel();
                        Cast.CastApi.leaveApplication(mApiClient);
                        Cast.CastApi.stopApplication(mApiClient);
                    }
                    mApiClient.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    MakoLogger.error("ERROR", e.getMessage());
                }
            }
            mApplicationStarted = false;
            mRemoteMediaPlayer = null;
        }
    }

    /** @return the name of the currently active device. */
    public String getSelectedDeviceName() {
        if (mSelectedDevice != null)
            return mSelectedDevice.getFriendlyName();
        // Empty string rather than null when no device has been selected.
        return "";
    }

    /** @return true if connected, false otherwise. */
    public boolean isDeviceConnected() {
        if (mApiClient != null)
            return mApiClient.isConnected();
        else
            return false;
    }

    /** Registers the media channel. */
    private void registerMediaChannel() {
        mRemoteMediaPlayer = new RemoteMediaPlayer();

        // listens to media status update from the device and passes them to the listener
        mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
            @Override
            public void onStatusUpdated() {
                MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                if (mediaStatus != null) {
                    switch (mediaStatus.getPlayerState()) {
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        // Only playing sets this flag and only idle or unknown clear it; a paused
                        // item still counts as playing, so the current-media getters keep
                        // returning its metadata while paused.
                        mIsPlaying = true;
                        if (mRemoteMediaPlayerListener != null)
                            mRemoteMediaPlayerListener.onPlaying();
                        break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        if (mRemoteMediaPlayerListener != null)
                            mRemoteMediaPlayerListener.onPause();
                        break;
                    case MediaStatus.PLAYER_STATE_IDLE:
                        mIsPlaying = false;
                        if (mRemoteMediaPlayerListener != null)
                            mRemoteMediaPlayerListener.mediaIsIdle();
                        break;
                    case MediaStatus.PLAYER_STATE_UNKNOWN:
                        mIsPlaying = false;
                        break;
                    }
                }
            }

        });

        try {
            // Routes messages on the player's namespace to the player; without this neither status
            // nor metadata listeners fire. A failure is logged and the remaining setup still runs.
            Cast.CastApi.setMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace(), mRemoteMediaPlayer);
        } catch (Exception e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }

        // listens to metadata update from the device and passes them to the listener
        mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
            @Override
            public void onMetadataUpdated() {
                MediaInfo mediaInfo = mRemoteMediaPlayer.getMediaInfo();
                if (mediaInfo != null) {
                    MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                    // While idle or unknown the metadata is dropped, so the getters below fall
                    // back to "" or false.
                    if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE || mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_UNKNOWN) {
                        mCurrentMedia = null;
                    } else {
                        mCurrentMedia = mediaInfo.getMetadata();
                    }
                } else {
                    mCurrentMedia = null;
                }
            }
        });

        // request the current status from the device; the result is not used
        mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                // The status request only prompts the receiver to send its current state to the
                // status listener.
                result.getStatus().isSuccess();
            }
        });
    }

    /** Unregisters the media channel. */
    private void unregisterMediaChannel() {
        // Besides removing the callbacks this also tells the player listener the media is idle and
        // clears the current metadata.
        if (mApiClient != null && mRemoteMediaPlayer != null) {
            try {
                Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mRemoteMediaPlayer.getNamespace());
                if (mRemoteMediaPlayerListener != null)
                    mRemoteMediaPlayerListener.mediaIsIdle();

                mCurrentMedia = null;
            } catch (Exception ex) {
                MakoLogger.error("ERROR", ex.getMessage());
            }
        }
    }

    /**
     * Loads the media to be played on the Chromecast device.
     * 
     * @param video
     *            The video to play
     * @param videoUrl
     *            The url of the video to play
     * @param startTime
     *            The position to start playback from
     * @param videoType
     *            The content type of the video
     */
    public void loadMedia(VideoDetails video, String videoUrl, int startTime, String videoType) {
        // Loading needs a connected client, a registered player and a launched application;
        // otherwise the call does nothing and no listener is notified.
        if (isDeviceConnected() & mRemoteMediaPlayer != null) {
            if (mApplicationStarted) {
                // Metadata is stored before the load result arrives; the metadata listener
                // replaces or clears it once the receiver reports back.
                mCurrentMedia = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

                // set metadata
                String title = video.getChromecastTitle();
                mCurrentMedia.putString(MediaMetadata.KEY_TITLE, title);
                mCurrentMedia.putString("share-url", video.getShareUrl());
                mCurrentMedia.putString("pic-url", video.getChromecastPicUrl());
                // Stored as the text "true" or "false" and read back with parseBoolean in
                // isLiveStream(); a missing value reads as false.
                mCurrentMedia.putString("is-live", String.valueOf(video.isLiveStream()));
                mCurrentMedia.putString("guid", video.getGuid());
                mCurrentMedia.putString("relative-video-url", video.getRelativeVideoUrl());

                MediaInfo mediaInfo = new MediaInfo.Builder(videoUrl).setContentType(videoType).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                        .setMetadata(mCurrentMedia).build();
                try {
                    // Autoplay is on and startTime is the start position in milliseconds, e.g.
                    // 90000 starts at 1:30.
                    mRemoteMediaPlayer.load(mApiClient, mediaInfo, true, startTime).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            if (mRemoteMediaPlayerListener != null) {
                                if (result.getStatus().isSuccess())
                                    mRemoteMediaPlayerListener.successfullyLoadMedia();
                                else
                                    mRemoteMediaPlayerListener.failedToLoadMedia();
                            }
                        }
                    });
                    
                    // set callback to inform the listener that this media was not loaded successfully
                    mRemoteMediaPlayer.requestStatus(mApiClient).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                        @Override
                        public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                            // Load failure is reported here only when the status request fails and
                            // no media status has ever been received.
                            if (!result.getStatus().isSuccess() && mRemoteMediaPlayer.getMediaStatus() == null
                                    && mRemoteMediaPlayerListener != null) {
                                mRemoteMediaPlayerListener.failedToLoadMedia();
                            }
                        }
                    });
                } catch (IllegalStateException e) {
                    MakoLogger.error("ERROR", e.getMessage());
                } catch (Exception e) {
                    MakoLogger.error("ERROR", e.getMessage());
                }
            }
        }
    }

    /**
     * Plays the media last loaded on the Chromecast device.
     * 
     * @param callback
     *            to be called after the media request was sent
     */
    public void playMedia(ResultCallback<RemoteMediaPlayer.MediaChannelResult> callback) {
        if (mApiClient != null && mRemoteMediaPlayer != null) {
            mRemoteMediaPlayer.play(mApiClient).setResultCallback(callback);
        }
    }

    /**
     * Seeks the media last loaded on the Chromecast device.
     * 
     * @param position
     *            the position in stream where the seek will be
     * @param callback
     *            to be called after the media request was sent
     */
    public void seekMedia(long position, ResultCallback<RemoteMediaPlayer.MediaChannelResult> callback) {
        if (mApiClient != null && mRemoteMediaPlayer != null) {
            // Playback resumes after the seek even if the media was paused.
            mRemoteMediaPlayer.seek(mApiClient, position, RemoteMediaPlayer.RESUME_STATE_PLAY).setResultCallback(callback);
        }
    }

    /**
     * Pauses the media currently playing.
     * 
     * @param callback
     *            to be called after the media request was sent
     */
    public void pauseMedia(ResultCallback<RemoteMediaPlayer.MediaChannelResult> callback) {
        if (mApiClient != null && mRemoteMediaPlayer != null) {
            mRemoteMediaPlayer.pause(mApiClient).setResultCallback(callback);
        }
    }

    /**
     * Stops the media currently playing.
     * 
     * @param callback
     *            to be called after the media request was sent
     */
    public void stopMedia(ResultCallback<RemoteMediaPlayer.MediaChannelResult> callback) {
        if (mApiClient != null && mRemoteMediaPlayer != null) {
            try {
                mRemoteMediaPlayer.stop(mApiClient).setResultCallback(callback);
            } catch (Exception e) {
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
    }

    /** @return true if the media is currently playing, false otherwise. */
    public boolean isPlaying() {
        return mIsPlaying;
    }

    /** @return the stream duration */
    public long getStreamDuration() {
        // Returns 0 until a media channel has been registered.
        return mRemoteMediaPlayer != null ? mRemoteMediaPlayer.getStreamDuration() : 0;
    }

    /** @return the stream position */
    public long getApproximateStreamPosition() {
        // Returns 0 until a media channel has been registered.
        return mRemoteMediaPlayer != null ? mRemoteMediaPlayer.getApproximateStreamPosition() : 0;
    }

    /** @return the title of the video currently playing. */
    public String getCurrentMediaTitle() {
        // Empty string when nothing is playing or no metadata is held; the same rule applies to
        // the getters below.
        return mIsPlaying && mCurrentMedia != null ? mCurrentMedia.getString(MediaMetadata.KEY_TITLE) : "";
    }

    /** @return the URL of the chromecast thumbnail of the video currently playing. */
    public String getCurrentMediaPicUrl() {
        return mIsPlaying && mCurrentMedia != null ? mCurrentMedia.getString("pic-url") : "";
    }

    /** @return the RELATIVE VIDEO URL of the video currently playing. */
    public String getMediaRelativeUrl() {
        return mIsPlaying && mCurrentMedia != null ? mCurrentMedia.getString("relative-video-url") : "";
    }
    
    /** @return the GUID of the video currently playing. */
    public String getCurrentMediaGuid() {
        return mIsPlaying && mCurrentMedia != null ? mCurrentMedia.getString("guid") : "";
    }

    /** @return true if the video currently playing is a live stream, false otherwise. */
    public boolean isLiveStream() {
        // False when nothing is playing or no metadata is held.
        return mIsPlaying && mCurrentMedia != null ? Boolean.parseBoolean(mCurrentMedia.getString("is-live")) : false;
    }

    /**
     * Sets a listener to be notified of remote media player messages.
     * 
     * @param listener
     *            The listener registering
     */
    public void setRemoteMediaPlayerListener(RemoteMediaPlayerListener listener) {
        // May be set before connecting; every status, metadata and load callback checks it for
        // null.
        mRemoteMediaPlayerListener = listener;
    }

    /**
     * Sets a listener to be notified of device connection status.
     * 
     * @param listener
     *            The listener registering
     */
    public void setConnectDeviceListener(ConnectDeviceListener listener) {
        // Replaces the listener passed to startDiscovery.
        mDeviceListener = listener;
    }

    /**
     * Interface to be implemented by listeners of the ConnectDeviceListener.
     * 
     */
    public interface ConnectDeviceListener {
        public void onDeviceReady();

        public void onDeviceDisconnected();

        public void onDeviceClicked();
    }

    /**
     * Interface to be implemented by listeners of the RemoteMediaPlayerListener.
     * 
     */
    public interface RemoteMediaPlayerListener {
        public void onPlaying();

        public void onPause();

        public void mediaIsIdle();

        public void failedToLoadMedia();

        public void successfullyLoadMedia();
    }

    /**
     * Interface to be implemented by listeners of the DiscoveryListener.
     * 
     */
    public interface DiscoveryListener {
        public void onDiscoverySuccessed();
        
        public void onDiscoveryFailed();

        public void notifyUserCancelDialog();
    }

    /**
     * Sets the volume of the remote chromecast device.
     * 
     * @param p
     *            The volume level (0-1)
     */
    public void setVolume(double p) {
        if (mRemoteMediaPlayer != null && mApiClient != null) {
            try {
                // This sets the receiver's device volume, not the stream volume; the level is
                // expected between 0.0 and 1.0.
                Cast.CastApi.setVolume(mApiClient, p);
            } catch (IOException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
    }
}
