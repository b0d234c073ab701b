// Stand-in for Play services' GoogleApiClient: connecting answers the app's callbacks as connected
// on the main thread; the APIs it names are the other stand-ins here.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Runnable> onDisconnect = new ArrayList<>();
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Builder b) {
        context = b.context;
        callbacks = b.callbacks;
    }

    public Context getContext() { return context; }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        // Connecting always succeeds on a later main-loop turn; the real client can fail and
        // report that to an OnConnectionFailedListener, which this builder drops.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) return;
            connecting = false;
            connected = true;
            for (ConnectionCallbacks c : callbacks) c.onConnected(null);
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        for (Runnable r : onDisconnect) r.run();
        onDisconnect.clear();
    }

    public boolean isConnected() { return connected; }
    public boolean isConnecting() { return connecting; }

    /** Work that the other stand-ins undo when the client disconnects (location updates). */
    public void addOnDisconnect(Runnable r) { onDisconnect.add(r); }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) { this.context = context; }

        public Builder addApi(Api<?> api) { return this; }
        public <O> Builder addApi(Api<O> api, O options) { return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks c) { callbacks.add(c); return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }
}
