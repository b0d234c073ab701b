/*
 * Settings screen with three entries: an email contact form, plus terms-of-use and privacy-policy
 * pages whose URLs come from config. All binding and styling happens only when the side menu's
 * default style parameters exist. The contact entry pre-fills an email body from
 * buildMessageFromDeviceData, and the colors and font size are copied from the side menu style.
 */
package activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import base.MakoBaseApplication;
import base.MakoLogger;

import com.jalnovan.foodApp.R;

import infra.ConfigDataMakoMobile;

import side_menu.SideMenuDefaultStyleParams;
import side_menu.SideMenuHandler;

import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

import widgets.CustomTextView;

public class Settings extends MMActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		// The layout is set before this check, so a restart still shows the bare layout without
		// handlers.
		if (mRestartApp)
        	return;
		initUI();

	}

	private void initUI() {


		// Without side-menu style parameters, the entries get neither text, handlers nor styling.
		if (SideMenuHandler.getSideMenuDefaultStyleParams() != null) {
			LinearLayout container = (LinearLayout) findViewById(R.id.container);
			CustomTextView title = (CustomTextView) findViewById(R.id.title);
			title.setHebText("הגדרות", "fonts/fbreformanarrowlight.ttf");

			View divider1 = (View) findViewById(R.id.contactUsDivider);
			View divider2 = (View) findViewById(R.id.termsOfUseDivider);
			View divider3 = (View) findViewById(R.id.privacyPolicyDivider);

			final CustomTextView contactUs = (CustomTextView) findViewById(R.id.contactUs);
			contactUs.setHebText("צור קשר", "fonts/fbreformanarrowlight.ttf");
			contactUs.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The message/rfc822 type together with the chooser offers the user a choice
					// of apps to send the email.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					String subject = "יצירת קשר דרך אפליקציית " + MakoBaseApplication.appHebName;
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"mobile-support@app.example"});
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, buildMessageFromDeviceData(Settings.this).toString());
					Intent chooser = Intent.createChooser(intent, "צור קשר באמצעות:");
					startActivity(chooser);
				}
			});

			final CustomTextView termsOfUse = (CustomTextView) findViewById(R.id.termsOfUse);
			termsOfUse.setHebText("תנאי שימוש", "fonts/fbreformanarrowlight.ttf");
			termsOfUse.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The URL comes from config tag "terms_of_use"; when the tag is missing, a tap
					// does nothing.
					String searchUrl = ConfigDataMakoMobile.getTagInGroup("sources", "terms_of_use");
					if (searchUrl != null)
						handleExternalAppUrlCalls(searchUrl, mPartner, null, false);
				}
			});

			final CustomTextView privacyPolicy = (CustomTextView) findViewById(R.id.privacyPolicy);
			privacyPolicy.setHebText("מדיניות פרטיות", "fonts/fbreformanarrowlight.ttf");
			privacyPolicy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same as terms of use, but using the "privacy_policy" tag.
					String searchUrl = ConfigDataMakoMobile.getTagInGroup("sources", "privacy_policy");
					if (searchUrl != null)
						handleExternalAppUrlCalls(searchUrl, mPartner, null, false);
				}
			});

			// Color.parseColor throws on a missing or unparsable color string; the exception is
			// logged and the remaining styling is skipped, so earlier views keep their new colors.
			try {
				SideMenuDefaultStyleParams sideMenuDefaultStyleParams = SideMenuHandler
						.getSideMenuDefaultStyleParams();
				container.setBackgroundColor(Color.parseColor(sideMenuDefaultStyleParams.getBgColor()));

				divider1.setBackgroundColor(Color.parseColor(sideMenuDefaultStyleParams.getGroupDividerColor()));

				contactUs.setTextColor(Color.parseColor(sideMenuDefaultStyleParams.getFontColor()));
				contactUs.setTextSize(TypedValue.COMPLEX_UNIT_SP, sideMenuDefaultStyleParams.getFontSize());

				divider2.setBackgroundColor(Color.parseColor(sideMenuDefaultStyleParams.getGroupDividerColor()));
				termsOfUse.setTextColor(Color.parseColor(sideMenuDefaultStyleParams.getFontColor()));
				termsOfUse.setTextSize(TypedValue.COMPLEX_UNIT_SP, sideMenuDefaultStyleParams.getFontSize());

				divider3.setBackgroundColor(Color.parseColor(sideMenuDefaultStyleParams.getGroupDividerColor()));
				privacyPolicy.setTextColor(Color.parseColor(sideMenuDefaultStyleParams.getFontColor()));
				privacyPolicy.setTextSize(TypedValue.COMPLEX_UNIT_SP, sideMenuDefaultStyleParams.getFontSize());


			} catch (Exception e) {
				MakoLogger.error("ERROR",e.getMessage());
			}
		}

	}

	/**
	 * Builds an email body of a separator line followed by one "label: value" line each for device
	 * ID, app ID, registration ID, app version, device model and screen size in pixels as
	 * widthxheight.
	 */
	static private StringBuilder buildMessageFromDeviceData(Activity activity){
		StringBuilder message = new StringBuilder();

		message.append("__________________________________________________________________________\n\n\n");
		message.append("UDID: " + ConfigDataMakoMobile.sDeviceID).append("\n");
		message.append("App id: " + ConfigDataMakoMobile.sAppID).append("\n");
		message.append("Reg id: " + DictionaryUtils.getValue("%REG_ID%")).append("\n");
		message.append("App Version: " + Utils.getAppVersionName(activity)).append("\n");
		message.append("Device: " + Utils.getDeviceModel()).append("\n");
		message.append("Screen Resolution: " + Utils.getScreenWidth(activity) + "x" + Utils.getScreenHeight(activity)).append("\n");

		return message;
	}

}
