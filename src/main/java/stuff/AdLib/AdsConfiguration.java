/*
 * Parses an ad configuration JSON into a map of ad areas to their banner formats, and marks itself
 * ready only when that map was built. The JSON is either fetched asynchronously from a URL or
 * passed in directly. Parsing also copies a few global settings into a static string map and a
 * static TV-replace object shared by every instance, sets a tree name on AdsManager, and creates a
 * ServerVariablesPoller per server variable entry. With the URL constructor, readiness arrives
 * later, so callers must wait for OnLoadingConfigurationDone before relying on isReady.
 */
package stuff.AdLib;

import android.content.Context;

import base.MakoLogger;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.Utils;

public class AdsConfiguration {
	// Json tags names
	private static final String TAG_BANNER = "banner";
	public static final String TAG_REPLACE_PLACEHOLDERS = "replace-placeholders";
	public static final String TAG_INTERSTITIAL_INTERVAL = "interstitial_grace_period_seconds";
	public static final String TAG_DEFAULT_MAKOCATDFP = "defaultMakoCatDFP";

	/**
	 * Maps area id to (format id to format JSON); each inner map also holds the whole area object
	 * under the key "area_data". Stays null until a non-empty config parses, and is set back to
	 * null by any JSONException.
	 */
	Map<String, Map<String, JSONObject>> hBannerAreas;

	private long defaultRefreshTime;
	private long defaultTimeout;
	private long defaultRequestTimeout;
	List<ServerVariablesPoller> serverVarsPollers = new ArrayList<ServerVariablesPoller>();

	private boolean isReady;

	private static JSONObject tvAdReplaceConfig;

	public AdsConfiguration(URL configUrl, final Context context,
			final ILoadingAdConfigListener configListener) {
		defaultRefreshTime = -1;
		defaultTimeout = -1;
		setReady(false);
		// Reads the static map, so the value comes from a previously parsed configuration; before
		// any parse it is null and parseBoolean yields false.
		boolean allowedToUseServerConfiguration = Boolean
				.parseBoolean(getConfigValue(TAG_REPLACE_PLACEHOLDERS));
		Utils.getJSONObjectAsync(configUrl.toString(), context,
				allowedToUseServerConfiguration,
				new AsyncHTTPJSONResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						createFromJSON(jsonObject, context);
						// createFromJSON leaves hBannerAreas null for a null or empty object or
						// after a JSONException, and that is reported here as a failure.
						if (hBannerAreas != null) {
							setReady(true);
							configListener.OnLoadingConfigurationDone();
						} else {
							configListener
									.OnLoadingConfigurationFailed("hBannerAreas == null");
						}
					}

					@Override
					public void onFailure(String reason) {
						configListener.OnLoadingConfigurationFailed(reason);
					}
				});
	}

	public AdsConfiguration(JSONObject configurationJsonObj, Context context) {
		defaultRefreshTime = -1;
		defaultTimeout = -1;
		setReady(false);
		createFromJSON(configurationJsonObj, context);
		if (hBannerAreas != null) {
			setReady(true);
		}
	}

	private void createFromJSON(JSONObject configurationJsonObj,
			Context context) {
		try {
			if (configurationJsonObj != null
					&& configurationJsonObj.length() > 0) {
				// Created before any required key is read, so a missing key still reaches the
				// catch, which nulls it again.
				hBannerAreas = new HashMap<String, Map<String, JSONObject>>();

				JSONObject curAreaJson, curBannerJson;
				Map<String, JSONObject> curBanners;
				// timeout, request_timeout, ad_areas and server_variables are required, and a
				// missing one fails the whole parse; the other keys are optional and guarded by
				// isNull.
				defaultTimeout = configurationJsonObj.getInt("timeout");
				defaultRequestTimeout = configurationJsonObj.getInt("request_timeout");

				if (!configurationJsonObj.isNull("force-replace-tree")) {
					AdsManager.treeName = configurationJsonObj
							.getString("force-replace-tree");
				}

				if (!configurationJsonObj.isNull(TAG_REPLACE_PLACEHOLDERS)) {
					String replacePlaceholderValue = configurationJsonObj
							.getString(TAG_REPLACE_PLACEHOLDERS);
					mConfig.put(TAG_REPLACE_PLACEHOLDERS,
							replacePlaceholderValue);
				}

				if (!configurationJsonObj.isNull(TAG_DEFAULT_MAKOCATDFP)) {
					String defaultDFPValue = configurationJsonObj
							.getString(TAG_DEFAULT_MAKOCATDFP);
					mConfig.put(TAG_DEFAULT_MAKOCATDFP,
							defaultDFPValue);
				}

				if ( ! configurationJsonObj.isNull(TAG_INTERSTITIAL_INTERVAL) ) {
					String interstitialIntervalValue = configurationJsonObj.getString(TAG_INTERSTITIAL_INTERVAL);
					mConfig.put(TAG_INTERSTITIAL_INTERVAL, interstitialIntervalValue) ; 
				}
				
				if (!configurationJsonObj.isNull("tv_ad_replace")) {
					tvAdReplaceConfig = configurationJsonObj
							.getJSONObject("tv_ad_replace");
				}

				JSONArray hAdAreasJArray = configurationJsonObj
						.getJSONArray("ad_areas");

				for (int i = 0; i < hAdAreasJArray.length(); ++i) {
					curAreaJson = hAdAreasJArray.getJSONObject(i);
					String curAreaID = curAreaJson.getString("area_id");

					curBanners = new HashMap<String, JSONObject>();
					// Format ids share this map with the "area_data" key, so a format whose id is
					// area_data replaces the area object.
					curBanners.put("area_data", curAreaJson);

					// get banners JSON array
					JSONArray hCurBannerJsonArray = curAreaJson
							.getJSONArray("formats");

					for (int j = 0; j < hCurBannerJsonArray.length(); ++j) {
						curBannerJson = hCurBannerJsonArray.getJSONObject(j);
						String curBannerID = curBannerJson.getString("id");

						// Every format gets the global timeouts written into its own JSON object,
						// overriding any per-format value under the same keys.
						curBannerJson.put("requestTimeout", defaultRequestTimeout);
						
						curBannerJson.put("timeout", defaultTimeout);
						
						// A repeated format id within one area keeps the last entry.
						curBanners.put(curBannerID, curBannerJson);
					}
					// A repeated area_id replaces the earlier area's map.
					hBannerAreas.put(curAreaID, curBanners);
				}

				JSONArray jArr = configurationJsonObj
						.getJSONArray("server_variables");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject j = jArr.getJSONObject(i);
					serverVarsPollers.add(new ServerVariablesPoller(j, context));
				}
			}
		} catch (JSONException e) {
			// Marks the configuration failed, but settings, tree name and pollers stored before
			// the exception stay as they are.
			hBannerAreas = null;
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
	}

	public boolean isReady() {
		return isReady;
	}

	private void setReady(boolean isReady) {
		this.isReady = isReady;
	}

	/**
	 * Static, so shared by all instances and updated key by key by each parse; keys absent from a
	 * later config keep their older values.
	 */
	private static Map<String, String> mConfig = new HashMap<String, String>();

	public static String getConfigValue(String key) {
		return mConfig.get(key);
	}

	public static JSONObject getTvAdReplaceConfig() {
		return tvAdReplaceConfig;
	}
}
