/*
 * Polls a configured URL for emergency alerts and shows a sliding, horizontally scrolling banner
 * inside a host view group while the latest response carries alert items. One lazily created
 * instance reads its settings from configuration; if the feature is inactive, every polling and
 * view path returns early and only the preference methods do anything. setHolderLayout is the
 * entry point: it cancels the pending poll, bumps a generation counter so in-flight responses are
 * dropped, removes any banner, and starts polling in the new holder. Each handled response reposts
 * the same runnable after the configured interval. The composed alert text lives in mAlertText and
 * is shared with the ticker, which re-reads it after each scroll pass.
 */
package base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovan.makocore.R;

import infra.ConfigDataMakoMobile;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import widgets.CustomTextView;
import widgets.HorizontalTicker;

public class EmergencyAlertsManager {

	/**
	 * Used both as the SharedPreferences file name and as the boolean entry inside it, in alertsOn
	 * and alertsPressed.
	 */
	public static final String ALERT_KEY = "ALERT_KEY";

	/**
	 * Created only when the feature is active, so it stays null otherwise; the early return on
	 * !active in setHolderLayout is what keeps it from being dereferenced.
	 */
	private Handler mRefreshTimerHandler;

	private Context 			mContext;

	private ViewGroup 			holderLayout;
	private ViewGroup alertsContainer;

	private int mInterval;
	private String 				mUrl;

	private Runnable 			mLoadRunnable;
	/**
	 * Incremented by each setHolderLayout; response callbacks capture the value at request time
	 * and return without touching views or rescheduling if it has changed since.
	 */
	private int mRequestGeneration;

	private boolean active = false;
	/**
	 * Id of the last processed response; only a different id rebuilds the text or opens or closes
	 * the banner.
	 */
	private long lastVersion;
	private AlertsTicker alertsTicker;
	private String mAlertText;

	private static EmergencyAlertsManager mInstance;

	/**
	 * Both factory methods create the instance only on first call, so the context passed later is
	 * ignored.
	 */
	public static void initInstance(Context context) {
		if (mInstance == null) {
			mInstance = new EmergencyAlertsManager(context);
		}
	}

