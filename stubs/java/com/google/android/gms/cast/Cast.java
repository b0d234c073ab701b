// Stand-in for the legacy Google Cast API (play-services-cast; a cast device is not available here):
// with no device to reach, launching the receiver answers with a failed status.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    /** Status code of a call that found no cast device. */
    public static final int NO_DEVICE = 2000;

    public static final Api<CastOptions> API = new Api<>("Cast.API");
    public static final CastApi CastApi = new CastApi();

    private Cast() {}

    public abstract static class Listener {
        public void onApplicationDisconnected(int statusCode) {}
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice device, String namespace, String message);
    }

    public interface ApplicationConnectionResult extends Result {}

    public static final class CastOptions {
        private final CastDevice device;

        private CastOptions(CastDevice device) { this.device = device; }

        public CastDevice getCastDevice() { return device; }

        public static Builder builder(CastDevice device, Listener listener) { return new Builder(device); }

        public static final class Builder {
            private final CastDevice device;

            private Builder(CastDevice device) { this.device = device; }

            public CastOptions build() { return new CastOptions(device); }
        }
    }

    public static final class CastApi {
        private CastApi() {}

        /**
         * Always resolves to a failed Status, without reaching any device, whereas the real Cast
         * API launches the receiver app on the connected device.
         */
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunch) {
            Status failed = new Status(NO_DEVICE);
            return new PendingResult<>(() -> failed);
        }

        public void leaveApplication(GoogleApiClient client) {}
        public void stopApplication(GoogleApiClient client) {}
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callback) throws IOException {}
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {}

        /**
         * Always throws here, while the real call sets the volume on the device.
         */
        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            throw new IOException("No cast device");
        }
    }
}
