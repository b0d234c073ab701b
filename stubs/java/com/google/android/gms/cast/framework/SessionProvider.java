// Stand-in for the Google Cast framework's SessionProvider.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
    public abstract Session createSession(String sessionId);
}
