/*
 * Hosts a lobby page in a web view with JavaScript, DOM storage and zoom enabled, plus a bridge
 * that lets page scripts show toasts, and loads a bottom ad once per resume. onCreate sets the
 * layout, falls back to a default ad configuration when none is set, calls loadMaavaron, then
 * configures the web view and issues the first load with a Referer header. The flag
 * loadOnceAfterResumeDone gates the bottom ad: onPause and clearAds re-arm it, and
 * loadOnceAfterResume consumes it only once maavaronHasLoaded is true.
 */
package activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Toast;

import base.OnJavascriptStuff;

import com.jalnovan.foodApp.R;

import infra.ConfigDataMakoMobile;

import java.util.HashMap;
import java.util.Map;

import stuff.AdLib.AdsConfiguration;
import stuff.Widgets.MakoWebView;

public class HtmlLobbyActivity extends MMActivity {

	private MakoWebView mWebView;
	private WebChromeClient mWebChromeClient;
	/**
	 * True means the bottom ad may be loaded again; it starts true so the first qualifying
	 * loadOnceAfterResume call loads it.
	 */
	private boolean loadOnceAfterResumeDone = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI(R.layout.html_lobby_layout, false);
		// Only a missing ad configuration is replaced; a value already present is kept.
		if (mAdData == null) {
			mAdData = AdsConfiguration.getConfigValue("defaultMakoCatDFP");
		}
		loadMaavaron();
		prepareWebView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Re-arms the flag so the first loadOnceAfterResume call after returning loads the bottom
		// ad again.
		loadOnceAfterResumeDone = true;
	}

	private void prepareWebView() {
		mWebView = (MakoWebView) findViewById(R.id.lobbyWebview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach JavaScriptInterface under the name Android, for example
		// Android.showToast(text).
		mWebView.addJavascriptInterface(new JavaScriptInterface(HtmlLobbyActivity.this), "Android");

		// Mixed content mode and third-party cookie acceptance exist only from API 21, hence the
		// guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
		}
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		mWebChromeClient = new WebChromeClient();
		mWebView.setWebChromeClient(mWebChromeClient);

		// The getters return the ConfigDataMakoMobile ids as they are when each call is made, not
		// when the client is built.
		MakoWebViewClient webViewClient = new MakoWebViewClient(new OnJavascriptStuff() {

			@Override
			public String getAppId() {
				return ConfigDataMakoMobile.sAppID;
			}

			@Override
			public String getDeviceId() {
				return ConfigDataMakoMobile.sDeviceID;
			}
		}, this);
		mWebView.setWebViewClient(webViewClient);
		// The first request is sent with the Referer header explicitly
		Map<String, String> map = new HashMap<>();
		map.put("Referer", mReferer);
		mWebView.loadUrl("http://mobileapp.example/", map);
	}

	public class JavaScriptInterface {
		Context mContext;

		/**
		 * Instantiate the interface and set the context
		 */
		JavaScriptInterface(Context c) {
			mContext = c;
		}

		/**
		 * Only methods carrying this annotation can be called from page JavaScript on API 17 and
		 * above.
		 */
		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void loadOnceAfterResume() {
		// Both conditions must hold; while maavaronHasLoaded is false the flag stays true, so a
		// later call can still load the ad.
		if (loadOnceAfterResumeDone && maavaronHasLoaded) {
			loadOnceAfterResumeDone = false;
			loadBottomAd();
		}
	}

	@Override
	protected void clearAds() {
		super.clearAds();
		loadOnceAfterResumeDone = true;
	}
}
