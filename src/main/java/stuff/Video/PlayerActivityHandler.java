/*
 * Loads a list of overlay activities from a JSON service, decides which of them may be shown for
 * the current media, and manages their widgets and periodic re-checks.
 * downloadPlayerActivitiesFromService must succeed first, since it fills mPlayerActivities and
 * sets mReadyToDisplay, which createWidgets and clearData require. createWidgets filters by media
 * ID and by a per-activity view limit, kept as timestamps in a table saved to a file, then asks
 * each activity's URL whether it is active and adds a widget when it is. showWidgets and
 * hideWidgets toggle the two containers and start or stop one polling handler per activity, which
 * repeats the active check and adds or removes widgets. Widgets report back through
 * PlayerWidgetListener, which tracks one current activity ID.
 */
package stuff.Video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import base.MakoLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;

public class PlayerActivityHandler {
	/**
	 * Name of the file that holds the serialized display-time table between runs.
	 */
	public static final String PLAYER_ACTIVITY_FILE_NAME = "player_activity_display_time";
	private static PlayerActivityHandler mInstance;
	private Context mContext;
	private Activity mMainActivity;
	/**
	 * Downloaded activities keyed by activity ID; a later entry with the same ID replaces an
	 * earlier one.
	 */
	private Hashtable<String, PlayerActivity> mPlayerActivities;
	/**
	 * Widgets currently on screen, keyed by activity ID; presence here is how polling decides
	 * between adding and removing.
	 */
	private Hashtable<String, PlayerWidget> mPlayerWidget;
	/**
	 * Activity ID to the list of display timestamps in milliseconds, appended in display order so
	 * the newest is last.
	 */
	private Hashtable<String, ArrayList<Long>> mActivityLastTimeDisplayedInMemory;
	private ArrayList<PollingTimeHandler> mPollingTimeHandlers;
	/**
	 * Set only after a response with an "activities" array has been parsed through to the end of
	 * its loop.
	 */
	private boolean mReadyToDisplay = false;
	private String mCurrentActivityID;
	private int mPlayerActivityWebsContainerID, mPlayerActivityIconsContainerID;
	private IPlayerActivityListener mPlayerActivityListener;

	/**
	 * Private so that getInstance is the only way to create the shared handler.
	 */
	private PlayerActivityHandler(Context context) {
		this.mPlayerActivities = new Hashtable<String, PlayerActivity>();
		this.mPlayerWidget = new Hashtable<String, PlayerWidget>();
		this.mActivityLastTimeDisplayedInMemory = new Hashtable<String, ArrayList<Long>>();
		this.mContext = context;
	}

