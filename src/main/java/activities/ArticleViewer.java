/*
 * Shows one article's page in a web view and lets the page fill in the rest of the screen's state.
 * onCreate reads the ArticleData extra, builds the optional vote widget, configures the web view
 * and loads the URL. The page then calls PageInterface from the web view's background thread, and
 * each call hands its value to the UI thread. The content id and channel id can arrive in either
 * order, so both call loadVote, which requests the vote only once both are known. setShareFields
 * builds the share link and reveals the share button, and onDestroy tears the web view down.
 */
package activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalnovan.foodApp.R;

import base.App;
import base.ArticlesHandler;
import base.OnJavascriptStuff;
import infra.ConfigDataMakoMobile;
import objects.ArticleData;
import stuff.Utils.Utils;
import widgets.ArticleVoteHandler;
import widgets.CustomTextView;

/**
 * The article screen: the article's page in a web view with MakoWebViewClient. The page tells the
 * screen its channel, content id and ad data through the "Android" interface; a link in the page
 * is routed again, and the light box opens from the page's bridge. Extras: "article-data"
 * (ArticleData), "partner" and "referer".
 */
public class ArticleViewer extends MMActivity {

	public static final String EXTRA_KEY_ARTICLE_DATA = "article-data";

	/**
	 * Set once in onCreate; after onCreate's checks pass it and its URL are non-null, which
	 * getArticleUrl relies on.
	 */
	public ArticleData mArticleData;
	public boolean mWebviewLoaded;
	public boolean mWebviewStarted;
	public boolean mIsWebViewFullyLoaded;

