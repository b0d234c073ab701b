// Stand-in for the Google Cast framework's CastContext (a cast device is not available here): it
// reads the app's options provider from the manifest, as the framework does, finds no device, and
// reports NO_DEVICES_AVAILABLE.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;
    private final CastOptions options;
    private final SessionManager sessionManager = new SessionManager();
    private final List<CastStateListener> listeners = new ArrayList<>();

    private CastContext(CastOptions options) { this.options = options; }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            try {
                Context app = context.getApplicationContext();
                ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                String provider = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                if (provider == null) throw new IllegalStateException("The manifest names no cast options provider");
                OptionsProvider p = (OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance();
                instance = new CastContext(p.getCastOptions(app));
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public CastOptions getCastOptions() { return options; }
    public SessionManager getSessionManager() { return sessionManager; }
    /**
     * Fixed at NO_DEVICES_AVAILABLE, so the listeners kept below are never called; the real
     * context reports the state of discovered devices and notifies them of changes.
     */
    public int getCastState() { return CastState.NO_DEVICES_AVAILABLE; }
    public void addCastStateListener(CastStateListener l) { listeners.add(l); }
    public void removeCastStateListener(CastStateListener l) { listeners.remove(l); }
}
