/*
 * Gathers static helpers used across the app: an HTTP layer on Volley, app and device queries,
 * screen and keyboard helpers, preference and file storage, and string, URL, date and duration
 * conversions. Each request method first runs its URL through prepareUrl. It then builds a Volley
 * request whose listeners turn the result into a call on one of the AsyncHTTP handler interfaces.
 * All but getLocationHeaderAsync go through add, which gives the request a 15-second timeout with
 * no retry and puts it on the shared queue created on first use. getLocationHeaderAsync uses a
 * second queue whose connections don't follow redirects. The preference helpers share the one
 * private file named by PREFS, except getPrefString and putPrefString, which take a file name.
 * mSwitchTextDirection is process-wide state that stays false until
 * saveICSTextDirectionForFirstUse or restoreTextDirection sets it.
 */
package stuff.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import base.MakoLogger;

/**
 * The app's shared helpers: asynchronous HTTP on Volley (callbacks on the main thread, a null URL
 * answered with onFailure, and the URL's %KEY% placeholders filled from DictionaryUtils first when
 * asked), device and screen facts, preferences, files, and string, URL and time conversions.
 */
public final class Utils {

	public enum DeveloperMode {
		DEBUG,
		PRODUCTION
	}

	/** When set, Hebrew text gets a right-to-left mark in front (see widgets.CustomTextView). */
	public static boolean mSwitchTextDirection = false;

	/**
	 * Name of the private preferences file behind prefs(); renaming it would lose every value
	 * stored through the helpers that take no file name.
	 */
	private static final String PREFS = "mako_utils";
	private static final String ENCODING = "UTF-8";
	/**
	 * Socket timeout per request, paired with zero retries and a backoff multiplier of 1, so a
	 * request fails once 15 s pass without an answer.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Both queues are built on first use by queue() and noRedirectQueue() and then kept for the
	 * life of the process; clearRequestQueue reads the fields directly and skips a queue that is
	 * still null.
	 */
	private static RequestQueue sRequestQueue;
	private static RequestQueue sNoRedirectQueue;

	private Utils() {
	}

	//region HTTP

	private static synchronized RequestQueue queue(Context context) {
		// The method is synchronized, so two threads asking at once still share the one queue; the
		// context is used only to find the cache directory.
		if (sRequestQueue == null) {
			File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
			sRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
			// start() launches Volley's cache and network dispatcher threads; a queue that isn't
			// started accepts requests but never runs them.
			sRequestQueue.start();
		}
		return sRequestQueue;
	}