	private WebView mWebView;
	private String mMakoCatDFP;
	private String mShareUrl;
	/**
	 * Stays null until the page calls setVcmID, which keeps both the favorite refresh in onResume
	 * and loadVote idle.
	 */
	private String mVcmId;
	private ArticleVoteHandler mVoteHandler;
	private FrameLayout mVoteBubble, mVoteOptions;
	/**
	 * The content id whose vote was last requested; if the page reports the same id again,
	 * loadVote does not download its vote a second time.
	 */
	private String mVoteVcmId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If finish was already requested during the base onCreate, no view or web view is built.
		if (isFinishing()) {
			return;
		}
		mArticleData = (ArticleData) getIntent().getSerializableExtra(EXTRA_KEY_ARTICLE_DATA);
		// Without article data or a URL there is nothing to load, so the screen closes before any
		// view is touched.
		if (mArticleData == null || mArticleData.getUrl() == null) {
			finish();
			return;
		}
		if (mArticleData.isKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (mArticleData.getAdData() != null) {
			// The extra's ad data is only a starting value; setMakoCatDFP replaces it once the
			// page reports its own.
			mAdData = mArticleData.getAdData();
		}
		webUrl = Uri.parse(mArticleData.getUrl());
		appUri = Uri.parse("android-app://com.jalnovan.foodApp/openArticle?url=" + mArticleData.getUrl());

		initUI(R.layout.article_viewer_layout, true);
		// The share button stays hidden until setShareFields has a link to share.
		if (mShareBtn != null) {
			mShareBtn.setVisibility(View.GONE);
			mShareBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareArticle();
				}
			});
		}

		// The vote widget exists only when the configuration enables it; otherwise mVoteHandler
		// stays null and loadVote never requests anything.
		if (App.sArticleVoteOptionUIDetails != null && App.sArticleVoteOptionUIDetails.isEnableArticleVoteOptions()) {
			initVote();
		}

		mWebView = (WebView) findViewById(R.id.articleWebview);
		hideableContentView = mWebView;
		WebSettings settings = mWebView.getSettings();
		// JavaScript must be on for the page's script to reach the interface registered below.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		// The page's script reaches PageInterface under the name "Android"; onDestroy removes it
		// by the same name.
		mWebView.addJavascriptInterface(new PageInterface(), "Android");
		// The two getters read the static configuration fields each time they are called, so they
		// see values set after this screen opened.
		mWebView.setWebViewClient(new MakoWebViewClient(new OnJavascriptStuff() {
			@Override
			public String getAppId() {
				return ConfigDataMakoMobile.sAppID;
			}

			@Override
			public String getDeviceId() {
				return ConfigDataMakoMobile.sDeviceID;
			}
		}, this));
		mWebView.loadUrl(mArticleData.getUrl());
	}

	/**
	 * The share link is the article's address with the parameters the configuration removes from
	 * shared links; once it is known, the header's share button shows.
	 */
	public void setShareFields() {
		String url = Utils.getMakoWebAbsolutePath(getArticleUrl(), ConfigDataMakoMobile.getTagInGroup("sources", "web-domain"));
		if (App.sShareArticleParams != null) {
			url = Utils.removeParamsFromAbsolutePath(url, App.sShareArticleParams.getParamsToRemove());
		}
		mShareUrl = url;
		if (mShareBtn != null) {
			mShareBtn.setVisibility(View.VISIBLE);
		}
	}

	/** The vote's bubble shows once the page's vote has loaded; a tap opens its options over the screen. */
	private void initVote() {
		mVoteBubble = (FrameLayout) findViewById(R.id.voteBubble);
		mVoteOptions = (FrameLayout) findViewById(R.id.voteOptions);
		// The listener keeps the bubble in step with the vote: it is shown with fresh text after a
		// successful download, hidden on failure, and its text is refreshed after the options
		// close or a vote is cast.
		mVoteHandler = new ArticleVoteHandler(mVoteBubble, (CustomTextView) findViewById(R.id.voteBubbleText), mVoteOptions, this,
				mArticleData.getUrl(), new ArticleVoteHandler.VoteOptionListener() {
			@Override
			public void successfullyDownloadVoteOptionsFromService() {
				mVoteHandler.setBubbleText();
				mVoteBubble.setVisibility(View.VISIBLE);
			}

			@Override
			public void failedToDownloadVoteOptionsFromService() {
				mVoteBubble.setVisibility(View.GONE);
			}

			@Override
			public void closed() {
				mVoteHandler.setBubbleText();
			}

			@Override
			public void voted() {
				mVoteHandler.setBubbleText();
			}
		});
		mVoteBubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mVoteHandler.displayOptions(ArticleViewer.this);
			}
		});
	}

	/** Asks once per page for its vote, when both its content id and its channel are known. */
	private void loadVote() {
		// Needs the handler, a content id different from the last one requested, and a non-empty
		// channel id. For example, setVcmID("a") arriving before the channel skips the request;
		// setChannelID then requests "a"; a repeated setVcmID("a") is skipped.
		if (mVoteHandler != null && mVcmId != null && !mVcmId.equals(mVoteVcmId)
				&& mChannelServiceGuid != null && mChannelServiceGuid.length() > 0) {
			// The id is recorded before the download starts, so a second call that arrives
			// meanwhile does not request it again.
			mVoteVcmId = mVcmId;
			mVoteHandler.downloadVoteOptionsFromService(mVcmId, mChannelServiceGuid);
		}
	}

	private void shareArticle() {
		// Nothing can be shared until setShareFields has run.
		if (mShareUrl == null) {
			return;
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// The subject is the header title when it has text, else the configured default share
		// title.
		share.putExtra(Intent.EXTRA_SUBJECT, mHeaderTitle != null && mHeaderTitle.getText().length() > 0
				? mHeaderTitle.getText().toString() : ConfigDataMakoMobile.getTagInGroup("defaults", "webview-share-title"));
		share.putExtra(Intent.EXTRA_TEXT, mShareUrl);
		startActivity(Intent.createChooser(share, getString(R.string.share)));
	}

	/** The page's ad data (JSON), or null until the page gives it. */
	public String getMakoCatDFP() {
		return mMakoCatDFP;
	}

	public String getPresentationArticle() {
		return mPresentationArticle;
	}

	/**
	 * Throws NullPointerException if called before onCreate has set mArticleData.
	 */
	public String getArticleUrl() {
		return mArticleData.getUrl();
	}

	public String getShareUrl() {
		return mShareUrl;
	}

	@Override
	protected void onResume() {
		// Pairs with onPause, which pauses the web view while the screen is not in front.
		super.onResume();
		if (mWebView != null) {
			mWebView.onResume();
		}
		// the recipe may have been added or removed on another screen meanwhile
		if (mFavoriteBtn != null && mVcmId != null) {
			mFavoriteBtn.setSelected(ArticlesHandler.isArticleInFavoriteList(mVcmId));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		// The web view is emptied, its bridge is removed, and it is detached from its parent
		// before destroy, since WebView.destroy expects the view to be out of the view tree.
		// Setting the field to null makes the checks in onResume, onPause and onKeyDown skip it.
		super.onDestroy();
		if (mWebView != null) {
			mWebView.loadUrl("about:blank");
			mWebView.removeJavascriptInterface("Android");
			if (mWebView.getParent() instanceof ViewGroup) {
				((ViewGroup) mWebView.getParent()).removeView(mWebView);
			}
			mWebView.destroy();
			mWebView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open vote options panel, then steps back through the page's
		// history, and only then leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mVoteOptions != null && mVoteOptions.getVisibility() == View.VISIBLE) {
			// mVoteOptions is set only in initVote, together with mVoteHandler, so the handler is
			// non-null here.
			mVoteHandler.bgCloseAnimation();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** What the article page tells the screen (MakoWebViewClient asks for it). */
	private class PageInterface {

		/**
		 * JavascriptInterface methods run on the web view's own background thread, so every change
		 * to a view is posted with runOnUiThread.
		 */
		@JavascriptInterface
		public void setChannelName(final String name) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null or empty name leaves the header unchanged.
					if (mHeaderTitle != null && name != null && name.length() > 0) {
						mHeaderChannelName = name;
						setHeaderTitleTextAndStyle(name);
						mHeaderTitle.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		@JavascriptInterface
		public void setVcmID(final String vcmId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Each reported id tracks a screen view, even when the page reports the same
					// id twice.
					mAnalyticsAPI.trackScreenByVcmId(vcmId, "Article", Uri.parse(getArticleUrl()).getPath(), mPartner);
					mVcmId = vcmId;
					// The favorite button holds the content id in its tag and is shown only when
					// favorites are enabled.
					if (mFavoriteBtn != null && App.sFavoritesProperties != null && App.sFavoritesProperties.isEnableFavorites()) {
						mFavoriteBtn.setTag(vcmId);
						mFavoriteBtn.setSelected(ArticlesHandler.isArticleInFavoriteList(vcmId));
						mFavoriteBtn.setVisibility(View.VISIBLE);
					}
					loadVote();
				}
			});
		}

		@JavascriptInterface
		public void setMakoCatDFP(final String json) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The page's JSON replaces the extra's ad data before the bottom ad loads.
					mMakoCatDFP = json;
					mAdData = json;
					loadBottomAd();
				}
			});
		}

		@JavascriptInterface
		public void setPresentationArticle(String presentationArticle) {
			// Stored directly on the bridge thread; getPresentationArticle reads it.
			mPresentationArticle = presentationArticle;
		}

		@JavascriptInterface
		public void setChannelID(String channelId) {
			// The field is written on the bridge thread, while loadVote, which reads it, is posted
			// to the UI thread.
			mChannelServiceGuid = channelId;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadVote();
				}
			});
		}

		@JavascriptInterface
		public void setHeaderChannelID(String headerChannelId) {
			mHeaderChannelID = headerChannelId;
		}
	}
}
