// Stand-in for the Google Cast framework's CastButtonFactory: it gives the button or menu item the
// cast route selector of the app's receiver.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;

public final class CastButtonFactory {
    private CastButtonFactory() {}

    private static MediaRouteSelector selector(Context context) {
        String id = CastContext.getSharedInstance(context).getCastOptions().getReceiverApplicationId();
        return new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(id)).build();
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setRouteSelector(selector(context));
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuItemId) {
        MenuItem item = menu.findItem(menuItemId);
        if (item == null) throw new IllegalArgumentException("No menu item with id " + menuItemId);
        // The selector is built and thrown away, not set on the menu item's route action provider
        // as the real factory does.
        selector(context);
        return item;
    }
}
