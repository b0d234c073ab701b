package base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Opens a link outside the app's own pages in a custom tab, or in the browser when no custom tab
 * can open it.
 */
public class ChromeCustomTabsApi {

	public void openLinkInChromeCustomTabs(Context context, String url) {
		Uri uri = Uri.parse(url);
		try {
			CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setShowTitle(true).build();
			customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			customTabsIntent.launchUrl(context, uri);
		} catch (ActivityNotFoundException e) {
			Intent view = new Intent(Intent.ACTION_VIEW, uri);
			view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(view);
		}
	}
}
