/*
 * Shows an outbound page in an in-app browser with share, back, forward, refresh and exit buttons.
 * onCreate takes the URL from the intent, or from the saved bundle after recreation, and sets the
 * app-indexing fields. initUI then builds the toolbar and calls prepareWebView, which configures
 * the web view and loads the URL with a Referer header. The web view client looks up each
 * navigation in App.sRoutingHandler. Pages of type "Webview" load in place, and a non-tap redirect
 * to an "ArticleViewer" page finishes this screen. The static AnalyticsAPI.mReportToAnalytics
 * flag, cleared on Back, decides whether onResume reports an "Outbound" screen view.
 */
package activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import base.App;
import base.MakoBaseApplication;
import base.OnJavascriptStuff;

import com.jalnovan.foodApp.R;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;

import java.util.HashMap;
import java.util.Map;

import stuff.AdLib.FBHandler;
import stuff.Utils.PageViewDetails;
import stuff.Utils.Utils;

public class ArticleWebView extends MMActivity {

	public static final String EXTRA_KEY_URL = "url";

	private Button mShareButton;
	private Button mForwardButton;
	private String mUrl;
	private WebView mWebView;
	private ProgressBar mProgressBar;

	private FBHandler mFBHandler;

	private boolean mFromSearch;

	/**
	 * True when the latest navigation had a hit-test result of a known type, meaning a touched
	 * element started it. An automatic article redirect closes the screen only when this is false.
	 */
	private boolean mUserClicked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

			Intent i = getIntent();

			// A fresh start reads the URL from the intent; a recreated activity takes the one
			// stored by onSaveInstanceState.
			if (savedInstanceState == null) {
				mUrl = i.getStringExtra(EXTRA_KEY_URL);
			} else {
				restoreFromBundle(savedInstanceState);
			}

			// App-indexing fields of the base class: a deep link carrying the page URL as its
			// "url" query parameter, and webUrl set to EMPTY_WEB_URL.
			appUri = Uri.parse("android-app://com.jalnovan.foodApp/openArticle?url=" + mUrl);
			webUrl = EMPTY_WEB_URL;
			indexingTitle = "mako";

			// Turns on the base class's mSuppressAnalytics flag; this screen does its own
			// reporting in onResume.
			mSuppressAnalytics = true;

