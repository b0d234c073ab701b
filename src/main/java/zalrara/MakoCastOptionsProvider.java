/*
 * Gives the Cast framework its configuration: the receiver app, and ExpandedControlsActivity as
 * the screen that both the media notification and the expanded controller open. The framework uses
 * these options to build the shared CastContext that ChromecastHandler obtains.
 */
package zalrara;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.jalnovan.makocore.R;

import java.util.List;

/**
 * Supplies the Cast framework options. The receiver app id comes from zalrara_app_id, the same
 * string ChromecastHandler uses for its route selector category.
 */
public class MakoCastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        final NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        final CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(context.getString(R.string.zalrara_app_id))
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // No session providers are added beyond the default Cast one.
        return null;
    }
}
