package activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import base.App;
import base.EmergencyAlertsManager;
import base.MakoLogger;

import com.jalnovan.foodApp.R;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;

import java.util.Hashtable;

import listeners.IDownloadNotificationFromServiceListener;
import listeners.IRegisterToPushNotificationListener;
import listeners.IUnRegisterFromPushNotificationListener;

import objects.PushNotificationOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.Utils;

import widgets.CustomTextView;

/**
 * This activity is responsible for handling push notification screen
 */
public class PushNotificationActivity extends MMActivity{

	private LinearLayout pushNotificationLayout;
	/**
	 * Maps an option tag to its switch button; building a second button with the same tag replaces
	 * the earlier entry.
	 */
	private Hashtable<String, ImageView> mSwitchButtons;
	public static final int NOTIFICATION_MANAGER_VERSION_NUM = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Rows are built only after the download succeeds, so onCreate leaves the screen under a
		// progress indicator.
		super.onCreate(savedInstanceState);
		
		// init base UI (layout and toolbar)
		super.initUI(R.layout.push_notification_layout, false);
		
		// init layout
		pushNotificationLayout = (LinearLayout) findViewById(R.id.pushNotificationLayout);
		
		// init switch buttons map
		mSwitchButtons = new Hashtable<String, ImageView>();
		