	/**
	 * Lazily creates the single instance; the context from the first call is kept and later
	 * contexts are ignored.
	 */
	public static PlayerActivityHandler getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PlayerActivityHandler(context);
		}
		return mInstance;
	}

	/**
	 * A null URL does nothing, and a failed request is ignored, leaving mReadyToDisplay as it was.
	 */
	public void downloadPlayerActivitiesFromService(final Activity mainActivity, String activitiesUrl) {

		if (activitiesUrl != null)
			Utils.getJSONObjectAsync(activitiesUrl, mContext, false, new AsyncHTTPJSONResponseHandler() {

				@Override
				public void onSuccess(JSONObject jsonObj) {
					try {
						if (jsonObj != null && !jsonObj.isNull("activities")) {
							JSONArray activitiesArray = jsonObj.getJSONArray("activities");
							// Entries are added to the existing map without clearing it, so a
							// second download merges with the first.
							for (int index = 0; index < activitiesArray.length(); index++) {
								JSONObject currentActivity = activitiesArray.getJSONObject(index);
								PlayerActivity playerActivity = new PlayerActivity();
								int screenWidth;
								int screenHeight;
								// In portrait the two screen readings are swapped before use, so
								// width-relative values are resolved against the reading Utils
								// returns as height.
								if (Utils.getScreenOrientation(mainActivity) == Configuration.ORIENTATION_PORTRAIT) {
									screenWidth = Utils.getScreenHeight(mContext);
									screenHeight = Utils.getScreenWidth(mContext);
								} else {
									screenWidth = Utils.getScreenWidth(mContext);
									screenHeight = Utils.getScreenHeight(mContext);
								}
								if (!currentActivity.isNull("activity_id")) {
									playerActivity.setActivityID(currentActivity.getString("activity_id"));
								}
								if(!currentActivity.isNull("activity_url")){
									playerActivity.setActivityUrl(currentActivity.getString("activity_url"));
								}
								if (!currentActivity.isNull("media_id")) {
									playerActivity.setMediaID(currentActivity.getString("media_id"));
								}
								if (!currentActivity.isNull("media_type")) {
									playerActivity.setMediaType(currentActivity.getString("media_type"));
								}
								if (!currentActivity.isNull("activity_width")) {
									playerActivity.setActivityWidth(getPxSizeFromString(currentActivity.getString("activity_width"), screenWidth));
								}
								if (!currentActivity.isNull("activity_height")) {
									playerActivity.setActivityHeight(getPxSizeFromString(currentActivity.getString("activity_height"), screenHeight));
								}
								if (!currentActivity.isNull("activity_x")) {
									playerActivity.setActivityX(getPxSizeFromString(currentActivity.getString("activity_x"), screenWidth));
								}
								if (!currentActivity.isNull("activity_y")) {
									playerActivity.setActivityY(getPxSizeFromString(currentActivity.getString("activity_y"), screenHeight));
								}
								if (!currentActivity.isNull("activity_dock_vertical")) {
									playerActivity.setActivityDockVertical(currentActivity.getString("activity_dock_vertical"));
								}
								if (!currentActivity.isNull("activity_dock_horizontal")) {
									playerActivity.setActivityDockHorizontal(currentActivity.getString("activity_dock_horizontal"));
								}
								if (!currentActivity.isNull("icon_url")) {
									playerActivity.setIconUrl(currentActivity.getString("icon_url"));
								}
								if (!currentActivity.isNull("icon_width")) {
									playerActivity.setIconWidth(getPxSizeFromString(currentActivity.getString("icon_width"), screenWidth));
								}
								if (!currentActivity.isNull("icon_height")) {
									playerActivity.setIconHeight(getPxSizeFromString(currentActivity.getString("icon_height"), screenHeight));
								}
								if (!currentActivity.isNull("icon_x")) {
									playerActivity.setIconX(getPxSizeFromString(currentActivity.getString("icon_x"), screenWidth));
								}
								if (!currentActivity.isNull("icon_y")) {
									playerActivity.setIconY(getPxSizeFromString(currentActivity.getString("icon_y"), screenHeight));
								}
								if (!currentActivity.isNull("icon_dock_vertical")) {
									playerActivity.setIconDockVertical(currentActivity.getString("icon_dock_vertical"));
								}
								if (!currentActivity.isNull("icon_dock_horizontal")) {
									playerActivity.setIconDockHorizontal(currentActivity.getString("icon_dock_horizontal"));
								}
								// Numeric and boolean fields arrive as strings and are parsed
								// here.
								if (!currentActivity.isNull("number_of_views")) {
									playerActivity.setNumberOfViews(Integer.parseInt(currentActivity.getString("number_of_views")));
								}
								if (!currentActivity.isNull("view_counting_period")) {
									playerActivity.setCountingPeriod(Integer.parseInt(currentActivity.getString("view_counting_period")));
								}
								if (!currentActivity.isNull("polling_interval")) {
									playerActivity.setPollingInterval(Integer.parseInt(currentActivity.getString("polling_interval")));
								}
								if (!currentActivity.isNull("is_initially_minimized")) {
									playerActivity.setMinimized(Boolean.parseBoolean(currentActivity.getString("is_initially_minimized")));
								}
								if(!currentActivity.isNull("effect")){
									playerActivity.setActivityAnimation(currentActivity.getString("effect"));
								}
								mPlayerActivities.put(playerActivity.getActivityID(), playerActivity);
							}
							// A JSONException on any entry jumps past this line, so entries parsed
							// before it stay in the map but the ready flag is not set.
							mReadyToDisplay = true;
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
						MakoLogger.error("ERROR", ex.getMessage());
					}
				}

				@Override
				public void onFailure(String error) {
				}
			});
	}

	/**
	 * Does nothing until a download has succeeded; widgets appear later, from the asynchronous
	 * active check, not before this method returns.
	 */
	public void createWidgets(final Activity mainActivity, int activitiesContainerID, int iconsContainerID, String VOD_ID, String catchupProgramID, String currentProgramID, IPlayerActivityListener listener) {
		if (mReadyToDisplay) {
			mPlayerActivityListener = listener;
			this.mMainActivity = mainActivity;
			this.mPlayerActivityWebsContainerID = activitiesContainerID;
			this.mPlayerActivityIconsContainerID = iconsContainerID;
			// Stops and drops the previous polling handlers and widget map before this run's
			// handlers list is created.
			clearData();
			mPollingTimeHandlers = new ArrayList<PlayerActivityHandler.PollingTimeHandler>();
			// Reloads the persisted display history; a missing or unreadable file yields null and
			// an empty table.
			mActivityLastTimeDisplayedInMemory = (Hashtable<String, ArrayList<Long>>) (Utils.readObjectFromFile(mainActivity, PLAYER_ACTIVITY_FILE_NAME));

			if (mActivityLastTimeDisplayedInMemory == null) {
				mActivityLastTimeDisplayedInMemory = new Hashtable<String, ArrayList<Long>>();
			}

			for (Enumeration<String> keys = mPlayerActivities.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				final PlayerActivity currentActivity = mPlayerActivities.get(key);
				// Activities whose media type is DEFAULT are always considered; any other activity
				// is kept only if its media ID matches the VOD, catch-up or current program ID.
				if (currentActivity.getMediaType() != PlayerActivity.MediaType.DEFAULT && !(currentActivity.getMediaID().equals(VOD_ID)) && !(currentActivity.getMediaID().equals(catchupProgramID)) && !(currentActivity.getMediaID().equals(currentProgramID))) {
					continue;
				}
				// The view-limit check runs before the network check, so an activity already shown
				// enough times costs no request.
				if (checkViewCountingPeriod(currentActivity)) {
					this.checkActive(currentActivity, new IPlayerActivityCheckActiveListener() {

						@Override
						public void isActive(boolean isActive) {
							if (isActive) {
								addWidget(currentActivity);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Because createWidgets adds widgets from asynchronous callbacks, this size check sees only
	 * widgets added by the time of the call.
	 */
	public void showWidgets() {
		if (mPlayerWidget.size() > 0) {
			if (mMainActivity != null && mPlayerActivityIconsContainerID != 0 && mPlayerActivityWebsContainerID != 0) {
				ViewGroup webContainer = (ViewGroup) mMainActivity.findViewById(mPlayerActivityWebsContainerID);
				ViewGroup iconsContainer = (ViewGroup) mMainActivity.findViewById(mPlayerActivityIconsContainerID);
				webContainer.setVisibility(View.VISIBLE);
				iconsContainer.setVisibility(View.VISIBLE);
				// Polling starts only when the containers are made visible, so hidden widgets are
				// not re-checked.
				startActivityPollingTime();
			}
		}
	}

	public void hideWidgets() {
		if (mPlayerWidget.size() > 0) {
			if (mMainActivity != null && mPlayerActivityIconsContainerID != 0 && mPlayerActivityWebsContainerID != 0) {
				ViewGroup webContainer = (ViewGroup) mMainActivity.findViewById(mPlayerActivityWebsContainerID);
				ViewGroup iconsContainer = (ViewGroup) mMainActivity.findViewById(mPlayerActivityIconsContainerID);
				webContainer.setVisibility(View.INVISIBLE);
				iconsContainer.setVisibility(View.INVISIBLE);
				// Stopping each handler also sets its stopped flag, so replies already in flight
				// do not add widgets or reschedule.
				if (mPollingTimeHandlers != null) {
					for (int i = 0; i < mPollingTimeHandlers.size(); i++) {
						mPollingTimeHandlers.get(i).stopPolling();
					}
					mPollingTimeHandlers.clear();
				}
			}
		}
	}

	/**
	 * Returns true while the activity may still be shown: no recorded history, or fewer than
	 * getNumberOfViews displays within the counting period.
	 */
	private boolean checkViewCountingPeriod(PlayerActivity currentActivity) {
		ArrayList<Long> viewsDate = mActivityLastTimeDisplayedInMemory.get(currentActivity.getActivityID());
		if (viewsDate != null) {
			// Lower bound of the window; the counting period is converted by Utils to
			// milliseconds, e.g. 60 gives the last 60 minutes if the value is in minutes.
			long youngestDate = System.currentTimeMillis() - Utils.convertMinuetsToMillisecond(currentActivity.getCountingPeriod());
			int countingNumberOfViews = 0;
			// Walks from newest to oldest and stops once the limit is reached; e.g. limit 3 with
			// displays 10, 30 and 50 minutes ago in a 60-minute window counts 3 and returns false.
			for (int i = viewsDate.size() - 1; i >= 0; i--) {
				if (countingNumberOfViews < currentActivity.getNumberOfViews()) {
					if (viewsDate.get(i) > youngestDate) {
						countingNumberOfViews++;
					}
				} else {
					break;
				}
			}

			// A limit of zero with any recorded history also returns false, since the count starts
			// at zero.
			if (countingNumberOfViews >= currentActivity.getNumberOfViews()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates one handler per downloaded activity and adds it to mPollingTimeHandlers, which
	 * createWidgets must have created first.
	 */
	private void startActivityPollingTime() {
		for (Enumeration<String> keys = mPlayerActivities.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			PlayerActivity currentActivity = mPlayerActivities.get(key);
			PollingTimeHandler pollingHandler = new PollingTimeHandler(currentActivity);
			pollingHandler.startPolling();
			mPollingTimeHandlers.add(pollingHandler);
		}
	}

	/**
	 * Repeats the active check for one activity at its polling interval on the thread that created
	 * it.
	 */
	private class PollingTimeHandler {
		private Handler handler;
		private Runnable runnable;
		private PlayerActivity currentActivity;
		/**
		 * Guards the asynchronous reply, which removeCallbacks cannot cancel once the request is
		 * sent.
		 */
		private boolean stopped;

		public PollingTimeHandler(PlayerActivity currentActivity) {
			this.currentActivity = currentActivity;
			// The no-argument Handler binds to the creating thread's Looper, so this must be built
			// on such a thread.
			handler = new Handler();
		}

		public void startPolling() {
			stopped = false;
			runnable = new Runnable() {
				public void run() {
					// Checks only if the activity is still under its view limit or already shown;
					// when neither holds nothing is reposted and polling for this activity ends.
					if (checkViewCountingPeriod(currentActivity) || mPlayerWidget.get(currentActivity.getActivityID()) != null) {
						checkActive(currentActivity, new IPlayerActivityCheckActiveListener() {

							@Override
							public void isActive(boolean isActive) {
								if (stopped) {
									return;
								}
								// Adds a widget only if none exists and removes one only if it
								// exists, so repeated replies do not duplicate or fail.
								if (isActive) {
									if (mPlayerWidget.get(currentActivity.getActivityID()) == null) {
										addWidget(currentActivity);
									}
								} else {
									if (mPlayerWidget.get(currentActivity.getActivityID()) != null) {
										removeWidget(currentActivity);
									}
								}
								// The next check is scheduled only after the reply arrives, so
								// checks never overlap; an interval of 30 gives 30000 ms.
								handler.postDelayed(runnable, currentActivity.getPollingInterval() * 1000);
							}
						});
					}
				}
			};
			// The first check waits one full interval rather than running at once.
			handler.postDelayed(runnable, currentActivity.getPollingInterval() * 1000);
		}

		public void stopPolling() {
			stopped = true;
			if (runnable != null) {
				handler.removeCallbacks(runnable);
			}
		}
	}

	/**
	 * Treats a successful reply containing the fixed marker string as active; any other reply, a
	 * null reply or a failure reports inactive.
	 */
	private void checkActive(final PlayerActivity currentActivity, final IPlayerActivityCheckActiveListener listener) {
		Utils.getStringAsync(currentActivity.getActivityUrl(), mContext, false, new AsyncHTTPStringResponseHandler() {

			@Override
			public void onSuccess(String response) {
				if (response != null && response.contains("#AD_SUCCESS#")) {
					listener.isActive(true);
				}
				else{
					listener.isActive(false);
				}
			}

			@Override
			public void onFailure(String error) {
				listener.isActive(false);
			}
		});
	}

	/**
	 * Each widget shown counts as one view: a timestamp is appended and the whole table is written
	 * to the file immediately.
	 */
	private void addWidget(PlayerActivity currentActivity) {
		PlayerWidget pw = new PlayerWidget(mMainActivity, mPlayerActivityWebsContainerID, mPlayerActivityIconsContainerID, currentActivity, new PlayerWidgetListener());
		mPlayerWidget.put(currentActivity.getActivityID(), pw);
		ArrayList<Long> viewsDate;
		if (mActivityLastTimeDisplayedInMemory.get(currentActivity.getActivityID()) != null) {
			viewsDate = mActivityLastTimeDisplayedInMemory.get(currentActivity.getActivityID());
		} else {
			viewsDate = new ArrayList<Long>();
		}
		viewsDate.add(System.currentTimeMillis());
		mActivityLastTimeDisplayedInMemory.put(currentActivity.getActivityID(), viewsDate);
		Utils.saveObjectToFile(mContext, PLAYER_ACTIVITY_FILE_NAME, mActivityLastTimeDisplayedInMemory);
	}

	/**
	 * Callers check that the widget exists before calling.
	 */
	private void removeWidget(PlayerActivity currentActivity) {
		mPlayerWidget.get(currentActivity.getActivityID()).destroy();
		mPlayerWidget.remove(currentActivity.getActivityID());
	}

	/**
	 * Clears only when a download has succeeded; stops every polling handler and forgets the
	 * current activity ID.
	 */
	public void clearData() {
		if (mReadyToDisplay) {
			this.mPlayerWidget.clear();
			this.mCurrentActivityID = null;
			if (mPollingTimeHandlers != null) {
				for (int i = 0; i < mPollingTimeHandlers.size(); i++) {
					mPollingTimeHandlers.get(i).stopPolling();
				}
				mPollingTimeHandlers.clear();
			}
		}
	}

	/**
	 * Receives callbacks from widgets and keeps at most one tracked activity ID in
	 * mCurrentActivityID.
	 */
	private class PlayerWidgetListener implements PlayerWidget.IPlayerWidgetListener {

		@Override
		public void updateActivityState(String activityID, boolean isMinimized) {
			// A true flag closes the previously tracked widget before this activity becomes the
			// tracked one; false clears the tracking.
			if (isMinimized) {
				if (mCurrentActivityID != null && mPlayerWidget.get(mCurrentActivityID) != null) {
					mPlayerWidget.get(mCurrentActivityID).closeActivity();
				}
				mCurrentActivityID = activityID;
			} else {
				mCurrentActivityID = null;
			}
		}

		@Override
		public void openAnotherActivity(String activityID) {
			if (activityID != null && mPlayerWidget.get(activityID) != null) {
				mPlayerWidget.get(activityID).openActivity();
			}
		}

		@Override
		public void openExternalBrowser(String url) {
			// Opens the URL with an ACTION_VIEW intent, then tells the listener set in
			// createWidgets to close.
			if (url != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mMainActivity.startActivity(intent);
				mPlayerActivityListener.closeActivity();
			}
		}
	}

	/**
	 * Converts "50%" against the reference size, e.g. 50% of 1280 gives 640, and "120px" to 120;
	 * any other format gives 0.
	 */
	private int getPxSizeFromString(String valueStr, int relativeValue) {
		int pxSize = 0;
		if (valueStr.endsWith("%")) {
			float percentageInt = Float.parseFloat(valueStr.split("%")[0]) / 100;
			pxSize = (int) (relativeValue * percentageInt);
		} else if (valueStr.endsWith("px")) {
			pxSize = Integer.parseInt(valueStr.split("px")[0]);
		}
		return pxSize;
	}

	public interface IPlayerActivityListener {
		public void closeActivity();
	}

	public interface IPlayerActivityCheckActiveListener {
		public void isActive(boolean isActive);
	}
}
