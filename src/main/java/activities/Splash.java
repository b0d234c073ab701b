package activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import base.App;
import base.ArticlesHandler;
import base.EmergencyAlertsManager;
import base.MakoBaseApplication;
import base.SaveArticleListener;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jalnovan.foodApp.R;

import data_object.RecipeItem;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;
import infra.ContainerHolderSingleton;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import listeners.IDownloadConfigurationListener;
import listeners.ILoadingListener;
import listeners.IRetryRequestListener;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import side_menu.SideMenuHandler;

import stuff.AdLib.AdsManager;
import stuff.AdLib.ILoadingAdConfigListener;
import stuff.Notifications.IDeviceTagsResponse;
import stuff.Notifications.PNS;
import stuff.Notifications.PNSObserver;
import stuff.UDID.IOnLoadBlacklistDone;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.HiddenWebviewHandler;
import stuff.Utils.IDownloadRoutingDetailsListener;
import stuff.Utils.Utils;

public class Splash extends MMActivityBase implements PNSObserver {
	private static final String LAST_RECORDED_VERSION_KEY = "last_recorded_app_version";

	/**
	 * Set in every onCreate and read by the static CustomTagCallback, which has no activity
	 * reference of its own.
	 */
	private static Context mContext;

	private Handler handler;
	private AlertDialog minVersionDialog;
	private boolean backKeyClicked = false;
	public static boolean started = false;
	private String pushTrigger = "0";
	private String gatherStatisticsUrl; 
	private VideoView videoView;
	private boolean animationComplete = false;
	private boolean configLoadingComplete = false;
	private boolean configurationRequested = false;
	private MediaPlayer mp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.splash);
		videoView = findViewById(R.id.splash_video);

		String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.splash_video;

		videoView.setVideoPath(videoPath);
		videoView.setMediaController(null);
		videoView.requestFocus();
		videoView.start();
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				animationComplete = true; 
				// If the configuration is still loading, the finished player is restarted, so the
				// video replays from the start. Each replay ends here again and re-checks
				// finishSplash.
				if(!configLoadingComplete && mp!= null) {
					mp.start();
				}
				finishSplash();
			}
		});
		final ViewGroup splash_video_container = findViewById(R.id.splash_video_container);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override public void onPrepared(MediaPlayer mediaPlayer) {
				// The player is kept so the completion listener can restart it. The container is
				// shown 200 ms after preparation.
				mp = mediaPlayer;
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						splash_video_container.setVisibility(View.VISIBLE);
					}
				}, 200);
			}
		});


		Intent intent = getIntent();

		App.initInstance(this.getApplicationContext()); // get app instance

		Uri referrer = getReferrer(); 
		// check if the app is started by google play 
		if (referrer == null) {
			onNewIntent(intent);
		}
		else {
			if (referrer.getHost().contains("google")) {// "android-app://com.android.vending/http/play.google.com"
				App.sOpenedFromGoogle = true;
			}
		}

		App.setNotificationChannels(this);

		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.w("FCM-splash", "getInstanceId failed", task.getException());
							return;
						}
						// Get new Instance ID token
						String token = task.getResult().getToken();
						// The token is stored together with the app version, so
						// onBasicAppDetailsLoaded can discard an id saved by an older build.
						final SharedPreferences prefs = getSharedPreferences("RegIdManager", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("registration_id", token);
						int appVersion = Utils.getAppVersion(getApplicationContext());
						editor.putInt("appVersion", appVersion);
						editor.apply();
						DictionaryUtils.putValue("%REG_ID%", token);
					}
				});

		Bundle bundle = intent.getExtras();		
		// The raw extras are kept for onResume and for getPushNotificationArticleUrl, which clears
		// them once a url is taken from them.
		App.mPushNotificationMsg = bundle;
		App.mLaunchUri = getIntent().getData(); // in case we are coming from a link (from GWD or 3rd party app)

		// we need some special handling in case we are coming from external app with share button
		if (App.mLaunchUri == null && bundle != null && bundle.containsKey("url")) {
			App.mLaunchUri = Uri.parse(bundle.getString("url"));
		}	

		// a launch uri this short is not a usable url
		if (App.mLaunchUri != null && App.mLaunchUri.toString().length() < 3) {
			App.mLaunchUri = null;
			App.mPushNotificationMsg = null;
		}

		// strip a trailing colon and the facebook target_url parameter from the launch uri
		if (App.mLaunchUri != null && App.mLaunchUri.toString().length() > 5) {
			String url = App.mLaunchUri.toString();
			// A trailing colon is removed, e.g. "scheme:" becomes "scheme".
			if (url.endsWith(":")) {
				url = url.substring(0, url.length()-1);
			}
			url = clearFacebookParameter(url);
			App.mLaunchUri = Uri.parse(url);
			
			// the app was launched from inside the app itself
			String launcher = intent.getStringExtra("app_package_name");
			if (launcher != null && launcher.equalsIgnoreCase(getPackageName()) && pushTrigger.equals("0")) {
				// finish() does not return from onCreate. The rest of this method still runs.
				finish();
			}
		}

		// reset last app idle time and make known we are not coming from push notification
		Utils.saveLastAppIdleTime(this);
		// pushTrigger is still "0" here, because onResume sets the real value only after onCreate.
		Utils.savePushTriggerState(this, pushTrigger);
		Utils.savePushId(this, pushTrigger);
		App.sReportLocation = false;
		
		
		if (started && !isTaskRoot() && !pushTrigger.equals("0")) {
			if (App.mLaunchUri == null) {
				finish();
				return;
			}
		}
	}

	/**
	 * Invoked when the Activity becomes visible to the user. (after onStart, onRestart) 
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Invoked when the Activity stops to be visible to the user.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * If the app is launched from the notification area we need to handle the intent by checking if it contains data.<br>
	 * onNewIntent is called when onCreate is not called (when Splash is not the root)!<br>
	 * onNewIntent is not called when data is null
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		intent.getExtras();
	}

	/**
	 * Resume is called after onStart(), onNewIntent()<br>
	 * or when coming from background in case a home/power-button was pressed.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (App.mPushNotificationMsg != null && App.mPushNotificationMsg.containsKey("OPENED_FROM_NOTIFICATION")) {
			if (App.mPushNotificationMsg.containsKey("pushId")) {
				// Without a pushId the trigger is "1", which still differs from "0" and marks the
				// launch as coming from a notification.
				pushTrigger  = App.mPushNotificationMsg.getString("pushId");
			}
			else {
				pushTrigger  = "1"; // push id is not available but this is from notification (hence from push)
			}
			DictionaryUtils.putValue("%PUSH_TRIGGER%", pushTrigger);
		}
		else {
			// update push id to 0 (otherwise we could have an old push id here)
			Utils.savePushIdForLobbyReporting(this, "0");
		}


		// this handles the return from dialogs
		if (minVersionDialog == null && !configurationRequested) {
			// check first if internet is available for us...
			if (Utils.isNetworkAvail(this)) {
				configurationRequested = true;
				downloadConfiguration();
			}
			else {
				displayErrorDialog(1001, null, true);
			}
		}		
	}

	/**
	 * Called in case the user hits the power/home button
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Download the configuration file from the server.<br>
	 * After that notify pns observers about the tags they are in.<br>
	 * The push notifications system is also being initialized.
	 */
	private void downloadConfiguration() {
		ConfigDataMakoMobile.downloadConfig(getApplicationContext(), new IDownloadConfigurationListener() {

			@Override
			public void successfullyDownloadConfiguration() {
				downloadAugmentedRealityDatabase();

				// initialize the collector (located in Emergency Alerts) so we can collect AA statistics 
				EmergencyAlertsManager.initInstance(getApplicationContext());

				// download the blacklisted Devices list
				App.getInstance().loadAppBasicDetails(getApplicationContext(), new IOnLoadBlacklistDone() {
					@Override
					public void onSuccess() {
						// Success and failure of the blacklist load both continue the same way.
						onBasicAppDetailsLoaded();
					}

					@Override
					public void onFailure(String errorMessage) {
						onBasicAppDetailsLoaded();
					}
				});
			}

			@Override
			public void failedToDownloadConfiguration() {
				displayErrorDialog(	1004, 
						new IRetryRequestListener() { 
					@Override public void retryResuest() {downloadConfiguration();} }, 
						true); 
			}
		});	

	}

	private void downloadAugmentedRealityDatabase() {
		String tag = ConfigDataMakoMobile.getTagInGroup("sources", "augmented-reality");
		Utils.getJSONObjectAsync(tag, this, false, new AsyncHTTPJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject config) {
				App.augmentedRealityconfig = config;

				try {
					SharedPreferences preferences = getPreferences(MODE_PRIVATE);
					Integer saved_version = preferences.getInt("AugmentedRealityDatabaseVersion",0);
					
					String savedDatasetLocalUrl = preferences.getString("AugmentedRealityDatasetLocalUrl","");
					
					// database_version must be a numeric string. A parse or JSON error is caught
					// below and nothing is downloaded.
					Integer config_version = Integer.parseInt(config.getString("database_version"));
					
					// The local dataset is reused only when the stored version equals the server
					// version and a local path was saved. Otherwise both files are downloaded
					// again.
					if (config_version.equals(saved_version) && savedDatasetLocalUrl.length() > 0)
					{
						App.augmentedRealityDatasetLocalUrl = savedDatasetLocalUrl;
					}
					else 
					{
						String database_xml_url = config.getString("database_xml_url");
						String database_dat_url = config.getString("database_dat_url");
						preferences.edit().remove("AugmentedRealityDatasetLocalUrl").apply();
						// Each file is downloaded by its own task. Only the xml file's path is
						// saved as the dataset url.
						new DownloadFileFromURL().execute(database_xml_url);
						new DownloadFileFromURL().execute(database_dat_url);
						
						// Update the AR Version on the local storage
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt("AugmentedRealityDatabaseVersion", config_version); 
						editor.apply();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onFailure(String errorMessage) {
				// A failed augmented reality config request closes the splash.
				finish();
			}
		});

	}

	private static void closeQuietly(Closeable stream) {
		if (stream == null) return;
		try {
			stream.close();
		} catch (IOException ignored) {
		}
	}

	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			File file_output = null;
			try {
				String url = f_url[0];
				URL url_obj = new URL(f_url[0]);
				URLConnection connection = url_obj.openConnection();
				connection.connect();

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int file_length = connection.getContentLength();

				// download the file
				input = new BufferedInputStream(url_obj.openStream(),
						8192);

				//Extract file name from URL
				String file_name = url.substring(url.lastIndexOf('/') + 1);

				// Output stream to write file
				file_output = new File(getFilesDir() , file_name);
				output = new FileOutputStream(file_output);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress("" + (int) ((total * 100) / file_length));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

				// Only the xml file sets the dataset path. The dat file is just saved next to it.
				if (file_name.endsWith("xml")) {
					App.augmentedRealityDatasetLocalUrl = file_output.getAbsolutePath();
					SharedPreferences preferences = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("AugmentedRealityDatasetLocalUrl", App.augmentedRealityDatasetLocalUrl); 
					editor.apply();
				}

			} catch (Exception e) {
				closeQuietly(input);
				closeQuietly(output);
				if (file_output != null) {
					file_output.delete();
				}
			}

			return null;
		}

		/**
		 * Progress updates are ignored
		 * */
		protected void onProgressUpdate(String... progress) {
		}

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
		}

	}

	private void onBasicAppDetailsLoaded()
	{
		
		final SharedPreferences prefs = getSharedPreferences("RegIdManager", Context.MODE_PRIVATE);
		// Get the registration ID
		String registrationId = prefs.getString("registration_id", "");

		registrationId = registrationId.isEmpty() ? "" : registrationId;

		// Check app version. If this version differs to the one we loaded - we will need to reload that ID
		int savedVerison = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = Utils.getAppVersion(this);
		if ( savedVerison != currentVersion ) {
			registrationId = "";
		}

		registrationId = registrationId != null ? registrationId : "";

		// init push notifications system

		PNS.init(	this, 
				ConfigDataMakoMobile.getTagInGroup("sources", "pns_get_push_tags"), 
				ConfigDataMakoMobile.getTagInGroup("sources", "mako-report-service") , 
				Integer.parseInt(ConfigDataMakoMobile.getTagInGroup("defaults", "pns-cache-days")));

		// we also initialize here the dictionary
		// we should get the reg id here
		DictionaryUtils.initDictionary(getApplicationContext(), ConfigDataMakoMobile.sAppID, ConfigDataMakoMobile.sDeviceID ,registrationId, null);

		PNS.getDeviceTags(new IDeviceTagsResponse() {
			@Override public void tagsReceived(ArrayList<String> tags) {
				DictionaryUtils.putValue("%PUSH_TAGS%", StringUtils.join(tags, ","));
			}
		});

		// initialize the saved fav/ne articles file reading 		
		ArticlesHandler.loadSavedArticlesFromFile(getApplicationContext());

		AnalyticsAPI.getInstance(getApplicationContext()).initializeTrackers(this);

		// get url from push notifications message if needed
		getPushNotificationArticleUrl(new ILoadingListener() {
			@Override
			public void OnLoadingDone() {
				startNewSession();
			}

			@Override
			public void OnLoadingFailed() {
				startNewSession();
			}
		});	
		// Old favorites are migrated only on the first recorded usage. The count is checked before
		// the increment below.
		if (Utils.getNumberOfAppUsages(this) == 0) {
			loadOldFavorites();      		
		} 
		
		Utils.incrementNumberOfAppUsages(this);
	}

	public void loadOldFavorites() {
		// Load the old favorites, if possible.
		final SharedPreferences prefs = getSharedPreferences("favorites", MODE_PRIVATE);
		if (prefs == null)
			return;

		int numItems;
		numItems = prefs.getInt("count", 0);

		if (numItems > 0) {
			RecipeItem favItem;
			SharedPreferences favPrefs;
			for (int i = 0; i < numItems; ++i) {
				// Each favorite is stored in its own preferences file. With count 2 the files read
				// are "favorites_0" and "favorites_1".
				favPrefs = getSharedPreferences("favorites" + "_" + i, MODE_PRIVATE);
				if (favPrefs != null) {

					favItem = new RecipeItem();					
					favItem.load(favPrefs);
					ArticlesHandler.addArticleToFavoriteList(false, favItem._GUID, true, new SaveArticleListener() {
						
						@Override
						public void onArticleSaved() {
							runOnUiThread(new Runnable() {		
								@Override
								public void run() {
								}
							});					
						}
					});
				} 
			}
		}
	}

	/**
	 * Check if the notification message contains the key specified in the configuration file.<br>
	 * If it does, get the url found under this key and assign it to the google launch intent.
	 * @param listener external listener such as the splash screen
	 */
	private void getPushNotificationArticleUrl(final ILoadingListener listener) {
		String key = ConfigDataMakoMobile.getTagInGroup("defaults", "push_notification_extra_keys"); 

		// pushTrigger is set in onResume before the configuration download starts, so here it
		// reflects whether this launch came from a notification. Every branch of this method calls
		// the listener exactly once, and startNewSession depends on that.
		if (!pushTrigger.equals("0") && key != null) {
			if (App.mPushNotificationMsg != null) {				
				final String url = App.mPushNotificationMsg.getString(key); 


				if (url != null && url.length() > 3) {


					if (Utils.isShortUrl(url, ConfigDataMakoMobile.getTagInGroup("defaults", "short-url-list"))) {

						// just put the url to the action.data here - needed in case get request is broken
						App.mLaunchUri = Uri.parse(url);
						App.mPushNotificationMsg = null;
						// get the real URL
						Utils.getLocationHeaderAsync(url, this, ConfigDataMakoMobile.replacePlaceholders, new AsyncHTTPStringResponseHandler() {
							@Override
							public void onSuccess(String redirectUrl) {
								
								if (redirectUrl.length() > 0) {
									redirectUrl = clearFacebookParameter(redirectUrl);
									App.mLaunchUri = Uri.parse(redirectUrl);
									App.mPushNotificationMsg = null;
								}
								listener.OnLoadingDone();								
							}
							@Override
							public void onFailure(String errorMessage) {
								listener.OnLoadingFailed();
							}
						});
					}
					else {// not a short URL - use it as is
						App.mLaunchUri = Uri.parse(clearFacebookParameter(url));
						App.mPushNotificationMsg = null;
						listener.OnLoadingDone();
					}


				}
				else {
					listener.OnLoadingDone();
				}
			}
			else
				listener.OnLoadingDone();
		}
		else {
			listener.OnLoadingDone();
		}
	}

	/**
	 * Remove the facebook target_url parameter and everything after it.
	 * @param redirectUrl url to clean
	 */
	private String clearFacebookParameter(String redirectUrl) {
		int indexOfTargetUrl = redirectUrl.indexOf("&target_url=http");
		if (indexOfTargetUrl > 0) {
			redirectUrl = redirectUrl.substring(0,indexOfTargetUrl);
		}
		return redirectUrl;
	}

	/**
	 * - Whats new pop <br>
	 * - Min version of the app <br>
	 * - Opening dialog to inform the user the app has a new version (or other powers).<br>
	 */
	private void startNewSession()
	{

		// In case the app was started for the first time after the Update, a whats-new screen should be displayed.
		if (shouldDisplayWhatsNewPop(this)) {
			loadWhatsNewData();        					
		}
		// other options: opening dialog (version available) / open the app normally.
		else {	
			// check min version and download sidemenu etc.			
			checkMinVersion();
		}
	}


	private void getSideMenu() {
		String uri = ConfigDataMakoMobile.getTagInGroup("sources", "menu");
		Utils.getJSONObjectAsync(uri, this, ConfigDataMakoMobile.replacePlaceholders, new AsyncHTTPJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject menu) {


				// A null or empty menu is treated like a failed request, and the retry dialog
				// calls getSideMenu again.
				if (!(menu == null || menu.length() == 0)) {

					// parse the "json" and download all images				
					SideMenuHandler.parseJsonAndDownloadAllImages(Splash.this, menu, new SideMenuHandler.IDownloadSideMenuImagesListener() {
						public void downloadComplete() {
							// Marks the configuration side as done. The splash still waits for the
							// video to complete.
							configLoadingComplete = true;
							finishSplash();
						}
					});					
				}
				else {
					displayErrorDialog(1003, new IRetryRequestListener() { @Override public void retryResuest() { getSideMenu(); }}, true);
				}
			}

			@Override
			public void onFailure(String errorMessage) {
				displayErrorDialog(1003, new IRetryRequestListener() { @Override public void retryResuest() { getSideMenu(); }}, true);				
			}
		});
	}

	/**
	 * Runs only when both the video has finished and the side menu is loaded. It is called from
	 * the video completion listener and from the side menu download, so whichever finishes last
	 * carries on. Once both are true, any later call runs the ad, routing and tag manager chain
	 * again.
	 */
	private void finishSplash()
	{
		if( animationComplete && configLoadingComplete){
			if(videoView != null)
				videoView.stopPlayback();
			String AdConfigUri = ConfigDataMakoMobile.getTagInGroup("sources", "ad-config");
			// Without an ad-config source, ads are skipped. Both ad outcomes and a malformed url
			// continue to routing.
			if (AdConfigUri != null) {
				try {
					AdsManager.initInstance(MakoApplication.sDeveloperMode.ordinal(), getApplicationContext(), new URL(AdConfigUri), MakoApplication.getInstance().getWelredor(), new ILoadingAdConfigListener()
					{
						@Override
						public void OnLoadingConfigurationFailed(String error) {
							downloadRoutingDetails();
						}

						@Override
						public void OnLoadingConfigurationDone() {
							downloadRoutingDetails();
						}
					});
				} catch (MalformedURLException e) {
					e.printStackTrace();
					downloadRoutingDetails();
				}				
			}
			else
				downloadRoutingDetails();
		}
	}

	private void downloadRoutingDetails()
	{
		String routingUrl = ConfigDataMakoMobile.getTagInGroup("sources", "routing-url");
		App.sRoutingHandler.downloadRoutingDetailsFromServer(routingUrl, new IDownloadRoutingDetailsListener()
		{
			@Override
			public void successfullyDownloadRoutingDetails() {
				// Routing failure does not stop the launch. Both outcomes continue to the tag
				// manager.
				startTagManager();
			}

			@Override
			public void failedToDownloadRoutingDetails() {
				startTagManager();
			}
		});
	}

	private void startTagManager()	{
		TagManager tagManager = TagManager.getInstance(this);
		tagManager.setVerboseLoggingEnabled(true);
		String TAG_MANAGER_ID = "GTM-XXXXXX";

		// The result callback below waits at most 1000 ms. Failure or timeout still opens the
		// lobby, with no container stored.
		PendingResult<ContainerHolder> pending = tagManager.loadContainerPreferNonDefault(TAG_MANAGER_ID, -1);
		pending.setResultCallback(new ResultCallback<ContainerHolder>()
		{
			@Override
			public void onResult(ContainerHolder containerHolder) {
				ContainerHolderSingleton.setContainerHolder(containerHolder);
				if (!containerHolder.getStatus().isSuccess()) {
					MakoApplication.tagManagerContainer = null;
					launchHomepage();
				} else {
					Container container = containerHolder.getContainer();

					ContainerHolderSingleton.setContainerHolder(containerHolder);
					// Callbacks are registered now and again whenever a refreshed container
					// becomes available, so every container gets the startWebview tag.
					ContainerLoadedCallback.registerCallbacksForContainer(container);
					containerHolder.setContainerAvailableListener(new ContainerLoadedCallback());

					// Save the container for use across other completion handlers.
					MakoBaseApplication.tagManagerContainer = container;
					launchHomepage();
				}
			}
		}, 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * When all configuration is loaded finish splash with all images and contents already loaded.
	 */
	private void launchHomepage() {
		// If the user pressed back during loading, the lobby is not opened. started is static, so
		// onCreate can see that a splash already launched the lobby in this process.
		if ( !backKeyClicked ) {
			started  = true;
			finish(); 
			Intent intent = new Intent(this, LobbyActivity.class);			
			startActivity(intent);	

			// Do we have anything to load from an external app?
			if (App.mLaunchUri != null) { // in case we have a link for redirection - handle it
				handleExternalAppUrlCalls(null, mPartner, null, false);
			}			
		}	
	}

	/**
	 * Compare the source version to target version. In case the source is smaller then target - display an alert dialog.<br>
	 * In case no minimum version is specified - continue loading the side menu.
	 */
	private void checkMinVersion() { 
		if (minVersionDialog == null ) {

			String minVersionSource = ConfigDataMakoMobile.getTagInGroup("opening-dialog", "min-version");
			if (minVersionSource != null) {
				int minVersionTarget = Integer.parseInt(minVersionSource);				
				int versionCode = Utils.getAppVersionCode(this);

				// display the dialog if the app version is lower than the minimum
				if (minVersionTarget > versionCode) {
					
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					String msgVersionString = ConfigDataMakoMobile.getTagInGroup("opening-dialog", "message-version");
					String repeatIntervalString = ConfigDataMakoMobile.getTagInGroup("opening-dialog", "repeat-interval");
					if (msgVersionString != null && repeatIntervalString != null) {
						int msgVersion = Integer.parseInt(msgVersionString);  // convert to int in order to compare
						int repeatInterval = Integer.parseInt(repeatIntervalString);  // convert to int in order to compare

						// display it only if it is a new dialog or if we need to repeat it.
						if (!canDisplayOpeningDialog(msgVersion , repeatInterval)) {
							getSideMenu();
							return;
						}		

						String title = ConfigDataMakoMobile.getTagInGroup("opening-dialog", "title");


						String message = ConfigDataMakoMobile.getTagInGroup("opening-dialog", "message");					

						// The dialog is skipped when the title is null, when the title is empty
						// and the message is null, or when the message is empty. Each skip still
						// continues to the side menu.
						if (title == null || (title != null && title.length() == 0 && message == null) || (message != null && message.length() == 0)) {
							getSideMenu();
							return;
						}

						String leftButtonText = ConfigDataMakoMobile.getTagInGroup("opening-dialog", "left-button-text");

						final String leftButtonAction = ConfigDataMakoMobile.getTagInGroup("opening-dialog", "left-button-action");

						String rightButtonText = ConfigDataMakoMobile.getTagInGroup("opening-dialog", "right-button-text");

						final String rightButtonAction = ConfigDataMakoMobile.getTagInGroup("opening-dialog", "right-button-action");


						Utils.getAppVersionName(this);

						if (title != null && title.length() > 0) {
							builder.setTitle(title);
							builder.setIcon(com.jalnovan.foodApp.R.drawable.icon);
						}
						if (message != null && message.length() > 0) 
							builder.setMessage(message);

						// set left button if we have and handle actions
						if (leftButtonText != null && leftButtonText.length() > 0 && leftButtonAction != null) {
							builder.setPositiveButton(leftButtonText, 
									setStartDialogClickListener(title, msgVersionString, leftButtonText, leftButtonAction));
						}

						// set right button if we have and handle actions
						if (rightButtonText != null && rightButtonText.length() > 0 && rightButtonAction != null) {
							builder.setNegativeButton(rightButtonText, 
									setStartDialogClickListener(title, msgVersionString, rightButtonText, rightButtonAction));
						}	

						// the back key closes the app when either button action is closeApp
						builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								
								// The back key closes the app if either button's action is
								// closeApp. Otherwise it continues loading, as if dismissed.
								// Returning false leaves the key event unconsumed.
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									if (leftButtonAction != null && leftButtonAction.equalsIgnoreCase("closeApp")) {
										finish(); 
										
									}
									else if (rightButtonAction != null && rightButtonAction.equalsIgnoreCase("closeApp")) {
										finish(); 
									}
									else {
										getSideMenu();
									}
									dialog.dismiss();
								}

								return false;
							}
						});


						if ( !backKeyClicked ) {
							// Keeping the dialog in minVersionDialog makes onResume skip the
							// configuration reload and makes checkMinVersion a no-op after
							// returning from the dialog.
							minVersionDialog = builder.create();
							minVersionDialog.setCanceledOnTouchOutside(false);
							minVersionDialog.show();
						}

					}
					else
						getSideMenu();					
				}
				// don't display the dialog
				else {
					getSideMenu();
				}
			}
			else
				getSideMenu();

		}
	}


	/**
	 * Indicate is the opening dialog should be displayed. <br>
	 * The logic included in this and handled cases are: <br>
	 * 1. We show the same message/version each time he opens the application. <br>
	 * 2. We show the same message/version once a day/week but no more then that. <br>
	 * 3. We show the new message/version when Server version is changed in relation to shared preferences version.
	 * @param serverVersion current version displayed from server (external variable passed from the project)
	 * @param hoursToSkip number for parameters to indicate the of hours to wait before showing the message again.
	 * @return true if it is the first time the user got this message or if we already know that the message should be shown again.<br>
	 * false if this message should not be shown again.
	 */
	private boolean canDisplayOpeningDialog(int serverVersion, int hoursToSkip)
	{
		int appVersion = Utils.getStartDialogVersion(this);

		// handle point 1 :
		if (hoursToSkip == 0) {
			if (serverVersion > appVersion) {
				Utils.saveDisplayedStartDialogTimeAndVersion(this, serverVersion, System.currentTimeMillis());
				return true;
			}
			else return false;
		}

		// handles 2 and 3:
		long lastShownTime = Utils.getDisplayedStartDialogTime(this);
		long currentTime = System.currentTimeMillis();
		// Milliseconds left before the dialog may be shown again. For example, with 24 hours,
		// lastShownTime T and now T+25h, remaining is T+86,400,000-(T+90,000,000) = -3,600,000, so
		// the dialog is shown. At exactly zero it is not shown.
		long remaining = lastShownTime + Utils.convertHoursToMillisecond(hoursToSkip) - currentTime;

		// in case the last time we displayed in the dialog has passed it's time span according to repeat interval param.  
		if (remaining < 0) {
			Utils.saveDisplayedStartDialogTimeAndVersion(this, serverVersion, currentTime);
			return true;
		}

		// in case (a) server version has change but time span since the last update has not passed 
		// 	or (b) server version has not changed but time span since the last update has passed
		//	or (c) server version has not changed and time span since the last update has not passed.
		return false;
	}

	/**
	 * Shared logic of the dialogs dismissal and buttons<br>
	 * @param buttonAction QUIT, DISMISS or a url to open
	 */
	private DialogInterface.OnClickListener setStartDialogClickListener (final String title, final String msg , final String buttonTitle, final String buttonAction) {

		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Actions are compared case-insensitively. Any other value is treated as a uri: a
				// market uri opens the store and closes the splash, and any other uri is kept as
				// the launch uri while loading continues.
				if (buttonAction.equalsIgnoreCase("QUIT") || buttonAction.equalsIgnoreCase("closeApp")) {
					finish();
				}
				else if (buttonAction.equalsIgnoreCase("DISMISS")) {
					getSideMenu();
				}
				else {					
					try {
						App.mLaunchUri = Uri.parse(buttonAction);
						if (App.mLaunchUri.getScheme().equals("market")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, App.mLaunchUri);
							startActivity(intent);
							finish();
						}
						else {
							getSideMenu();
						}
					} catch(NullPointerException ex) {
						ex.printStackTrace();									
						getSideMenu();
					}
				}
				dialog.dismiss();

			}
		};
	}

	/**
	 * Load the what's new features of the current app version
	 */
	private void loadWhatsNewData() {

		// get whats new tag
		String whatsNewConfig = ConfigDataMakoMobile.getTagInGroup("sources", "whats-new-config");

		// make sure we have data
		if (whatsNewConfig != null && whatsNewConfig.length() != 0)
			Utils.getJSONObjectAsync(whatsNewConfig, this, ConfigDataMakoMobile.replacePlaceholders, new AsyncHTTPJSONResponseHandler() {
				@Override
				public void onSuccess(JSONObject whatsNewData) {

					try {
						JSONArray versions = whatsNewData.getJSONArray("versions");	    					
						if (versions != null) {		    						
							// If several entries match the current version name, the last one
							// wins. Every path, including errors and failures, ends in
							// checkMinVersion.
							for (int i=0; i<versions.length(); i++) {
								JSONObject version = versions.getJSONObject(i);
								if (!version.isNull("number") && !version.isNull("features")) {
									String versionNumber = version.getString("number");
									if (Utils.getAppVersionName(Splash.this).equals(versionNumber)) {		
										mWhatsNewData = version.getJSONArray("features");
									}
								}
							}
						}
						checkMinVersion();
					} catch (JSONException ex) {
						ex.printStackTrace();
						checkMinVersion();
					}
				}

				@Override
				public void onFailure(String errorMessage) {
					checkMinVersion();					
				}
			});

		else
			checkMinVersion();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Any key finishes the splash, but only back sets backKeyClicked, which stops
			// launchHomepage and the dialog from appearing.
			backKeyClicked  = true;
		}
		finish(); // this might be called multiple times (without any side effect though..
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public Uri getReferrer() {
		Intent intent = getIntent();
		// The referrer is read first as a Uri extra and then as the string name extra. If neither
		// is present, this returns null.
		Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
		if (referrer != null) {
			return referrer;
		}

		// the referrer may also be given as a string
		String referrerString = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
		if (referrerString != null) {
			// parse the string referrer into a URI
			try {
				return Uri.parse(referrerString);
			}
			catch (ParseException exception) {
				return null;
			}			
		}
		return null;
	}
	
	private static class CustomTagCallback implements Container.FunctionCallTagCallback {
		@Override
		public void execute(String tagName, Map<String, Object> parameters) {
			if (tagName != null) {
				if (tagName.equals("startWebview")) {
					Object url = parameters.get("url");
					if (url != null) {
						// Placeholders such as %REG_ID% and %PUSH_TAGS% are filled from the
						// dictionary before loading. The Referer header comes from the
						// metrics_referrer config value.
						String replacedUrl= DictionaryUtils.replaceDictionaryValues(url.toString());
						HiddenWebviewHandler webViewHandler = new HiddenWebviewHandler(mContext, null);
						HashMap<String, String> additionalHttpHeaders = new HashMap<>();
						additionalHttpHeaders.put("Referer", ConfigDataMakoMobile.getTagInGroup("defaults", "metrics_referrer"));
						webViewHandler.prepareAndLoadWebView(replacedUrl, additionalHttpHeaders);
					}
					
				}
			}
		}
	}

	/**
	 * When the Container loads, assign the appropriate custom Function
	 * callbacks.
	 */
	private static class ContainerLoadedCallback implements ContainerHolder.ContainerAvailableListener {
		@Override
		public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
			registerCallbacksForContainer(containerHolder.getContainer());
		}

		public static void registerCallbacksForContainer(Container container) {
			// Register the custom function call tag to the tag manager.
			container.registerFunctionCallTagCallback("startWebview", new CustomTagCallback());
		}
	}	
}