	public static EmergencyAlertsManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new EmergencyAlertsManager(context);
		}

		return mInstance;
	}

	private EmergencyAlertsManager(Context context) {
		mContext = context;
		// Boolean.parseBoolean returns true only for "true" in any letter case; for any other
		// value the remaining fields stay null and the object stays inert.
		active = Boolean.parseBoolean(ConfigDataMakoMobile.getTagInGroup("emergency", "emergency-active"));
		if (!active) {
			return;
		}
		// Integer.parseInt throws NumberFormatException if the interval tag is missing or not
		// numeric, which aborts construction.
		mInterval = Integer.parseInt(ConfigDataMakoMobile.getTagInGroup("emergency", "emergency-polling-interval"));
		mUrl = ConfigDataMakoMobile.getTagInGroup("emergency", "emergency-url");
		mRefreshTimerHandler = new Handler();
		// A single runnable is reused for every postDelayed so that removeCallbacks can cancel it
		// by identity.
		mLoadRunnable = new Runnable() {
			@Override
			public void run() {
				loadData();
			}
		};
	}

	public void setHolderLayout(ViewGroup holderLayout) {
		if (!active) return;
		mRefreshTimerHandler.removeCallbacks(mLoadRunnable);
		mRequestGeneration++;
		// Resetting the version only when a banner existed means the next response, even with an
		// unchanged id, rebuilds the banner in the new holder.
		if (alertsTicker != null) {
			lastVersion = 0;
		}
		// Must run before the field is replaced, because closeAlert removes the container from
		// whatever holderLayout currently points to.
		closeAlert(false);
		this.holderLayout = holderLayout;
		// Passing null stops polling: the pending runnable was removed above and nothing is posted
		// again.
		if (holderLayout != null) {
			loadData();
		}
	}

	/**
	 * Both early returns skip rescheduling, so polling stays stopped, even after the user
	 * re-enables alerts, until setHolderLayout is called again.
	 */
	private void loadData() {
		if (holderLayout == null) {
			return;
		}
		if (!alertsOn()) {
			return;
		}
		final int generation = mRequestGeneration;
		// The placeholder becomes the current epoch time in milliseconds, so each request URL
		// differs from the previous one.
		String url = mUrl.replace("%TIMESTAMP%", String.valueOf(new Date().getTime()));
		Utils.getJSONObjectUTF16Async(url, mContext, ConfigDataMakoMobile.replacePlaceholders, new AsyncHTTPJSONResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				// Drops responses that belong to a replaced or cleared holder; returning here also
				// avoids posting a second polling loop.
				if (holderLayout == null || generation != mRequestGeneration) {
					return;
				}
				try {
					long id = jsonObject.getLong("id");
					if (id != lastVersion) {
						lastVersion = id;
						JSONArray array = jsonObject.getJSONArray("data");
						if (array.length() > 0) {
							mAlertText = jsonObject.getString("title");
							// Example: title "Alert" with data ["A","B"] gives "Alert" + " A" +
							// "," + " B" = "Alert A, B"; no comma follows the last item.
							for (int i = 0; i < array.length(); i++) {
								String alert = array.getString(i);
								mAlertText = mAlertText + " " + alert;
								if (i < array.length() - 1) {
									mAlertText += ",";
								}
							}
							// A banner is built only when none exists; if one is already
							// scrolling, it picks up the new text at its next scrollFinished.
							if (alertsTicker == null) {
								LayoutInflater inflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);

								alertsContainer = (ViewGroup) inflater.inflate(R.layout.siren_alerts, null, false);
								alertsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDipToPixels(mContext, 67)));
								holderLayout.addView(alertsContainer);
								HorizontalScrollView scrollView = (HorizontalScrollView) alertsContainer.findViewById(R.id.alertsScrollView);
								LinearLayout layout = (LinearLayout) alertsContainer.findViewById(R.id.alertsLayout);
								Button btnClose = (Button) alertsContainer.findViewById(R.id.btnClose);
								btnClose.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										closeAlert(true);
									}
								});
								alertsTicker = new AlertsTicker(mContext, scrollView, layout);
								alertsTicker.start();
								Animation anim = new TranslateAnimation(0, 0, -Utils.convertDipToPixels(mContext, 67), 0);
								anim.setDuration(200);
								alertsContainer.startAnimation(anim);
							}
						} else {
							// A new id with an empty data array closes the banner with the
							// slide-out animation.
							if (alertsTicker != null) {
								closeAlert(true);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					MakoLogger.error("ERROR", ex.getMessage());
				}
				// Runs even after a parse exception, so malformed responses do not stop polling;
				// the configured interval is in seconds, e.g. 30 gives a 30000 ms delay.
				mRefreshTimerHandler.postDelayed(mLoadRunnable, mInterval * 1000);
			}

			@Override
			public void onFailure(String error) {
				if (holderLayout == null || generation != mRequestGeneration) {
					return;
				}
				// Failures are retried at the same interval as successes.
				mRefreshTimerHandler.postDelayed(mLoadRunnable, mInterval * 1000);
			}
		});
	}

	/**
	 * With animation, the container slides up by its own height and is removed only when the
	 * animation ends, while the ticker is stopped immediately; without it, both go at once.
	 */
	private void closeAlert(boolean animated) {
		if (holderLayout != null && alertsContainer != null) {
			if (animated) {
				Animation anim = new TranslateAnimation(0, 0, 0, -alertsContainer.getHeight());
				anim.setDuration(200);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						holderLayout.removeView(alertsContainer);
						alertsContainer = null;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				alertsContainer.startAnimation(anim);
			} else {
				holderLayout.removeView(alertsContainer);
				alertsContainer = null;
			}
		}
		if (alertsTicker != null) {
			alertsTicker.stop();
			alertsTicker = null;
		}
	}

	/**
	 * Scrolls a single text view holding mAlertText to the right, with a near-screen-wide blank
	 * spacer from addEmptyView.
	 */
	private class AlertsTicker extends HorizontalTicker {

		private CustomTextView textView;

		public AlertsTicker(Context context, HorizontalScrollView scrollView, LinearLayout layout) {
			super(context, null, scrollView, layout, TickerDirection.RIGHT);
			// Integer division result is truncated, e.g. density 2.0 gives 21 / 2.0 = 10.5, stored
			// as 10.
			mTickerSpeed = (int)(21 / Utils.getScreenDensity(mContext));
		}

		@Override
		public void addContentToView(LinearLayout layout, ArrayList<XmlHashtable> newItems) {
			// The new item list is ignored; the view is kept in a field so scrollFinished can
			// refresh its text.
			textView = createTextView();
			layout.addView(textView);
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("RtlHardcoded")
		private CustomTextView createTextView() {
			CustomTextView textView = new CustomTextView(mContext);
			textView.setGravity(Gravity.LEFT);
			textView.setHebText(mAlertText, "fonts/fbreformanarrow_boldbold.ttf");
			textView.setTextColor(Color.parseColor("#ffffff"));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
			return textView;
		}

		@Override
		public void addEmptyView() {
			TextView emptyTextView = new TextView(mContext);
			emptyTextView.setText("");
			emptyTextView.setLayoutParams(new ViewGroup.LayoutParams(Utils.getScreenWidth(mContext) - Utils.convertDipToPixels(mContext, 35),
					ViewGroup.LayoutParams.WRAP_CONTENT));
			mHorizontalScrollViewLayout.addView(emptyTextView);
		}

		@Override
		protected void scrollFinished() {
			// Refreshes the text after every pass, which is how updated alert text reaches a
			// running ticker.
			textView.setHebText(mAlertText, "fonts/fbreformanarrow_boldbold.ttf");
		}
	}

	/**
	 * Defaults to true when the user has never stored a choice.
	 */
	public boolean alertsOn() {
		SharedPreferences prefs = mContext.getSharedPreferences(ALERT_KEY, Context.MODE_PRIVATE);
		return prefs.getBoolean(ALERT_KEY, true);
	}

	/**
	 * Only stores the choice; it neither starts nor stops polling itself.
	 */
	public void alertsPressed(boolean isOn) {
		SharedPreferences pref = mContext.getSharedPreferences(ALERT_KEY, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(ALERT_KEY, isOn);
		editor.commit();
	}
}
