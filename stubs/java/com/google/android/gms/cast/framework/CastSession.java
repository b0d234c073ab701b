// Stand-in for the Google Cast framework's CastSession (none is ever started here).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public abstract class CastSession extends Session {
    public abstract RemoteMediaClient getRemoteMediaClient();
    public abstract CastDevice getCastDevice();
}
