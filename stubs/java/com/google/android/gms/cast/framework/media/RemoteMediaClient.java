// Stand-in for the Google Cast framework's RemoteMediaClient (only a cast session has one, and
// none starts here).
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;

public abstract class RemoteMediaClient {
    public abstract void load(MediaInfo mediaInfo, MediaLoadOptions options);
    public abstract long getStreamDuration();
    public abstract long getApproximateStreamPosition();
    public abstract boolean isPlaying();
    public abstract MediaInfo getMediaInfo();
}