		// start downloading latest notification from service and load them to the screen (note: go to downloadNotificationFromService for further details)
		downloadNotificationFromService();
	}
	
	@Override
	protected void onResume() {
		
		// call super
		super.onResume();
		
		// The first resume after mShouldLoadData was cleared only sets it back to true and skips
		// the screen report below; later resumes fall through to it.
		if (!mShouldLoadData) {
			mShouldLoadData = true;
			return;
		}
		
		// report to GA opening of notifications screen
		if (!AnalyticsAPI.mReportToAnalytics) {
			// The static flag lets this screen be reported only while it is still false.
			mAnalyticsAPI.trackScreen(this, "NotificationsSettings", null, mPartner);
			AnalyticsAPI.mReportToAnalytics = true;
		}
	}
	
	/**
	 * download notifications from service and handle a success or failer of that operation
	 */
	private void downloadNotificationFromService() {
		// update UI
		startBaseProgressIndicatorAndHideContentView(null);
		
		// init notification
		if (App.mPushNotificationManager != null) {
			// On success the store is reloaded before initUI builds the rows, and initUI dismisses
			// the progress indicator itself.
			App.mPushNotificationManager.downloadNotificationFromService(new IDownloadNotificationFromServiceListener() {
				
				@Override
				public void onDownloadSuccess() {
					// load latest updated notifications from store
					App.mPushNotificationManager.updateRegisteredNotifications();
					// generate notification UI
					initUI();
				}
				
				// The failure dialog ends this screen when confirmed.
				@Override
				public void onDownloadFailed() {
					// dismiss base progress indicator
					dismissBaseProgressIndcitatorAndDisplayHideableContentView();
					// display service error dialog which closes this screen
					displayServiceFailerDialog();
				}
			});
		} else {
			// dismiss base progress indicator
			dismissBaseProgressIndcitatorAndDisplayHideableContentView();
			// display service failer
			displayServiceFailerDialog();
		}
	}
	
	/**
	 * load notification from store and generate UI
	 */
	private void initUI() {
			
			// update screen title
			((CustomTextView) findViewById(R.id.title)).setHebText("התראות",
					"fonts/fbreformanarrowmedium.ttf");
			
			// Only the exact string "true" enables the follow entry; null or any other value hides
			// it.
			String showFollowMakoInNotifications = ConfigDataMakoMobile.getTagInGroup("defaults", "show-mako-follow-in-notifications");
			boolean showMakoFollowInNotifications = showFollowMakoInNotifications != null && showFollowMakoInNotifications.equals("true");
			
			// show mako follow entry only if enabled in config
			if (showMakoFollowInNotifications) {
				// The title "mako follow" makes generateNotificationView show the logo instead of
				// text, while the tag "makofollow" gives the button its follow-link click
				// behaviour.
				View makoFollowLayout = generateNotificationView("mako follow", "", false, true);
				ImageView switchButton = (ImageView) ((ViewGroup) makoFollowLayout).findViewById(R.id.button);
				generateSwitchButtonView("makofollow", switchButton);
			}
			
			// get notification from service
			JSONArray notifications = App.mPushNotificationManager.getNotificationFromService();
			
			// getString and getJSONArray throw JSONException when a key is missing, which skips
			// only that notification.
			for (int i=0; i<notifications.length(); i++) {
				try {
				JSONObject notification = notifications.getJSONObject(i);
				// get notification data
				String notificationTag = notification.getString("id");
				String notificationTitle = notification.getString("title");
				String newNotificationIcon = notification.getString("icon");
				JSONArray notificationOptions = notification.getJSONArray("options");
				
				// org.json's getJSONArray throws instead of returning null, so a missing "options"
				// key is handled by the catch below rather than by this check.
				if (notificationOptions != null) {
					ViewGroup notificationLayout = null;
					// with no children
					if (notificationOptions.length() == 1) {
						notificationLayout = (LinearLayout) generateNotificationView(notificationTitle, newNotificationIcon, false, false);
					} else {
						// notification
						notificationLayout = (LinearLayout) generateNotificationView(notificationTitle, newNotificationIcon, true, false);					
						if (notificationLayout == null) continue;
					}
					
						for (int k=0; k<notificationOptions.length(); k++) {
							JSONObject notificationOption = notificationOptions.getJSONObject(k);
							// get notification option data
							String notificationOptionTag = notificationOption.getString("id");
							String notificaitonOptionText = notificationOption.getString("text");
							// The full tag joins the notification id and the option id with "|",
							// so id "a" and option "b" give "a|b"; it keys both the push manager
							// lookups and mSwitchButtons.
							String fullNotifiticationTag = notificationTag+"|"+notificationOptionTag;
							// generate option view
							View optionView = generateOptionView(fullNotifiticationTag, notificaitonOptionText, App.mPushNotificationManager.isUserRegisteredToNotification(fullNotifiticationTag));
							// validate view
							if (optionView != null) {
								// add option view to notification layout
								notificationLayout.addView(optionView);
							}
							
							// A single option has no switch of its own; its state is shown by the
							// button in the notification row, so that button is looked up in
							// notificationLayout instead of optionView.
							if (notificationOptions.length() == 1) {
								// generate switch button for option
								ImageView switchButton = (ImageView) ((ViewGroup)notificationLayout).findViewById(R.id.button);
								generateSwitchButtonView(fullNotifiticationTag, switchButton);
							} else {
								// generate switch button for option
								ImageView switchButton = (ImageView) ((ViewGroup)optionView).findViewById(R.id.button);
								generateSwitchButtonView(fullNotifiticationTag, switchButton);
							}
						}
					
				}
				} catch (JSONException e) {
					// skip this notification
					MakoLogger.error("ERROR", e.getMessage());
				}
			}
			// The emergency entry always comes last, after all server notifications, and its
			// config title is used both as the row title and as its option text.
			String emergencyAlertSettingTitle = ConfigDataMakoMobile.getTagInGroup("emergency", "emergency-alert-settings-title");
			View emergencyAlertSettingsView = generateNotificationView(emergencyAlertSettingTitle, "", false, true);
			View option = generateOptionView("ALERT_KEY", emergencyAlertSettingTitle,EmergencyAlertsManager.getInstance(getApplicationContext()).alertsOn());
			((ViewGroup) emergencyAlertSettingsView).addView(option);

			// generate switch button for option
			ImageView switchButton = (ImageView) ((ViewGroup)emergencyAlertSettingsView).findViewById(R.id.button);
			generateSwitchButtonView("ALERT_KEY", switchButton);
		
		// dismiss base progress indicator and display hide content view
		dismissBaseProgressIndcitatorAndDisplayHideableContentView();
	}

	/**
	 * generate general views for notification
	 * @param notificationTitle - notification title
	 * @param newNotificationIcon - indicator for "new" notification
	 * @param hasChildren - false - no options for the notificaiton
	 * @return the notification view
	 */
	private View generateNotificationView (String notificationTitle, String newNotificationIcon, boolean hasChildren, boolean followMako) {
		// validate notification object
		if (notificationTitle == null) return null;
		// Returns the channelLayout child, not the inflated root; the root is attached to
		// pushNotificationLayout here and callers add option rows into the child.
		View notificationLayout = null;
		// inflate
		if (hasChildren) {
			// with children (options)
			notificationLayout = getLayoutInflater().inflate(R.layout.push_notification_container, null);
		} else {
			// with no children
			notificationLayout = getLayoutInflater().inflate(R.layout.push_notification_no_children, null);
		}
		
		// get sub (options) layout
		LinearLayout subLayout = (LinearLayout) notificationLayout.findViewById(R.id.channelLayout);
		
		// init notification title view
		CustomTextView notificationTitleView = (CustomTextView) notificationLayout.findViewById(R.id.title);
		// update notification title
		notificationTitleView.setHebText(notificationTitle, "fonts/fbreformanarrow_regularRg.ttf");
		
		// mako follow shows its logo instead of a title
		if (notificationTitle != null && notificationTitle.equals("mako follow")) {
			// hide title
			notificationTitleView.setVisibility(View.GONE);
			// show mako follow logo
			ImageView makoFollow = (ImageView) notificationLayout.findViewById(R.id.follow_logo_for_notifications);
			makoFollow.setVisibility(View.VISIBLE);
		}
		
		// init new notification icon view
		ImageView newNotificationIconView = (ImageView) notificationLayout.findViewById(R.id.newNotificationIcon);
		// Only "1" shows the new-notification icon; any other value hides it and null leaves the
		// layout default.
		if (newNotificationIcon != null) {
			// set according to notification
			newNotificationIconView.setVisibility(newNotificationIcon.equals("1") ? View.VISIBLE : View.GONE); 
		}
		
		// add to parent
		pushNotificationLayout.addView(notificationLayout);
		
		return subLayout;
	}
	
	/**
	 * generate an option view
	 * @param optionTag - option tag
	 * @param optionText - option text
	 * @param isRegistered - false if user is not registered to this option
	 * @return a view with the relevant option data
	 */
	private View generateOptionView (String optionTag, String optionText, Boolean isRegistered) {
		// validate object
		if (optionText == null) return null;
		// inflate
		View optionLayout = getLayoutInflater().inflate(R.layout.push_notification_option, null);
		
		// init option text view
		CustomTextView optionTextView = (CustomTextView) optionLayout.findViewById(R.id.text);
		// update text
		optionTextView.setHebText(optionText, "fonts/fbreformanarrow_regularRg.ttf");
		// if no text set - hide text view
		if (optionText == null || optionText.length() == 0) {
			// An empty text hides the text view; null text returns earlier without inflating, so
			// callers skip that option.
			optionTextView.setVisibility(View.GONE);
		}
		
		// Switch state is not applied here; generateSwitchButtonView sets it later.
		return optionLayout;
	}
	
	/**
	 * generate a switch button (on/off) view for an option
	 * @param optionTag - option tag
	 * @param switchButton - the switch button image view
	 */
	private void generateSwitchButtonView (final String optionTag, ImageView switchButton) {
		
		// "ALERT_KEY" counts as on when emergency alerts are on or the push manager reports it
		// registered; every other tag depends only on the push manager.
		boolean isRegistered = (optionTag.equals("ALERT_KEY") && EmergencyAlertsManager.getInstance(getApplicationContext()).alertsOn())
				|| App.mPushNotificationManager.isUserRegisteredToNotification(optionTag);
		
		// change switch button image
		if (isRegistered) {
			// on
			switchButton.setImageResource(R.drawable.btn_push_notification_on_new);
		} else {
			// off
			switchButton.setImageResource(R.drawable.btn_push_notification_off_new);
		}
		
		// The follow button always shows the follow image whatever the registration state, resized
		// to 100x40 dp with a 6 dp top margin; the cast assumes the button sits in a LinearLayout.
		if (optionTag.equals("makofollow")) {
			// add indicator
			switchButton.setImageResource(R.drawable.follow_start_selecting);
			// Convert DIP (Density independent pixels) to Pixels
			LinearLayout.LayoutParams layoutParams = (android.widget.LinearLayout.LayoutParams) switchButton
					.getLayoutParams();
			// set dimensions
			layoutParams.height = Utils.convertDipToPixels(this, 40);
			layoutParams.width = Utils.convertDipToPixels(this, 100);
			layoutParams.topMargin = Utils.convertDipToPixels(this, 6);
			
			// update layout
			switchButton.setLayoutParams(layoutParams);
		}
		
		// set tag
		switchButton.setTag(isRegistered);
		
		// listen to view click
		switchButton.setOnClickListener(new View.OnClickListener() {
			
			// The handler reads the Boolean registered state stored in the view tag, which is set
			// before this listener is attached.
			public void onClick(View v) {
				
				// mako follow turn on button
				if (optionTag.equals("makofollow")) {
					// check the follow mako url field in sources group, if it's exists and it's valid,
					// then direct the user to the mako follow page
					String followMakoURL = ConfigDataMakoMobile.getTagInGroup("sources", "mako-follow-url");
					// check if the follow mako url is valid
					if (followMakoURL != null && followMakoURL.length() > 4) {
						// The URL must be longer than 4 characters to be opened; either way this
						// button never changes a registration or its tag.
						handleExternalAppUrlCalls(followMakoURL, "Notifications", null, false);
					}
					return;
				} else if (optionTag.equals("ALERT_KEY")) {
					// Emergency alerts toggle locally through EmergencyAlertsManager, with no
					// progress indicator and no server callback; the tag is flipped only after
					// alertsPressed returns.
					boolean newState = !(Boolean) v.getTag();
					EmergencyAlertsManager.getInstance(getApplicationContext()).alertsPressed(newState);
					if (newState) {
						// on
						switchButton.setImageResource(R.drawable.btn_push_notification_on_new);
					} else {
						// off
						switchButton.setImageResource(R.drawable.btn_push_notification_off_new);
					}
					switchButton.setTag(newState);

					return;

				}
				
				final PushNotificationOption option = App.mPushNotificationManager.getPushNotificationOption(optionTag);
				
				// check whether the user is not registered to this option
				if (v.getTag().equals(false)) {
					
					// update UI - show progress indicator
					startBaseProgressIndicatorAndHideContentView(null);
					
					// register user to option
					mAnalyticsAPI.trackEvent("Push notifications Settings", "On", option.getTag()); //analytics
					
					// The option is marked registered before the server replies; the failure
					// callback sets it back to false.
					option.setRegistered(true);
					// Registering and unregistering the other options in the group start together
					// without waiting for each other, so their callbacks may arrive in either
					// order.
					App.mPushNotificationManager.registerToNotification(option.getTag(), (new IRegisterToPushNotificationListener() {
						
						@Override
						public void successfullyRegisteredToPushNotification(String channelTag) {
							// change state
							v.setTag(true);
							
							// change switch button image
							((ImageView)v).setImageResource(R.drawable.btn_push_notification_on_new);
							v.refreshDrawableState();
							
							// update UI
							dismissBaseProgressIndcitatorAndDisplayHideableContentView();
							
							// display toast
							Toast.makeText(PushNotificationActivity.this, String.format(getString(R.string.push_notification_successfully_registered), option.getNotificationTitle()), Toast.LENGTH_LONG).show();
						}
						
						@Override
						public void failedToRegisteredToPushNotification() {
							// update UI
							dismissBaseProgressIndcitatorAndDisplayHideableContentView();
							
							// reset option
							option.setRegistered(false);
							
							// display toast
							Toast.makeText(PushNotificationActivity.this, String.format(getString(R.string.push_notification_registration_failed), option.getNotificationTitle()), Toast.LENGTH_LONG).show();
						}
					}));
					
					// unregister user from other notifications in the same notification
					App.mPushNotificationManager.unregisterFromOtherOptionsInTheSameGroup(optionTag, (new IUnRegisterFromPushNotificationListener() {
						
						// Only buttons stored in mSwitchButtons under the returned channel tag are
						// switched off; a tag with no stored button is ignored.
						@Override
						public void successfullyUnRegisteredFromPushNotification(String channelTag) {
							// change state of switch button for notification option which was unregistered
							ImageView switchButton = mSwitchButtons.get(channelTag);
							
							// validate switch button
							if (switchButton != null) {
								switchButton.setTag(false);
								
								// change off button
								switchButton.setImageResource(R.drawable.btn_push_notification_off_new);
								switchButton.refreshDrawableState();
							}
						}
						
						@Override
						public void failedToUnRegisteredFromPushNotification() {
							// update UI
							dismissBaseProgressIndcitatorAndDisplayHideableContentView();
							
							// display toast
							Toast.makeText(PushNotificationActivity.this, String.format(getString(R.string.push_notification_unregistration_failed), option.getNotificationTitle()), Toast.LENGTH_LONG).show();
						}
					}));
				} else {
					// update UI - show progress indicator
					startBaseProgressIndicatorAndHideContentView(null);
					
					// unregister user from notification
					mAnalyticsAPI.trackEvent("Push notifications Settings", "Off", option.getTag()); //analytics
					
					// The full option tag and the option's own tag are passed separately to the
					// manager.
					App.mPushNotificationManager.unRegisterFromNotification(optionTag, option.getTag(), (new IUnRegisterFromPushNotificationListener() {
						
						@Override
						public void successfullyUnRegisteredFromPushNotification(String channelTag) {
							// change state
							v.setTag(false);
							
							// change switch button image
							((ImageView)v).setImageResource(R.drawable.btn_push_notification_off_new);
							v.refreshDrawableState();
							
							// update UI
							dismissBaseProgressIndcitatorAndDisplayHideableContentView();
							
							// change state of option
							option.setRegistered(false);
							
							// display toast
							Toast.makeText(PushNotificationActivity.this, String.format(getString(R.string.push_notification_successfully_unregistered), option.getNotificationTitle()), Toast.LENGTH_LONG).show();
						}
						
						@Override
						public void failedToUnRegisteredFromPushNotification() {
							// update UI
							dismissBaseProgressIndcitatorAndDisplayHideableContentView();
							
							// display toast
							Toast.makeText(PushNotificationActivity.this, String.format(getString(R.string.push_notification_unregistration_failed), option.getNotificationTitle()), Toast.LENGTH_LONG).show();
						}
					}));
				}
			}
		});
		
		
		
		// push the switch button object to mSwitchButtons for future use
		mSwitchButtons.put(optionTag, switchButton);
	}
	
	/**
	 * Display an urgent dialog to the user if the service is denied
	 */
	private void displayServiceFailerDialog() {
		// init dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// inflate custom view for dialog
		View pushNotificationAlert = getLayoutInflater().inflate(R.layout.push_notification_dialog, null);
		// update icon
		((ImageView)pushNotificationAlert.findViewById(R.id.push_notification_icon)).setImageResource(Utils.getResourceId(this, "icon", "drawable"));
		// update title
		CustomTextView title = (CustomTextView) pushNotificationAlert.findViewById(R.id.push_notification_title);
		title.setHebText(getString(R.string.push_notification_alert_title), "fonts/AriVuBold.ttf");
		// update body
		CustomTextView body = (CustomTextView) pushNotificationAlert.findViewById(R.id.push_notification_body);
		body.setHebText(getString(R.string.push_notification_service_failer_msg), "fonts/AriVuRegularV2.ttf");
		// update view
		builder.setView(pushNotificationAlert);
		// set cancelable - false
		builder.setCancelable(false);
		
		// set negative button
		builder.setNegativeButton("אישור", new DialogInterface.OnClickListener() {
			// The dialog is not cancelable, so this button is the only way out, and it closes the
			// whole screen.
			public void onClick(DialogInterface dialog, int id) {
				// hide dialog
				dialog.dismiss();
				// pop back
				finish();
			}
		});
		
		// create and show alert dialog
		AlertDialog alert = builder.create();
		alert.show();
	}
}
