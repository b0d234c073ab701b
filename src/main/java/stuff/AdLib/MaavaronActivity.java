/*
 * Full-screen activity showing an interstitial ad in a WebView. It either creates a MakoAdView for
 * the area's mako_interstitial format or reuses one AdsManager already loaded. Ad events arrive as
 * Messages on MaavaronHandler. Ready attaches the WebView, shows the skip button and schedules an
 * auto-dismiss after the banner's timeout in seconds. Clicks open the ad URL externally or in
 * AdLandingPage. Close, back, skip and the timer all go through quitMaavaron, which does its
 * closing work once. Leaving for a browser or going to background sets a flag, so the activity
 * quits when it resumes.
 */
package stuff.AdLib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import base.MakoLogger;

import org.json.JSONObject;

import stuff.Utils.Utils;

public class MaavaronActivity extends Activity {

	public static final String EXTRA_KEY_NEXT_CLASS_NAME = "next-class-name";
	public static final String EXTRA_KEY_AD_INFO = "ad-info";
	public static final String EXTRA_KEY_IS_MAAVARON_LOADED = "is-maavaron-loaded";
	public static final String KEY_MSG_URL = "msg-url";

	public static final String EXTRA_KEY_AUTO_CLOSE = "auto-close";

	private WebView mWebView; // the web view which shows the ad

	private Button mButtonSkip; // the skip button

	private MaavaronHandler mAdEventHandler; // holds all incoming messages
	private JSONObject bannerInfo;
	/**
	 * Set by the first quitMaavaron; after that the handler ignores every message.
	 */
	private boolean bDidCancel;

	public static final int RESULT_CODE_START_NEXT_ACTIVITY = 1;

	private MakoAdView mMakoAdView;
	/**
	 * Set when the user leaves for an external app or the ad reports going to background, so
	 * returning closes the interstitial.
	 */
	private boolean mQuitOnResume = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(Utils.getResourceId(MaavaronActivity.this, "maavaron", "layout"));

		String areaIDStr = getIntent().getStringExtra("area");
		bannerInfo = AdsManager.getBannerInfo(areaIDStr, "mako_interstitial");
		boolean isMaavaronLoaded = getIntent().getBooleanExtra(EXTRA_KEY_IS_MAAVARON_LOADED, false);

		mAdEventHandler = new MaavaronHandler();
		