			initUI();


	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isFinishing()) {
			return;
		}

		if (mWebView != null) {
			mWebView.onResume();
		}

		// The flag is static and shared with other screens. The view is tracked only while the
		// flag is false, then it is set to true, so later resumes skip reporting until Back clears
		// it again.
		if (AnalyticsAPI.mReportToAnalytics == false) {
			mAnalyticsAPI.trackScreen(this, "Outbound", mUrl, mPartner);
			AnalyticsAPI.mReportToAnalytics = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mWebView != null) {
			mWebView.onPause();
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mWebView != null) {
			mWebView.loadUrl("about:blank");
			if (mWebView.getParent() instanceof ViewGroup) {
				((ViewGroup) mWebView.getParent()).removeView(mWebView);
			}
			mWebView.destroy();
		}

	};

	private void initUI() {
		setContentView(R.layout.article_webview_layout);
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The menu shadow layout is added over the whole content at full size.
		menuShadow = mInflater.inflate(R.layout.menu_shadow, null, false);
		addContentView(menuShadow, new android.view.ViewGroup.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		mProgressBar = (ProgressBar) findViewById(com.facebook.ads.R.id.progressBar);

		mWebView = (WebView) findViewById(R.id.articleWebview);
		hideableContentView = mWebView;

		// Remote debugging of web contents is turned on only in DEBUG developer mode, and only on
		// KitKat and later, where the static method exists.
		if (MakoBaseApplication.sDeveloperMode == Utils.DeveloperMode.DEBUG) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}

		}

		mShareButton = (Button) findViewById(R.id.shareButton);
		mShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String subject = ConfigDataMakoMobile
						.getTagInGroup(
								"defaults",
								"share-subject-prefix");
				String url = mUrl;

				// Without a URL, nothing is shared. Otherwise the URL is sent as plain text, with
				// the subject taken from the "webview-share-title" config tag.
				if (url == null) {
					return;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent
						.putExtra(
								Intent.EXTRA_SUBJECT,
								ConfigDataMakoMobile
										.getTagInGroup(
												"defaults",
												"webview-share-title"));
				shareIntent.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(Intent.createChooser(shareIntent, "שתף"));
			}
		});

		mForwardButton = (Button) findViewById(R.id.forwardButton);
		mForwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When there is forward history, the view navigates forward and the button shows
				// its enabled image. Otherwise the button only switches to its disabled image.
				if (mWebView.canGoForward()) {
					mWebView.goForward();
					mForwardButton.setBackgroundResource(R.drawable.webview_btn_forward);
				} else {
					mForwardButton.setBackgroundResource(R.drawable.webview_btn_forward_disabled);
				}
			}
		});

		Button mBackButton = (Button) findViewById(R.id.backButton);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back moves through the page history and closes the screen once the first page is
				// reached.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
			}
		});

		Button mExitButton = (Button) findViewById(R.id.exitButton);
		mExitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});


		Button mRefreshButton = (Button) findViewById(R.id.refreshButton);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWebView.reload();
			}
		});

		prepareWebView();

	}

	private void prepareWebView() {
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		// On API 21 and later, mixed content is allowed in compatibility mode and third-party
		// cookies are accepted for this view.
		if(android.os.Build.VERSION.SDK_INT >= 21) {
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(mWebView, true);
		}
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(true);

		mWebView.setWebViewClient(new MakoWebViewClient(
				new OnJavascriptStuff() {

					@Override
					public String getAppId() {
						return ConfigDataMakoMobile.sAppID;
					}

					@Override
					public String getDeviceId() {
						return ConfigDataMakoMobile.sDeviceID;
					}
				}, ArticleWebView.this) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url != null){
					// One fixed close-popup URL is handled by going back in history, and the
					// navigation is consumed.
					if(url.equals("https://www.facebook.com/plugins/close_popup.php")){
						view.goBack();
						return true;
					}else if(view.getHitTestResult() != null){
						// Hit-test types above 0 (UNKNOWN_TYPE) mean the WebView recorded a
						// touched element, so the navigation counts as a user tap.
						if(view.getHitTestResult().getType() > 0){
							mUserClicked = true;
						}else{
							mUserClicked = false;
						}
					}else{
						mUserClicked = false;
					}
					// For http/https URLs, the path is resolved and looked up in the router. A
					// redirect with no tap to an "ArticleViewer" page calls finish(), but
					// execution still falls through to the superclass. A "Webview" page returns
					// false so it loads in this view.
					if (url.startsWith("http:") || url.startsWith("https:")) { //external links
						String path = getMakoAbsolutePath(url);
						PageViewDetails pageDetails = App.sRoutingHandler.findScreen(path);
						if (pageDetails != null) {
							if (!mUserClicked && pageDetails.getPageType().equals("ArticleViewer")) { // navigation not started by a user tap
								finish();
							}
							if (pageDetails.getPageType().equals("Webview")) {
								return false;
							}
						}
					}else{ // mako internal links
						String path = getMakoAbsolutePath(url);
						PageViewDetails pageDetails = App.sRoutingHandler.findScreen(path);
						if (pageDetails != null && pageDetails.getPageType().equals("Webview")) {
							return false;
						}
					}
				}
				// Null URLs and pages that are unrouted or of another type fall through to
				// MakoWebViewClient's own handling.
				return super.shouldOverrideUrlLoading(view,url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The forward button image is refreshed at each page start, because the history
				// changes with every navigation.
				if (mWebView.canGoForward()) {
					mForwardButton.setBackgroundResource(R.drawable.webview_btn_forward);
				} else {
					mForwardButton.setBackgroundResource(R.drawable.webview_btn_forward_disabled);
				}
			}



			@Override
			public void onPageFinished(WebView view, String url) {
				if (mProgressBar != null)
					mProgressBar.setVisibility(View.GONE);

				// Cookies are flushed to persistent storage after each page finishes, before the
				// superclass handling runs.
				CookieSyncManager.getInstance().sync();
				CookieManager cookieManager = CookieManager.getInstance();
				String cookie = cookieManager.getCookie(url);

				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error, reported through this older callback signature, opens the base
				// class's error dialog with a fixed code.
				displayErrorDialog(
						1002, null,true);
			}
		});

		if (mProgressBar != null)
			mProgressBar.setVisibility(View.VISIBLE);
		Map<String, String> extraHeaders = new HashMap<>();
		extraHeaders.put("Referer", mReferer);
		mWebView.loadUrl(mUrl,extraHeaders);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Activity results go to mFBHandler only when it is set.
		if (mFBHandler != null)
			mFBHandler.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The URL is saved under the same key as the intent extra, and restoreFromBundle reads it
		// back from there.
		outState.putString(EXTRA_KEY_URL, mUrl);
	}

	@Override
	protected void restoreFromBundle(Bundle savedInstanceState) {
		super.restoreFromBundle(savedInstanceState);

		mUrl = savedInstanceState.getString(EXTRA_KEY_URL);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back clears the shared analytics flag and steps back through page history when it can.
		// At the first page, the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AnalyticsAPI.mReportToAnalytics = false;

			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public String getValueForReferer() {
		return mUrl;
	}

}
