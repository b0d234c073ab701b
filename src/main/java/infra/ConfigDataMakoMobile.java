package infra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;

import base.MakoLogger;
import listeners.IDownloadConfigurationListener;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

/**
 * The app's configuration, downloaded once at start from sConfigUrl. The file is XML whose root
 * holds one element per group and, inside each, one element per tag with the tag's value as
 * text (JSON values in CDATA):
 * <pre>
 * &lt;configuration&gt;
 *     &lt;sources&gt;
 *         &lt;menu&gt;http://...&lt;/menu&gt;
 *     &lt;/sources&gt;
 * &lt;/configuration&gt;
 * </pre>
 * The group "lobbies" holds JSON objects keyed by lobby guid (or "default"): "layout", "outbrain",
 * "outbrain-in-ordering" and "analytics".
 */
public class ConfigDataMakoMobile {

	public static String sConfigUrl;
	public static Hashtable<String, XmlHashtable> mConfigData;
	public static boolean replacePlaceholders;
	public static String sAppID;
	public static String sDeviceID;
	public static String sAdvertisingID;
	public static String sFriendlyUrlHostName;
	public static int sAppIdleTime;
	public static JSONObject lobbiesLayoutConfig;

	private ConfigDataMakoMobile() {
	}

	/**
	 * Fetches and parses the configuration; the listener hears the outcome on the main thread.
	 * A file that can't be read, or that holds no group, is a failure.
	 */
	public static void downloadConfig(final Context context, final IDownloadConfigurationListener listener) {
		Utils.getStringAsync(sConfigUrl, context, false, new AsyncHTTPStringResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Hashtable<String, XmlHashtable> config = parseConfig(response);
				if (config == null || config.isEmpty()) {
					listener.failedToDownloadConfiguration();
					return;
				}
				mConfigData = config;
				lobbiesLayoutConfig = getJsonTag("lobbies", "layout");
				final Handler main = new Handler(Looper.getMainLooper());
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The advertising id lookup blocks, so it runs off the main thread.
						try {
							AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
							sAdvertisingID = info.isLimitAdTrackingEnabled() ? null : info.getId();
						} catch (Exception e) {
							MakoLogger.error("ERROR", e.getMessage());
						}
						main.post(new Runnable() {
							@Override
							public void run() {
								listener.successfullyDownloadConfiguration();
							}
						});
					}
				}).start();
			}

			@Override
			public void onFailure(String error) {
				MakoLogger.error("ERROR", "configuration: " + error);
				listener.failedToDownloadConfiguration();
			}
		});
	}

	/**
	 * Group name → its tags (tag name → text). Null when the text isn't XML.
	 */
	static Hashtable<String, XmlHashtable> parseConfig(String xml) {
		XmlParser parser = new XmlParser();
		if (!parser.parseXML(xml)) {
			return null;
		}
		ArrayList<XmlHashtable> groups = parser.parseXMLUsingXpath("/*/*");
		if (groups == null) {
			return null;
		}
		Hashtable<String, XmlHashtable> config = new Hashtable<String, XmlHashtable>();
		for (XmlHashtable group : groups) {
			config.put(group.getString("@name"), group);
		}
		return config;
	}

	/**
	 * The text of a tag, or null when the configuration hasn't loaded or lacks the group or tag.
	 */
	public static String getTagInGroup(String group, String tag) {
		Hashtable<String, XmlHashtable> config = mConfigData;
		if (config == null || group == null || tag == null) {
			return null;
		}
		XmlHashtable tags = config.get(group);
		if (tags == null) {
			return null;
		}
		Object value = tags.get(tag);
		return value == null ? null : value.toString();
	}

	private static JSONObject getJsonTag(String group, String tag) {
		String value = getTagInGroup(group, tag);
		if (value == null) {
			return null;
		}
		try {
			return new JSONObject(value);
		} catch (JSONException e) {
			MakoLogger.error("ERROR", e.getMessage());
			return null;
		}
	}

	/**
	 * The entry for a lobby in a "lobbies" tag: the lobby's own, else "default", else null.
	 */
	private static JSONObject getLobbyEntry(String tag, String guid) {
		JSONObject all = getJsonTag("lobbies", tag);
		if (all == null) {
			return null;
		}
		JSONObject entry = guid == null ? null : all.optJSONObject(guid);
		return entry != null ? entry : all.optJSONObject("default");
	}

	public static JSONObject getOutbrainConfigForLobby(String guid) {
		return getLobbyEntry("outbrain", guid);
	}

	public static JSONObject getOutbrainInOrderingPosition(String guid) {
		JSONObject all = getJsonTag("lobbies", "outbrain-in-ordering");
		return all == null || guid == null ? null : all.optJSONObject(guid);
	}

	public static JSONObject getAnalyticsConfigForLobby(String vcmId) {
		return getLobbyEntry("analytics", vcmId);
	}
}