		// When not preloaded, onMaavaronReady runs later on the "ad loaded" message; when
		// preloaded it runs now, after the ad view's events are pointed at this activity's
		// handler.
		if (!isMaavaronLoaded) {
			mMakoAdView = new MakoAdView(bannerInfo, this, mAdEventHandler, true, AdsManager.mNumerator);
			mWebView = mMakoAdView.mWebView;
		} else {
			mMakoAdView = AdsManager.inst.mMaavaronAdView;
			// Nothing preloaded to show, so close immediately.
			if (mMakoAdView == null) {
				quitMaavaron();
				return;
			}

			mMakoAdView.mAdEventsHandler = mAdEventHandler;
			mWebView = mMakoAdView.mWebView;
			onMaavaronReady();
		}
	}

	private void onMaavaronClicked(Message msg) {

		// A click cancels the auto-dismiss timer and drops the handler reference, so later
		// auto-close changes are ignored.
		if (mAdEventHandler != null && mOnMaavaronDismiss != null) {
			mAdEventHandler.removeCallbacks(mOnMaavaronDismiss);
			mAdEventHandler = null;
		}

		Bundle msgBundle = msg.getData();
		if (msgBundle != null) {
			String adURL = msgBundle.getString(KEY_MSG_URL);
			if (adURL != null) {
				if (mMakoAdView.shouldOpenInExternalBrowser()) {
					// The activity stays open behind the browser and quits once the user returns.
					mQuitOnResume = true;
					launchExternalApplication(adURL);
				} else {
					Intent intent = new Intent(MaavaronActivity.this, AdLandingPage.class);
					intent.putExtra("banner-url", adURL);
					// Its result code decides, in onActivityResult, whether the close notification
					// is sent.
					this.startActivityForResult(intent, RESULT_CODE_START_NEXT_ACTIVITY);
				}
			}
		}
	}

	private void launchExternalApplication(String url) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Starts the browser only if something can handle the intent; exceptions show a long
			// toast and are logged.
			if (Utils.isIntentSafe(MaavaronActivity.this, browserIntent)) {
				browserIntent.putExtra("app_package_name", AdsManager.inst.mContext.getPackageName());
				startActivity(browserIntent);
			}
		} catch (Exception e) {
			Toast.makeText(this, "לא נמצאה אפליקציה מתאימה לטפל בבקשה", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		quitMaavaron();
	}

	public void onBtnSkipClicked(View v) {

		quitMaavaron();
	}

	/**
	 * closes the interstitial, only once
	 */
	public void quitMaavaron() {
		if (!bDidCancel) {
			bDidCancel = true;
			AdsManager.notifyMakoInterstitialClosed();
			// With no AdsManager instance, finishes without a closing animation and skips
			// cancelling the timer.
			if (AdsManager.inst == null) {
				finish();
				overridePendingTransition(0, 0);// disable the closing animation
				return;
			}

			if (mAdEventHandler != null && mOnMaavaronDismiss != null) {
				mAdEventHandler.removeCallbacks(mOnMaavaronDismiss);
				mAdEventHandler = null;
			}

			finish();
		}
	}

	private class MaavaronHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (bDidCancel) {
				return;
			}

			switch (msg.what) {
			case 2: // ad clicked
				onMaavaronClicked(msg);
				break;
			case 0:
			case 4: // close requested
				quitMaavaron();
				break;
			case 1: // ad loaded
				onMaavaronReady();
				break;
			case 3: // auto close changed
				// Ignored once a click or background event has dropped the handler.
				if (mAdEventHandler == null || mOnMaavaronDismiss == null) {
					break;
				}

				Bundle msgBundle = msg.getData();
				if (msgBundle != null) {
					String autoCloseValueStr = msgBundle.getString(EXTRA_KEY_AUTO_CLOSE);

					if (autoCloseValueStr != null) {
						// Value is in seconds: "5" reschedules the dismiss 5000 ms from now, while
						// "0" only cancels the pending one.
						Long adTimeout = Long.parseLong(autoCloseValueStr);

						mAdEventHandler.removeCallbacks(mOnMaavaronDismiss);
						if (!autoCloseValueStr.equals("0")) {
							mAdEventHandler.postDelayed(mOnMaavaronDismiss, adTimeout * 1000);
						}
					}
				}
				break;
			case 5: // switch to landscape
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				if (mButtonSkip != null) {
					// Skip button is hidden in landscape; back still quits.
					mButtonSkip.setVisibility(View.INVISIBLE);
				}
				break;
			case 6: // going to background
				// Stops the auto-dismiss while away; onResume then closes the interstitial.
				if (mAdEventHandler != null && mOnMaavaronDismiss != null) {
					mAdEventHandler.removeCallbacks(mOnMaavaronDismiss);
					mAdEventHandler = null;
				}
				mQuitOnResume = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * One shared Runnable, so removeCallbacks on it cancels any pending auto-dismiss however it
	 * was scheduled.
	 */
	final Runnable mOnMaavaronDismiss = new Runnable() {
		@Override
		public void run() {
			quitMaavaron();
		}
	};

	private void onMaavaronReady() {
		// Reports the ad play on every ready event, if the ad view has a play URL.
		if (mMakoAdView.mAdPlayURL != null) {
			MakoAdView.ReportAdPlay("maavaron", mMakoAdView.mAdPlayURL, MaavaronActivity.this);
		}

		FrameLayout container = (FrameLayout) findViewById(Utils.getResourceId(MaavaronActivity.this,
				"maavaronContainer", "id"));

		// move from different layout to here.
		if (mWebView.getParent() != null) {
			((ViewGroup) mWebView.getParent()).removeView(mWebView);
		}

		container.addView(mWebView);

		mButtonSkip = (Button) findViewById(Utils.getResourceId(MaavaronActivity.this, "maavaronBtnSkip", "id"));
		mButtonSkip.setVisibility(View.VISIBLE); // see the skip button
		container.bringChildToFront(mButtonSkip);
		mButtonSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quitMaavaron();
			}
		});

		// Recreated if a click or background event had nulled it.
		if (mAdEventHandler == null) {
			mAdEventHandler = new MaavaronHandler();
		}

		if (mOnMaavaronDismiss != null) {
			try {
				// timeout is in seconds, so 10 posts the dismiss after 10000 ms; a missing timeout
				// or banner info is only logged, leaving no auto-dismiss.
				mAdEventHandler.postDelayed(mOnMaavaronDismiss, bannerInfo.getInt("timeout") * 1000);
			} catch (Exception e) {
				e.printStackTrace();
				MakoLogger.error("ERROR", e.getMessage());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both paths finish, but only the RESULT_CODE_START_NEXT_ACTIVITY result also sends the
		// close notification.
		if (resultCode != RESULT_CODE_START_NEXT_ACTIVITY) {
			finish();
		} else {
			AdsManager.notifyMakoInterstitialClosed();
			finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Volume keys are reported as unhandled, bypassing the superclass handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mQuitOnResume) {
			quitMaavaron();
		}
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			// Loading a blank page stops the ad content before the activity is destroyed.
			mWebView.loadUrl("about:blank");
		}
		super.onDestroy();
	}
}
