// Stand-in for the Google Cast framework's SessionManager: with no device, no session starts.
package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener> listeners = new ArrayList<>();

    public void addSessionManagerListener(SessionManagerListener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeSessionManagerListener(SessionManagerListener l) { listeners.remove(l); }
    public CastSession getCurrentCastSession() { return null; }
    public Session getCurrentSession() { return null; }
}
