/*
 * Shows a "what's new" list built from the inherited mWhatsNewData JSON array, one styled text
 * line per entry, with a close button. Opening it records the current app version name through
 * Utils.setWhatsNewAlertVersion; without data it finishes at once. The data is set to null when
 * the activity is destroyed.
 */
package activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.MakoLogger;

import com.jalnovan.foodApp.R;

import org.json.JSONArray;
import org.json.JSONException;

import stuff.Utils.Utils;

public class WhatsNewActivity extends MMActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new_layout);
		// The current version is recorded before the body is built, so the record is kept even if
		// building the list fails partway.
		if (mWhatsNewData != null)  {

			Utils.setWhatsNewAlertVersion(this, Utils.getAppVersionName(this));
			createBody(mWhatsNewData);
		}
		else
			finish();



	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping the data here means a later instance with no new data finishes at once.
		mWhatsNewData = null;
	}

	private void createBody(JSONArray data) {
		LinearLayout bodyContainer = (LinearLayout)findViewById(R.id.bodyContainer);

		try {
			// Each array element becomes one bullet in order; a JSONException ends the loop,
			// keeping the bullets already added, and the close button is still wired.
			for (int i = 0; i < data.length(); i++) {
				TextView item = createNewBullet(data.getString(i));
				bodyContainer.addView(item);

			}

		} catch (JSONException e) {
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
		}

		Button btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}


	private TextView createNewBullet (String textItem) {
		// Wrapping the context applies whatsnew_text_style to the new TextView; the 20 bottom
		// margin is in raw pixels, not dp.
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.whatsnew_text_style );
		TextView tv = new TextView(ctw);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params1.setMargins(0, 0, 0, 20);
		tv.setLayoutParams(params1);
		tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/AriVuRegularV2.ttf"));
		tv.setText(textItem);

		return tv;

	}

}
