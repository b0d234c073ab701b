// Stand-in for the legacy Google Cast RemoteMediaPlayer: with no cast device connected, every
// request answers with a failed status and the player has no status or media.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
    public static final int RESUME_STATE_UNCHANGED = 0;
    public static final int RESUME_STATE_PLAY = 1;
    public static final int RESUME_STATE_PAUSE = 2;

    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;

    public interface OnStatusUpdatedListener { void onStatusUpdated(); }
    public interface OnMetadataUpdatedListener { void onMetadataUpdated(); }
    public interface MediaChannelResult extends Result {}

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener l) { statusListener = l; }
    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener l) { metadataListener = l; }
    public MediaStatus getMediaStatus() { return null; }
    public MediaInfo getMediaInfo() { return null; }
    public String getNamespace() { return "urn:x-cast:com.google.cast.media"; }
    public long getStreamDuration() { return 0; }
    public long getApproximateStreamPosition() { return 0; }

    /**
     * Every request resolves to a failed Status and sends nothing, while the real player sends it
     * on the media channel.
     */
    private static PendingResult<MediaChannelResult> failed() {
        Status status = new Status(Cast.NO_DEVICE);
        return new PendingResult<>(() -> status);
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) { return failed(); }
    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo media, boolean autoplay, long position) { return failed(); }
    public PendingResult<MediaChannelResult> play(GoogleApiClient client) { return failed(); }
    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) { return failed(); }
    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) { return failed(); }
    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position, int resumeState) { return failed(); }

    /**
     * Messages are ignored, so the stored listeners never fire; the real player reads status
     * messages here and notifies them.
     */
    @Override
    public void onMessageReceived(CastDevice device, String namespace, String message) {}
}