	/** A queue whose connections don't follow redirects, so a 3xx answer keeps its Location. */
	private static synchronized RequestQueue noRedirectQueue(Context context) {
		if (sNoRedirectQueue == null) {
			// Overriding createConnection turns redirect following off for every connection of
			// this queue only, so the 3xx response itself comes back instead of the target page.
			HurlStack stack = new HurlStack() {
				@Override
				protected HttpURLConnection createConnection(URL url) throws IOException {
					HttpURLConnection connection = super.createConnection(url);
					connection.setInstanceFollowRedirects(false);
					return connection;
				}
			};
			// A cache directory separate from the main queue's, so the two DiskBasedCache
			// instances don't manage the same files.
			File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley-location");
			sNoRedirectQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(stack));
			sNoRedirectQueue.start();
		}
		return sNoRedirectQueue;
	}

	/** The URL with its placeholders filled when asked; null stays null. */
	private static String prepareUrl(String url, boolean replacePlaceholders) {
		if (url == null) {
			return null;
		}
		// With the flag false the URL is used exactly as passed.
		return replacePlaceholders ? DictionaryUtils.replaceDictionaryValues(url) : url;
	}

	/**
	 * Builds the text the string handlers receive: "HTTP 404" when the server answered, else the
	 * error's message, else its class name such as TimeoutError, and "error" for a null error.
	 */
	private static String message(VolleyError error) {
		if (error == null) {
			return "error";
		}
		if (error.networkResponse != null) {
			return "HTTP " + error.networkResponse.statusCode;
		}
		return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
	}

	private static <T> void add(Context context, Request<T> request) {
		// Volley's default policy would allow one retry with a shorter timeout; here each request
		// gets 15 s and is sent only once.
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
		queue(context).add(request);
	}

	public static void getStringAsync(String url, Context context, boolean replacePlaceholders,
			final AsyncHTTPStringResponseHandler handler) {
		// The handler may be null here because each callback checks it. When prepareUrl gives
		// null, the answer comes at once on the calling thread; any other answer arrives later
		// through Volley's delivery on the main thread.
		String fullUrl = prepareUrl(url, replacePlaceholders);
		if (fullUrl == null) {
			if (handler != null) {
				handler.onFailure("no url");
			}
			return;
		}
		// GetHebrewStringRequest decodes the body as UTF-8 unless the Content-Type names another
		// charset.
		add(context, new GetHebrewStringRequest(Request.Method.GET, fullUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (handler != null) {
					handler.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (handler != null) {
					handler.onFailure(message(error));
				}
			}
		}));
	}

	public static void getJSONObjectAsync(String url, Context context, boolean replacePlaceholders,
			final AsyncHTTPJSONResponseHandler handler) {
		// Reuses getStringAsync and parses the text itself. A body that isn't a JSON object, such
		// as an array or an HTML page, reaches onFailure with the parser's message, and the parse
		// runs on the thread the string callback is delivered on.
		getStringAsync(url, context, replacePlaceholders, new AsyncHTTPStringResponseHandler() {
			@Override
			public void onSuccess(String response) {
				JSONObject json;
				try {
					json = new JSONObject(response);
				} catch (Exception e) {
					handler.onFailure(e.getMessage());
					return;
				}
				handler.onSuccess(json);
			}

			@Override
			public void onFailure(String error) {
				handler.onFailure(error);
			}
		});
	}

	/**
	 * Unlike getStringAsync, this method and the ones below call the handler without a null check.
	 */
	public static void getJSONArrayAsync(String url, Context context, boolean replacePlaceholders,
			final AsyncHTTPJSONArrayResponseHandler handler) {
		String fullUrl = prepareUrl(url, replacePlaceholders);
		if (fullUrl == null) {
			handler.onFailure("no url");
			return;
		}
		// JsonArrayRequest parses on Volley's worker thread; a body that isn't a JSON array fails
		// there and reaches onFailure through message().
		add(context, new JsonArrayRequest(fullUrl, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				handler.onSuccess(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.onFailure(message(error));
			}
		}));
	}

	/** A JSON object whose body may come in UTF-16 (see Utf16JsonRequest). */
	public static void getJSONObjectUTF16Async(String url, Context context, boolean replacePlaceholders,
			final AsyncHTTPJSONResponseHandler handler) {
		String fullUrl = prepareUrl(url, replacePlaceholders);
		if (fullUrl == null) {
			handler.onFailure("no url");
			return;
		}
		// Utf16JsonRequest does the decoding and parsing; the rest matches getJSONArrayAsync, with
		// a JSON object delivered.
		add(context, new Utf16JsonRequest(Request.Method.GET, fullUrl, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				handler.onSuccess(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.onFailure(message(error));
			}
		}));
	}

	public static void getImageAsync(String url, Context context, boolean replacePlaceholders,
			final AsyncHTTPImageResponseHandler handler) {
		String fullUrl = prepareUrl(url, replacePlaceholders);
		// Unlike the other request methods, an empty URL is refused here as well as a null one.
		if (fullUrl == null || fullUrl.length() == 0) {
			handler.onFailure("no url");
			return;
		}
		// A max width and height of 0 keep the bitmap at its full decoded size, so the scale type
		// has no effect; ARGB_8888 keeps full color at 4 bytes a pixel.
		add(context, new ImageRequest(fullUrl, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				handler.onSuccess(response);
			}
		}, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.onFailure(message(error));
			}
		}));
	}

	/**
	 * Asks for the URL without following a redirect and answers with the Location header the
	 * server gives ("" when it gives none).
	 */
	public static void getLocationHeaderAsync(String url, Context context, boolean replacePlaceholders,
			final AsyncHTTPStringResponseHandler handler) {
		String fullUrl = prepareUrl(url, replacePlaceholders);
		if (fullUrl == null) {
			handler.onFailure("no url");
			return;
		}
		// A success from the request is handed on as is; the error listener below covers the
		// redirect case.
		Request<String> request = new GetLocationHeaderRequest(Request.Method.GET, fullUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String location) {
				handler.onSuccess(location);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A redirect reaches Volley as an error response that still carries its headers.
				if (error.networkResponse != null && error.networkResponse.statusCode / 100 == 3) {
					// Integer division maps every status from 300 to 399 to 3. A missing headers
					// map or Location header becomes "", so the handler gets a string on every
					// redirect.
					String location = error.networkResponse.headers == null ? null : error.networkResponse.headers.get("Location");
					handler.onSuccess(location == null ? "" : location);
				} else {
					// Any other error, including a network failure with no response, is reported
					// as the text from message().
					handler.onFailure(message(error));
				}
			}
		});
		// Set here because this request bypasses add(), which only uses the main queue.
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
		// No caching, so each call reaches the server and reads the current redirect rather than a
		// stored one.
		request.setShouldCache(false);
		noRedirectQueue(context).add(request);
	}

	/**
	 * Asks for the first bytes of the URL only. A failure hands on Volley's error, whose response
	 * status tells why (403 for a blocked country).
	 */
	public static void getByteRangeAsync(String url, Context context, boolean replacePlaceholders,
			final AsyncHTTPResponseHandler handler) {
		String fullUrl = prepareUrl(url, replacePlaceholders);
		if (fullUrl == null) {
			// This handler takes the VolleyError itself, so a missing URL is wrapped in one with
			// no network response; callers reading the status must allow for that.
			handler.onFailure(new VolleyError("no url"));
			return;
		}
		// The anonymous subclass replaces the headers with a single Range header. bytes=0-1 is
		// inclusive and asks for the first two bytes, so a server that honours it sends a 206 with
		// a tiny body instead of the whole resource.
		Request<String> request = new GetHebrewStringRequest(Request.Method.GET, fullUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handler.onSuccess(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.onFailure(error);
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Range", "bytes=0-1");
				return headers;
			}
		};
		// Caching is off, so each call gets a fresh status from the server.
		request.setShouldCache(false);
		add(context, request);
	}

	/** Posts the parameters as a form. */
	public static void post(String url, Context context, final HashMap<String, String> params, boolean replacePlaceholders,
			final AsyncHTTPStringResponseHandler handler) {
		String fullUrl = prepareUrl(url, replacePlaceholders);
		if (fullUrl == null) {
			handler.onFailure("no url");
			return;
		}
		// Volley form-encodes the map returned by getParams into the POST body. The map is read
		// when the request is sent, not when post is called, so changes made to it in between are
		// sent.
		add(context, new GetHebrewStringRequest(Request.Method.POST, fullUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handler.onSuccess(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.onFailure(message(error));
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		});
	}

	/** Cancels every request still waiting. */
	public static void clearRequestQueue() {
		// A filter that matches every request; Volley delivers no callback for a cancelled
		// request, so handlers of pending calls stay silent.
		RequestQueue.RequestFilter all = new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		};
		// Only queues already created are touched; calling this before any request does nothing.
		if (sRequestQueue != null) {
			sRequestQueue.cancelAll(all);
		}
		if (sNoRedirectQueue != null) {
			sNoRedirectQueue.cancelAll(all);
		}
	}

	//endregion

	//region App and device

	private static PackageInfo packageInfo(Context context) {
		// Any NameNotFoundException is logged and becomes null, which the version getters turn
		// into "" and 0.
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			MakoLogger.error("ERROR", e.getMessage());
			return null;
		}
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * Returns the same value as getAppVersionCode.
	 */
	public static int getAppVersion(Context context) {
		return getAppVersionCode(context);
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static boolean isIceCreamSandwichLevel() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * The context is not used; the answer depends only on the API level, 14 or higher.
	 */
	public static boolean isIcsDevice(Context context) {
		return isIceCreamSandwichLevel();
	}

	public static boolean isNetworkAvail(Context context) {
		// A missing ConnectivityManager and no active network both count as offline; isConnected
		// also rules out a network that is still connecting.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Presence is probed with getPackageInfo; the exception, not a return value, signals that the
	 * package is absent.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The "id" parameter of a store link, or null. */
	public static String getPackageNameFromUrl(String storeUrl) {
		// For example, a link ending in ?id=com.example.app gives "com.example.app", and a link
		// without id gives null.
		if (storeUrl == null) {
			return null;
		}
		return Uri.parse(storeUrl).getQueryParameter("id");
	}

	public static boolean isIntentSafe(Context context, Intent intent) {
		// True when at least one activity resolves the intent; with an empty result, startActivity
		// would throw ActivityNotFoundException.
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** A resource id of this app's package by name, or 0. */
	public static int getResourceId(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource matches, so callers must test for 0 before
		// using the id.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	//endregion

	//region Screen, keyboard and views

	private static DisplayMetrics metrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int getScreenWidth(Context context) {
		return metrics(context).widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return metrics(context).heightPixels;
	}

	public static float getScreenDensity(Context context) {
		return metrics(context).density;
	}

	/**
	 * Compares the current pixel dimensions rather than the configuration, so a square screen
	 * counts as portrait.
	 */
	public static int getScreenOrientation(Activity activity) {
		return getScreenWidth(activity) > getScreenHeight(activity) ? Configuration.ORIENTATION_LANDSCAPE
				: Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * densityDpi from 320 up to but not including 480; isDensityXXHigh takes 480 and up, so the
	 * two never both hold.
	 */
	public static boolean isDensityXHigh(Context context) {
		return metrics(context).densityDpi >= DisplayMetrics.DENSITY_XHIGH && metrics(context).densityDpi < DisplayMetrics.DENSITY_XXHIGH;
	}

	public static boolean isDensityXXHigh(Context context) {
		return metrics(context).densityDpi >= DisplayMetrics.DENSITY_XXHIGH;
	}

	public static int convertDipToPixels(Context context, int dips) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus
		// 0.5 is 5.0, giving 5.
		return (int) (dips * getScreenDensity(context) + 0.5f);
	}

	public static int[] getXYPositionOnScreen(View view) {
		// Fills x at index 0 and y at index 1, in screen pixels.
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location;
	}

	public static void hideKeybaord(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null view or a missing service does nothing; hiding needs the view's window token, so
		// the view has to be attached to a window.
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void openKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only the focused view gets the keyboard; with nothing focused the call does nothing.
		View focus = activity.getCurrentFocus();
		if (imm != null && focus != null) {
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void closeKeyboard(Context context) {
		// Only an Activity has a current focus to hide the keyboard from; any other context is
		// ignored.
		if (context instanceof Activity) {
			hideKeybaord(context, ((Activity) context).getCurrentFocus());
		}
	}

	/** Right-aligns Hebrew text, left-aligns other text, keeping the vertical gravity. */
	public static void fixGravity(TextView textView) {
		// The mask keeps only the vertical bits and the horizontal part is set afresh, so CENTER
		// becomes RIGHT|CENTER_VERTICAL for Hebrew text. RIGHT and LEFT are absolute, not start
		// and end.
		int vertical = textView.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
		int horizontal = hasHebChars(textView.getText()) ? Gravity.RIGHT : Gravity.LEFT;
		textView.setGravity(horizontal | vertical);
	}

	/** Like fixGravity; an empty field is right-aligned, for the Hebrew text it waits for. */
	public static void fixEditTextGravity(EditText editText) {
		int vertical = editText.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
		CharSequence text = editText.getText();
		int horizontal = text.length() == 0 || hasHebChars(text) ? Gravity.RIGHT : Gravity.LEFT;
		editText.setGravity(horizontal | vertical);
	}

	public static void convertColorImageToGrayScale(ImageView imageView) {
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps each pixel to gray; the filter changes only the drawing and leaves the
		// drawable's bitmap as it is.
		matrix.setSaturation(0);
		imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	/** The asset path of a configured font name ("bold", "light", ...); an asset path stays. */
	public static String getFontType(String name) {
		// Null, empty and unknown names all fall back to the regular narrow font.
		if (name == null || name.length() == 0) {
			return "fonts/fbreformanarrow_regularRg.ttf";
		}
		if (name.startsWith("fonts/")) {
			return name;
		}
		// Lowercasing with Locale.ENGLISH keeps "BOLD" matching "bold" on devices whose locale
		// lowercases letters differently, such as Turkish.
		switch (name.toLowerCase(Locale.ENGLISH)) {
			case "bold":
				return "fonts/fbreformanarrow_boldbold.ttf";
			case "medium":
				return "fonts/fbreformanarrowmedium.ttf";
			case "light":
				return "fonts/fbreformanarrowlight.ttf";
			case "arial":
				return "fonts/AriVuRegularV2.ttf";
			case "arial_bold":
				return "fonts/AriVuBold.ttf";
			case "open_sans":
				return "fonts/OpenSansRegular.ttf";
			case "open_sans_light":
				return "fonts/OpenSansLight.ttf";
			default:
				return "fonts/fbreformanarrow_regularRg.ttf";
		}
	}

	/**
	 * On the first run the app decides whether Hebrew text needs a right-to-left mark (on systems
	 * without right-to-left layout support) and keeps the answer.
	 */
	public static void saveICSTextDirectionForFirstUse(Context context) {
		// True below API 17, JELLY_BEAN_MR1, where right-to-left layout support arrived. The value
		// is saved so that restoreTextDirection can load it on later runs.
		mSwitchTextDirection = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
		prefs(context).edit().putBoolean("switch_text_direction", mSwitchTextDirection).apply();
	}

	public static void restoreTextDirection(Context context) {
		// Reads what the first run stored; before any save it gives false, meaning no
		// right-to-left mark.
		mSwitchTextDirection = prefs(context).getBoolean("switch_text_direction", false);
	}

	//endregion

	//region Preferences and files

	private static SharedPreferences prefs(Context context) {
		// MODE_PRIVATE keeps the file to this app; each accessor asks for it again, and Android
		// reuses the same loaded instance.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getPrefString(Context context, String key, String prefsName) {
		// Reads the named file, not PREFS, and gives null when the key is absent.
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void putPrefString(Context context, String key, String value, String prefsName) {
		// apply() updates memory at once and writes to disk in the background, so a get that
		// follows already sees the value.
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	public static void saveLastAppIdleTime(Context context) {
		prefs(context).edit().putLong("last_idle_time", System.currentTimeMillis()).apply();
	}

	public static long getLastAppIdleTime(Context context) {
		// Before any save the default is the current time, so an elapsed time computed from it
		// starts near zero rather than from the epoch.
		return prefs(context).getLong("last_idle_time", System.currentTimeMillis());
	}

	public static int getNumberOfAppUsages(Context context) {
		return prefs(context).getInt("app_usages", 0);
	}

	public static void incrementNumberOfAppUsages(Context context) {
		// Reads the count and writes it back plus one; the first call stores 1.
		prefs(context).edit().putInt("app_usages", getNumberOfAppUsages(context) + 1).apply();
	}

	public static boolean isFirstTimeUsingApp(Context context) {
		// True until setFirstUse stores false.
		return prefs(context).getBoolean("first_use", true);
	}

	public static void setFirstUse(Context context) {
		prefs(context).edit().putBoolean("first_use", false).apply();
	}

	public static void savePushTriggerState(Context context, String pushTrigger) {
		prefs(context).edit().putString("push_trigger", pushTrigger).apply();
	}

	/** True when the app was opened from a push ("0" means it wasn't). */
	public static boolean isPushTriggered(Context context) {
		// A value never saved, or saved as null, which SharedPreferences treats as removal, reads
		// as "0" and counts as not triggered.
		String trigger = prefs(context).getString("push_trigger", "0");
		return trigger != null && !trigger.equals("0");
	}

	public static void savePushId(Context context, String pushId) {
		prefs(context).edit().putString("push_id", pushId).apply();
	}

	public static void savePushIdForLobbyReporting(Context context, String pushId) {
		prefs(context).edit().putString("push_id_lobby", pushId).apply();
	}

	public static String getPushIdForLobbyReporting(Context context) {
		// "0" when no push id was saved for lobby reporting.
		return prefs(context).getString("push_id_lobby", "0");
	}

	public static boolean isAlreadyRegisteredToDefaultNotification(Context context) {
		return prefs(context).getBoolean("registered_default_notification", false);
	}

	public static void saveRegisteredToDefaultNotificationState(Context context, boolean registered) {
		prefs(context).edit().putBoolean("registered_default_notification", registered).apply();
	}

	public static int getStartDialogVersion(Context context) {
		// -1 means no start dialog is recorded; saveDisplayedStartDialogTimeAndVersion writes
		// version and time in one edit, so the two stay in step.
		return prefs(context).getInt("start_dialog_version", -1);
	}

	public static long getDisplayedStartDialogTime(Context context) {
		return prefs(context).getLong("start_dialog_time", 0);
	}

	public static void saveDisplayedStartDialogTimeAndVersion(Context context, int version, long time) {
		prefs(context).edit().putInt("start_dialog_version", version).putLong("start_dialog_time", time).apply();
	}

	public static int readOpeningMsgVersion(Context context) {
		// -1 until saveOpeningMsgDetails stores a version.
		return prefs(context).getInt("opening_msg_version", -1);
	}

	public static void saveOpeningMsgDetails(Context context, int version) {
		prefs(context).edit().putInt("opening_msg_version", version).apply();
	}

	/** The version whose what's-new screen was shown last ("" before any). */
	public static String getWhatsNewAlertVersion(Context context) {
		return prefs(context).getString("whats_new_version", "");
	}

	public static void setWhatsNewAlertVersion(Context context, String version) {
		prefs(context).edit().putString("whats_new_version", version).apply();
	}

	public static String getHpMakoCatDFP(Context context) {
		return prefs(context).getString("hp_mako_cat_dfp", null);
	}

	public static void saveHpMakoCatDFP(Context context, String value) {
		prefs(context).edit().putString("hp_mako_cat_dfp", value).apply();
	}

	/** The saved position (ms) of a video, or -1. */
	public static int getVideoPosition(Context context, String guid) {
		// One key per video, "video_position_" plus the guid; a null guid forms the key
		// "video_position_null".
		return prefs(context).getInt("video_position_" + guid, -1);
	}

	public static void saveVideoPosition(Context context, String guid, int position) {
		prefs(context).edit().putInt("video_position_" + guid, position).apply();
	}

	public static boolean isFirstTimeFavoritesTransferToServer(Context context) {
		// True until setFirstTimeFavoritesTransferToServer stores false.
		return prefs(context).getBoolean("favorites_transfer", true);
	}

	public static void setFirstTimeFavoritesTransferToServer(Context context) {
		prefs(context).edit().putBoolean("favorites_transfer", false).apply();
	}

	public static String getEncoding() {
		return ENCODING;
	}

	public static void saveObjectToFile(Context context, String name, Object object) {
		// Try-with-resources closes the stream. A non-Serializable object fails the cast and is
		// logged rather than thrown, and so does an IOException such as a field that can't be
		// serialized.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeObject((Serializable) object);
		} catch (IOException | ClassCastException e) {
			MakoLogger.error("ERROR", e.getMessage());
		}
	}

	/** The object saved under the name, or null. */
	public static Object readObjectFromFile(Context context, String name) {
		// getFileStreamPath resolves the name inside the app's private files directory, the same
		// place openFileOutput writes.
		File file = context.getFileStreamPath(name);
		if (!file.exists()) {
			return null;
		}
		try (FileInputStream fileIn = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fileIn)) {
			// The caller must cast the result to the type it saved; a class changed since writing
			// can fail with InvalidClassException, an IOException, which yields null.
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			MakoLogger.error("ERROR", e.getMessage());
			return null;
		}
	}

	public static void saveTextFile(Context context, String name, String text, String encoding) {
		// The encoding is a charset name; an unknown name raises UnsupportedEncodingException, an
		// IOException, which is logged like any write failure.
		try (OutputStreamWriter out = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), encoding)) {
			out.write(text);
		} catch (IOException e) {
			MakoLogger.error("ERROR", e.getMessage());
		}
	}

	public static void deleteFile(Context context, String name) {
		// The boolean result of Context.deleteFile, false when no file existed, is dropped.
		context.deleteFile(name);
	}

	//endregion

	//region Strings, URLs and time

	public static boolean hasHebChars(CharSequence text) {
		if (text == null) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// U+0590 to U+05FF is the Unicode Hebrew block, points and accents included; "abc
			// שלום" returns true at the first Hebrew letter.
			if (c >= '\u0590' && c <= '\u05FF') {
				return true;
			}
		}
		return false;
	}

	public static boolean regexMatch(String regex, String input) {
		// find() succeeds on a match anywhere in the input, not only on the whole string. The
		// pattern is compiled on each call, and a bad pattern throws PatternSyntaxException.
		return input != null && Pattern.compile(regex).matcher(input).find();
	}

	/** The URL as is when absolute, else joined to the domain. */
	public static String getMakoAbsolutePath(String url, String domain) {
		// An absolute http or https URL comes back unchanged, and so does any URL when the domain
		// is null.
		if (url == null || url.startsWith("http://") || url.startsWith("https://") || domain == null) {
			return url;
		}
		String base = domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
		return base + (url.startsWith("/") ? url : "/" + url);
	}

	public static String getMakoWebAbsolutePath(String url, String webDomain) {
		return getMakoAbsolutePath(url, webDomain);
	}

	/** Drops the named query parameters from the URL. */
	public static String removeParamsFromAbsolutePath(String url, ArrayList<String> params) {
		if (url == null || params == null || params.isEmpty()) {
			return url;
		}
		int q = url.indexOf('?');
		if (q < 0) {
			return url;
		}
		StringBuilder kept = new StringBuilder();
		// For example, "p?a=1&b=2&c" with params [b] keeps "a=1&c" and returns "p?a=1&c"; with [a,
		// b, c] nothing is kept and the result is "p". Empty pairs from "&&" are dropped.
		for (String pair : url.substring(q + 1).split("&")) {
			String name = pair.contains("=") ? pair.substring(0, pair.indexOf('=')) : pair;
			if (pair.length() > 0 && !params.contains(name)) {
				kept.append(kept.length() == 0 ? "" : "&").append(pair);
			}
		}
		return kept.length() == 0 ? url.substring(0, q) : url.substring(0, q + 1) + kept;
	}

	/** Query parameter name → value, as written in the URL (not decoded). */
	public static Hashtable<String, String> getQueryParameterNames(String url) {
		Hashtable<String, String> parts = new Hashtable<String, String>();
		// A null URL or one without ? gives an empty table, never null.
		int q = url == null ? -1 : url.indexOf('?');
		if (q < 0) {
			return parts;
		}
		for (String pair : url.substring(q + 1).split("&")) {
			int eq = pair.indexOf('=');
			// eq > 0 requires a name before the =. So "a=1&b" gives a→1 and b→"", since Hashtable
			// refuses null values, and a repeated name keeps its last value.
			if (eq > 0) {
				parts.put(pair.substring(0, eq), pair.substring(eq + 1));
			} else if (pair.length() > 0) {
				parts.put(pair, "");
			}
		}
		return parts;
	}

	/** True when the URL's host is one of the comma-separated short-URL hosts. */
	public static boolean isShortUrl(String url, String shortUrlList) {
		if (url == null || shortUrlList == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		for (String shortHost : shortUrlList.split(",")) {
			if (host.equalsIgnoreCase(shortHost.trim())) {
				return true;
			}
		}
		return false;
	}

	/** True when the URL holds one of the comma-separated live-stream markers. */
	public static boolean isLiveBroadcast(String url, String liveUrlParams) {
		if (url == null || liveUrlParams == null) {
			return false;
		}
		for (String param : liveUrlParams.split(",")) {
			// A plain substring test. Blank entries, such as one left by a trailing comma, are
			// skipped, because an empty string is contained in every URL.
			if (param.trim().length() > 0 && url.contains(param.trim())) {
				return true;
			}
		}
		return false;
	}

	/** True when the video's ad unit lies under the configured one. */
	public static boolean isMachingIU(String videoIu, String configIu) {
		// A plain prefix test: "/1/a/b" lies under "/1/a"; a null on either side gives false.
		return videoIu != null && configIu != null && videoIu.startsWith(configIu);
	}

	/** A list written as "a,b" or ["a","b"] as its items. */
	public static ArrayList<String> convertStringToArrayList(String text) {
		ArrayList<String> list = new ArrayList<String>();
		if (text == null) {
			return list;
		}
		String body = text.trim();
		// Brackets are stripped only as a pair around the whole text, while quotes are removed
		// anywhere in each item. So ["a", "b"] and a,b both give [a, b], and empty items are
		// dropped.
		if (body.startsWith("[") && body.endsWith("]")) {
			body = body.substring(1, body.length() - 1);
		}
		for (String item : body.split(",")) {
			String value = item.trim().replace("\"", "");
			if (value.length() > 0) {
				list.add(value);
			}
		}
		return list;
	}

	public static String hashSHA256(String text) {
		try {
			// A null text throws inside the try and, like a missing algorithm, yields "" after
			// logging.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(ENCODING));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// %02x on a byte prints it unsigned as two lower-case hex digits, so a successful
				// result is 64 characters.
				hex.append(String.format(Locale.ENGLISH, "%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			MakoLogger.error("ERROR", e.getMessage());
			return "";
		}
	}

	public static String switchDateStringFormat(String date, String fromPattern, String toPattern) throws ParseException {
		// Both formats use Locale.ENGLISH, so day and month names parse and print in English
		// whatever the device locale; unparsable input throws ParseException to the caller.
		Date parsed = new SimpleDateFormat(fromPattern, Locale.ENGLISH).parse(date);
		return new SimpleDateFormat(toPattern, Locale.ENGLISH).format(parsed);
	}

	/** Rewrites an RFC 822 date of the item as day/month/year; other text stays. */
	public static void formatDate(XmlHashtable item, String key) {
		// A missing key or a non-String value is skipped; a failed parse is the only sign that the
		// text isn't such a date, so it is caught and the value stays.
		Object value = item.get(key);
		if (value instanceof String) {
			try {
				item.put(key, switchDateStringFormat((String) value, "EEE, dd MMM yyyy HH:mm:ss Z", "dd/MM/yyyy"));
			} catch (ParseException e) {
				// not an RFC 822 date: kept as written
			}
		}
	}

	/** "m:ss", or "h:mm:ss" from an hour on. */
	public static String convertMillisecondToTime(int milliseconds) {
		// Negative input counts as 0 and leftover milliseconds are dropped: 65,999 ms gives
		// "1:05"; 3,725,000 ms is 3725 s, or 1 h 2 min 5 s, giving "1:02:05"; and -5 gives "0:00".
		int totalSeconds = Math.max(0, milliseconds) / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds % 3600) / 60;
		int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
	}

	public static long convertMinuetsToMillisecond(int minutes) {
		// The long literals make the multiplication run in long: 60,000 minutes gives
		// 3,600,000,000 ms, beyond the range of int.
		return minutes * 60L * 1000L;
	}

	public static long convertHoursToMillisecond(int hours) {
		return hours * 3600L * 1000L;
	}

	public static long convertSecondsToMilliseconds(int seconds) {
		return seconds * 1000L;
	}

	//endregion

	/**
	 * Adds the custom targeting of the bundle to a DFP request: a String[] value as a list, any
	 * other value as its text. A null bundle adds nothing.
	 */
	public static void setDfpCustParams(PublisherAdRequest.Builder builder, Bundle custParams) {
		// A String[] is copied into an ArrayList for the list overload, other non-null values go
		// in as toString(), and null values are skipped.
		if (custParams == null) {
			return;
		}
		for (String key : custParams.keySet()) {
			Object value = custParams.get(key);
			if (value instanceof String[]) {
				builder.addCustomTargeting(key, new ArrayList<String>(Arrays.asList((String[]) value)));
			} else if (value != null) {
				builder.addCustomTargeting(key, value.toString());
			}
		}
	}
}
