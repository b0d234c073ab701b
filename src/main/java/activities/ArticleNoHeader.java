/*
 * Shows one article URL full screen in a web view with no title bar, optionally over a transparent
 * window, and lets embedded video take over the screen in landscape. onCreate reads the intent
 * extras, merges the optional ad unit into the ad configuration JSON, and finishes at once when no
 * URL was given. Otherwise prepareWebView configures the view and loads the page with a Referer
 * header. The chrome client adds the full-screen video view to rootLayout and removes it again.
 * onPause pauses the web view and forces any open video out of full screen, and onResume later
 * resumes the view.
 */
package activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import base.MakoLogger;
import base.OnJavascriptStuff;

import com.jalnovan.foodApp.R;

import infra.ConfigDataMakoMobile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.AdLib.AdsConfiguration;
import stuff.Widgets.MakoWebView;

 public class ArticleNoHeader extends MMActivity {

	 /**
	  * Intent extra keys. Without the URL the activity closes; the ad unit and the transparency
	  * flag are optional.
	  */
	 public static final String EXTRA_ARTICLE_URL = "article-url";
	 public static final String EXTRA_IU = "iu";
	 public static final String EXTRA_SET_TRANSPARENT = "set-transparent";

	 private String iu;
	 private String articleUrl;

	 /**
	  * Set in onPause and cleared in onResume, so webview.onResume runs only after this activity
	  * paused the view.
	  */
	 private boolean webviewPaused = false;
	 private MakoWebView webview;

	 private FrameLayout rootLayout;

	 /**
	  * Holds the custom view from the chrome client. It is non-null only while a video is shown
	  * full screen, and a second show request is refused while it is set.
	  */
	 private View embededVideoView;
	 /**
	  * Placeholder handed to the web view while a video loads. It is created once on first request
	  * and reused after that.
	  */
	 private View videoProgressView;
	 /**
	  * Callback from onShowCustomView that is told when the custom view goes away, so the page's
	  * player can leave full screen.
	  */
	 private WebChromeClient.CustomViewCallback customViewCallback;
	 private WebChromeClient webChromeClient;
	 private ProgressBar progressbar;

	 @SuppressLint("SetJavaScriptEnabled")
	 @Override
	 public void onCreate(Bundle aSavedInstanceState) {
		 super.onCreate(aSavedInstanceState);

		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 setContentView(R.layout.article_no_header_layout);

		 setContentView(R.layout.article_no_header_layout);
		 View disableTrasparentView = findViewById(R.id.disableTrasparentView);
		 // When set-transparent is true, the window background becomes transparent and the backing
		 // view is hidden, so the screen underneath shows through. Otherwise the backing view
		 // stays visible.
		 if (getIntent().getBooleanExtra(EXTRA_SET_TRANSPARENT, false)) {
			 getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			 disableTrasparentView.setVisibility(View.GONE);
		 } else {
			 disableTrasparentView.setVisibility(View.VISIBLE);
		 }
		 articleUrl = getIntent().getStringExtra(EXTRA_ARTICLE_URL);
		 iu = getIntent().getStringExtra(EXTRA_IU);
		 // A null URL leaves nothing to show, so the activity finishes without building the web
		 // view.
		 if (articleUrl != null) {
			// Ad data is built only when the base class has none yet. The default category config
			// has its "iu" field set to the passed ad unit: {"iu":"a"} with extra "b" becomes
			// {"iu":"b"}. loadMaavaron is then called. If parsing fails, the trace is printed and
			// the page still loads.
			if (mAdData==null) {
				mAdData = AdsConfiguration.getConfigValue("defaultMakoCatDFP");
				if (iu != null && iu.length() > 0) {
						try {
							JSONObject jsonData = new JSONObject(mAdData);
							jsonData.put("iu", iu);

							mAdData = jsonData.toString();
							loadMaavaron();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			}

			 prepareWebView();

		 } else {
			 finish();
		 }
	 }

	 private void prepareWebView() {
		 rootLayout = (FrameLayout) findViewById(R.id.rootLayout);

		 webview = (MakoWebView) findViewById(R.id.webview);
		 progressbar = (ProgressBar) findViewById(com.facebook.ads.R.id.progressBar);
		 // On API 21 and later, mixed HTTP/HTTPS content is allowed in compatibility mode and
		 // third-party cookies are accepted for this view.
		 WebSettings webSettings = webview.getSettings();
		 webSettings.setJavaScriptEnabled(true);
		 if(android.os.Build.VERSION.SDK_INT >= 21) {
			 webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			 CookieManager cookieManager = CookieManager.getInstance();
			 cookieManager.setAcceptThirdPartyCookies(webview, true);
		 }
		 webSettings.setLoadsImagesAutomatically(true);
		 webSettings.setSupportZoom(true);
		 webSettings.setLoadWithOverviewMode(true);
		 webSettings.setBuiltInZoomControls(true);
		 webSettings.setAllowFileAccess(true);
		 webSettings.setDomStorageEnabled(true);
		 webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		 // Color 0 is fully transparent ARGB, so a transparent window set in onCreate stays
		 // visible behind the page.
		 webview.setBackgroundColor(0);
		 webChromeClient = new WebChromeClient() {

			 @Override
			 public void onShowCustomView(View view,
										  WebChromeClient.CustomViewCallback callback) {
				 super.onShowCustomView(view, callback);
				 // Enters full screen first. If a video view is already attached, the new one is
				 // refused by calling its callback at once, so at most one custom view exists.
				 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				 if (ArticleNoHeader.this.embededVideoView != null) {
					 callback.onCustomViewHidden();
					 return;
				 }

				 ArticleNoHeader.this.embededVideoView = view;
				 ArticleNoHeader.this.customViewCallback = callback;

				 // The video view fills rootLayout on a black background and is added above the
				 // web view.
				 ArticleNoHeader.this.embededVideoView
						 .setLayoutParams(new FrameLayout.LayoutParams(
								 FrameLayout.LayoutParams.MATCH_PARENT,
								 FrameLayout.LayoutParams.MATCH_PARENT));
				 ArticleNoHeader.this.embededVideoView
						 .setBackgroundColor(Color.BLACK);
				 ArticleNoHeader.this.rootLayout
						 .addView(ArticleNoHeader.this.embededVideoView);
				 // An empty click listener makes the video view consume taps, so they do not reach
				 // the page beneath it.
				 ArticleNoHeader.this.embededVideoView
						 .setOnClickListener(new OnClickListener() {

							 @Override
							 public void onClick(View v) {

							 }
						 });

				 // Landscape is forced while the video is full screen; onHideCustomView switches
				 // back to portrait.
				 ArticleNoHeader.this
						 .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			 };

			 @Override
			 public View getVideoLoadingProgressView() {
				 if (ArticleNoHeader.this.videoProgressView == null) {
					 ArticleNoHeader.this.videoProgressView = new View(
							 ArticleNoHeader.this);
				 }

				 return ArticleNoHeader.this.videoProgressView;
			 };

			 @Override
			 public void onHideCustomView() {
				 super.onHideCustomView();
				 // Leaves full screen and forces portrait before removing the video view. A
				 // removal error is logged and swallowed, so the field is still reset to null.
				 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

				 ArticleNoHeader.this
						 .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				 if (ArticleNoHeader.this.embededVideoView != null) {
					 ArticleNoHeader.this.embededVideoView.setVisibility(View.GONE);
					 try {
						 ArticleNoHeader.this.rootLayout
								 .removeView(ArticleNoHeader.this.embededVideoView);
					 } catch (Exception e) {
						 e.printStackTrace();
						 MakoLogger.error("ERROR", e.getMessage());
					 }
					 ArticleNoHeader.this.embededVideoView = null;
				 }
				 // If no custom view was ever shown, customViewCallback is null; the resulting
				 // NullPointerException is caught and logged.
				 try {
					 ArticleNoHeader.this.customViewCallback.onCustomViewHidden();
				 } catch (NullPointerException npe) {
					 npe.printStackTrace();
					 MakoLogger.error("ERROR", npe.getMessage());
				 }
			 };

			 @Override
			 public void onCloseWindow(WebView window) {
				 super.onCloseWindow(window);
			 };

		 };
		 webview.setWebChromeClient(webChromeClient);
		 // The client gets the app and device ids from the static fields of ConfigDataMakoMobile
		 // through OnJavascriptStuff.
		 webview.setWebViewClient(new MakoWebViewClient(
				 new OnJavascriptStuff() {

					 @Override
					 public String getAppId() {
						 return ConfigDataMakoMobile.sAppID;
					 }

					 @Override
					 public String getDeviceId() {
						 return ConfigDataMakoMobile.sDeviceID;
					 }
				 }, ArticleNoHeader.this) {
			 @Override
			 public void onReceivedError(WebView view,
										 WebResourceRequest request, WebResourceError error) {
				 super.onReceivedError(view, request, error);
			 }

			 @Override
			 public boolean shouldOverrideUrlLoading(WebView view,
													 String aUrl) {
				 return super.shouldOverrideUrlLoading(view, aUrl);
			 };


			 @Override
			 public void onLoadResource(WebView view, String url) {
				 super.onLoadResource(view, url);

				 // The progress bar is hidden at the first loaded resource, so it shows only until
				 // content starts arriving.
				 if (progressbar != null)
					 progressbar.setVisibility(View.GONE);
			 }

			 // This override has an empty body and calls no superclass method, so the inherited
			 // page-start handling does not run here.
			 @Override
			 public void onPageStarted(WebView view, String url, Bitmap favicon) {


			 }

			 @Override
			 public void onPageFinished(WebView view, String url) {
				 if (progressbar != null)
					 progressbar.setVisibility(View.GONE);
				 super.onPageFinished(view, url);
			 }

		 });

		 // The bar shown here is hidden by onLoadResource or onPageFinished.
		 if (progressbar != null)
			 progressbar.setVisibility(View.VISIBLE);
		 Map<String, String> extraHeaders = new HashMap<>();
		 // mReferer comes from the base class and is sent as the Referer header of the first
		 // request only.
		 extraHeaders.put("Referer", mReferer);
		 webview.loadUrl(articleUrl, extraHeaders);
	 }


     @Override
     protected void onResume() {
		 super.onResume();

		 if (isFinishing()) {
			 return;
		 }
		 if (webview != null && webviewPaused) {
			 webviewPaused = false;
			 webview.onResume();
		 }
	 }

	 @Override
	 public void onPause() {
		 // The flag is set before pausing. loadOnceAfterResume clears it again only when
		 // maavaronHasLoaded is true.
		 loadOnceAfterResumeDone = true;
		 super.onPause();
		 if (webview != null) {
			 webviewPaused = true;
			 webview.onPause();
		 }
		 // A video still shown full screen is closed on pause, which restores portrait and
		 // detaches the video view.
		 if (embededVideoView != null) {
			 webChromeClient.onHideCustomView();
		 }
	 }

	 @Override
	 protected void onDestroy() {
		 super.onDestroy();

		 // The view loads a blank page, is detached from its parent, and only then is destroyed,
		 // because a destroyed web view must not be used again.
		 if (webview != null) {
			 webview.loadUrl("about:blank");
			 if (webview.getParent() instanceof ViewGroup) {
				 ((ViewGroup) webview.getParent()).removeView(webview);
			 }
			 webview.destroy();
		 }
	 }

	 @Override
	 protected void loadOnceAfterResume() {
		 // The flag is reset only when it is set and the ad has already loaded; otherwise it stays
		 // as it is.
		 if (loadOnceAfterResumeDone && maavaronHasLoaded) {	//if ad's are loaded - dont load them for second time
			 loadOnceAfterResumeDone = false;
		 }
	 }

	 @Override
	 protected void clearAds() {
		 super.clearAds();

		 // Sets the flag again after the base class clears the ads, so loadOnceAfterResume sees
		 // it.
		 loadOnceAfterResumeDone = true;
	 }
 }
