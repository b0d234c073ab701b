package activities;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.App;
import base.OnJavascriptStuff;
import base.PushNotificationHandler;

import com.jalnovan.foodApp.R;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;
import infra.DataParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import listeners.IDownloadNotificationFromServiceListener;
import listeners.IRegisterToPushNotificationListener;

import objects.Channel;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;
import stuff.Widgets.MakoWebView;

import video.FeedrollView;
import widgets.ViewFlipper;

/**
 * Lobby screen: list with header and footer, pull-to-refresh, news ticker, live-news button
 * flipper, a config-driven web banner and monster banners inserted between channel items.
 */
public class LobbyActivity extends MMActivity implements
        SensorEventListener
        , FeedrollView.IFeedrollListener {
    public ExpandableListView mListView;
    public LinearLayout hp_headerContainer;
    private boolean mDownloadHomepageCompleted = false;
    public Channel mCurrentChannel;
    private View TickerLayout;
    protected SwipeRefreshLayout swipeLayout;
    private View hpHeader;
    public View iframeLayout;

    private boolean mRefreshButtonClicked = false;
    private RelativeLayout mTickerToHide;

    private Button mBtnNews, mBtnLiveNews;
    private ViewFlipper mNewsButtonFlipper;
    private Timer mNewsButtonFlipperTimer;
    private TimerTask mNewsButtonFlipperTimerTask;

    private String newsFlashesResponse;
    private HorizontalScrollView mHorizontalScrollView;
    private LinearLayout mHorizontalScrollViewLayout;
    private NewsFlashManager mNewsFlashManager;

    private void createSmartCarouselBannerWebview() {
        final String smart_carousel_banner = ConfigDataMakoMobile.getTagInGroup("sources", "smart_carousel_banner");

        // Without the config tag no banner is built and iframeLayout stays null.
        if (smart_carousel_banner != null) {
            iframeLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.teezer_iframe, null);
            final MakoWebView mWebView = (MakoWebView) iframeLayout.findViewById(R.id.teezer);
            final ProgressBar progressBar = (ProgressBar) iframeLayout.findViewById(R.id.progressBar);
            mWebView.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
            }
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.getSettings().setSupportZoom(false);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setBuiltInZoomControls(false);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);

            final MakoWebViewClient client = new MakoWebViewClient(new OnJavascriptStuff() {

                @Override
                public String getAppId() {
                    return ConfigDataMakoMobile.sAppID;
                }

                @Override
                public String getDeviceId() {
                    return ConfigDataMakoMobile.sDeviceID;
                }
            }, this) {

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    return super.shouldOverrideUrlLoading(webView, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    // The progress bar is hidden by whichever comes first: the first resource
                    // load, page finish or onLoaded.
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);

                    super.onPageFinished(view, url);

                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                }
            };

            client.setOnLoaded(new MakoWebViewClient.IWebviewLoaded() {
                @Override
                public void onLoaded() {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);

                }
            });

            mWebView.setWebViewClient(client);
            HashMap<String, String> extraHeaders = new HashMap<>();
            // The banner starts collapsed at 0 dp. It only gets a height in onIframeReady.
            int height = Utils.convertDipToPixels(getApplicationContext(), Integer.parseInt("0"));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
            params.height = height;
            mWebView.setLayoutParams(params);


            client.setIframeReadyListener(new MakoWebViewClient.IframeReadyListener() {
                @Override
                public void onIframeReady(boolean result) {
                    final String smartBannerHeightDefault = ConfigDataMakoMobile.getTagInGroup("defaults", "smart_carousel_banner_height");

                    // It expands only when the iframe reports success and the configured height is
                    // non-empty. A non-numeric value makes Integer.parseInt throw
                    // NumberFormatException.
                    if (result) {
                        if (smartBannerHeightDefault != null && !smartBannerHeightDefault.equals("")) {
                            int heightPixels = Utils.convertDipToPixels(getApplicationContext(), Integer.parseInt(smartBannerHeightDefault));
                            params.height = heightPixels;
                            mWebView.setLayoutParams(params);
                        }
                    }
                }
            });

            mWebView.loadUrl(smart_carousel_banner, extraHeaders);
            mWebView.setTag(true);
            // This is a static field, so it applies to every MakoWebView, not just this banner.
            MakoWebView.disallowInterceptTouch = true;
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                float downX = 0;
                float downY = 0;

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {

                    // Only DOWN, UP and POINTER_UP reach the distance check. DOWN itself measures
                    // zero distance, so it never scrolls.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            break;
                        default:
                            return false;
                    }

                    // Horizontal movement over 100 px is tested first, so a diagonal swipe with a
                    // large horizontal part never scrolls the list. Only vertical swipes over 100
                    // px move the list by one position.
                    if (Math.abs(downX - event.getX()) > 100) {

                        if (downX < event.getX()) {
                            //swipe right
                        } else if (downX > event.getX()) {
                            //swipe left
                        }
                    } else if (Math.abs(downY - event.getY()) > 100) {
                        if (downY < event.getY()) {
                            //swipe down
                            mListView.smoothScrollByOffset(-1);
                        } else if (downY > event.getY()) {
                            //swipe up
                            mListView.smoothScrollByOffset(1);
                        }
                    }
                    // Returning false always lets the web view handle the touch as well.
                    return false;
                }
            });

            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void addMonsterBanner(XmlHashtable item) {
        ArrayList<XmlHashtable> childAds = (ArrayList<XmlHashtable>) item.get("Ad");
        ArrayList<XmlHashtable> childItems = (ArrayList<XmlHashtable>) item.get("Item");
        ArrayList<XmlHashtable> mergedItemAds;

        // A threshold above zero is required because it is the divisor below. The channel also
        // needs more items than the threshold, so 3 items with a threshold of 3 get no banner.
        if (childItems != null && childItems.size() > App.sMonsterBannerDetails.getDisplayAfterXItems() && App.sMonsterBannerDetails.getDisplayAfterXItems() > 0) {

            if (childAds == null) {
                childAds = new ArrayList<XmlHashtable>();
                // The new list is stored back into the channel so the banners added below are
                // visible under "Ad".
                item.put("Ad", childAds);
            }

            mergedItemAds = mergeItemsAndAdsOfChannel(item);

            // Example: with getDisplayAfterXItems() = 3 and 7 items, the quota is 7 / 3 = 2
            // banners.
            int numOfMonsterBanners = childItems.size() / App.sMonsterBannerDetails.getDisplayAfterXItems();
            int bannerCounter = 0;
            int itemCounter = 0;

            ArrayList<XmlHashtable> mergeItemCopy = new ArrayList<XmlHashtable>(mergedItemAds);

            // The loop walks a copy so that banners inserted into mergedItemAds are neither
            // counted as items nor revisited. It stops once bannerCounter exceeds the quota. The i
            // + 1 check means no banner is ever placed after the last entry.
            for (int i = 0; i < mergeItemCopy.size() && (bannerCounter <= numOfMonsterBanners); i++) {
                if (!((Boolean) mergeItemCopy.get(i).get("isAd"))) {
                    itemCounter++;
                }

                if (itemCounter == App.sMonsterBannerDetails.getDisplayAfterXItems() && i + 1 < mergeItemCopy.size()) {
                    XmlHashtable monsterBanner = createMansterBanner();
                    childAds.add(monsterBanner);
                    mergedItemAds.add(i + 1, monsterBanner);
                    itemCounter = 0;
                    bannerCounter++;
                }
            }

            // The entries are the same objects held in the channel's "Item" and "Ad" lists.
            // Renumbering here rewrites their child_position values to the merged order, banners
            // included.
            fixItemsAndAdsPosition(mergedItemAds);

        }
    }

    private ArrayList<XmlHashtable> mergeItemsAndAdsOfChannel(XmlHashtable channelInfo) {
        ArrayList<XmlHashtable> childAds = (ArrayList<XmlHashtable>) channelInfo.get("Ad");
        ArrayList<XmlHashtable> childItems = (ArrayList<XmlHashtable>) channelInfo.get("Item");
        ArrayList<XmlHashtable> mergedItemAds;
        int childCount = 0;

        if (childAds != null) {
            mergedItemAds = new ArrayList<XmlHashtable>(childItems.size() + childAds.size());
        } else {
            mergedItemAds = new ArrayList<XmlHashtable>(childItems.size());
        }

        // Requires a non-null "Item" list and an Integer "child_position" on every item and ad.
        for (childCount = 0; childCount < childItems.size(); childCount++) {
            XmlHashtable childItem = childItems.get(childCount);
            // addMonsterBanner casts this flag to Boolean for every merged entry, so every entry
            // has to pass through here first.
            childItem.put("isAd", false);
            // Entries are inserted at min(child_position, current size), so an out-of-range
            // position just appends. Items go in first, and ads are then inserted by position,
            // shifting items right. Example: items at 0, 1, 2 and an ad at 1 give item0, ad,
            // item1, item2.
            mergedItemAds.add(Math.min(((Integer) childItem.get("child_position")).intValue(), mergedItemAds.size()), childItem);
        }

        if (childAds != null) {
            for (childCount = 0; childCount < childAds.size(); childCount++) {
                XmlHashtable childItem = childAds.get(childCount);
                childItem.put("isAd", true);
                mergedItemAds.add(Math.min(((Integer) childItem.get("child_position")).intValue(), mergedItemAds.size()), childItem);
            }
        }

        return mergedItemAds;
    }

    private XmlHashtable createMansterBanner() {
        XmlHashtable banner = new XmlHashtable();
        banner.put("Height", App.sMonsterBannerDetails.getBannerHeight());
        banner.put("Width", App.sMonsterBannerDetails.getBannerWidth());
        banner.put("Type", "sponsored_monster");
        banner.put("URL", App.sMonsterBannerDetails.getBannerUrl());
        return banner;
    }

    private void fixItemsAndAdsPosition(ArrayList<XmlHashtable> channelAds) {
        for (int i = 0; i < channelAds.size(); i++) {
            channelAds.get(i).put("child_position", i);
        }
    }


    private void checkLiveBroadcast() {
        if (App.hasLiveBroadcast()) {

            // The null check prevents a second timer while one is already flipping. The first flip
            // comes after 1 s, then every 5 s.
            if (mNewsButtonFlipper == null) {
                mNewsButtonFlipper = new ViewFlipper(mBtnLiveNews, mBtnNews);
                mNewsButtonFlipperTimer = new Timer();
                mNewsButtonFlipperTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's background thread, so the animation is
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The flipper may have been nulled by stopNewsButtonFlipper
                                // between scheduling and running.
                                if (mNewsButtonFlipper != null) {
                                    mNewsButtonFlipper.startAnimation();
                                }
                            }
                        });
                    }
                };

                mNewsButtonFlipperTimer.schedule(mNewsButtonFlipperTimerTask, 1000, 5000);
            }
        } else {
            stopNewsButtonFlipper();
            initNewsButton();
        }
    }


    private void stopNewsButtonFlipper() {
        if (mNewsButtonFlipper != null) {
            mNewsButtonFlipper.stopAnimation();
            mNewsButtonFlipperTimerTask.cancel();
            // A cancelled Timer cannot be scheduled again. Nulling the flipper makes
            // checkLiveBroadcast build a new Timer next time.
            mNewsButtonFlipperTimer.cancel();
            mNewsButtonFlipper = null;
        }
    }

    private void initNewsButton() {
        if (mBtnLiveNews != null) {
            mBtnNews.setVisibility(View.VISIBLE);
            mBtnLiveNews.setVisibility(View.GONE);
        }
    }

    private void initUI() {
        super.initUI(R.layout.homepage, true);
        mRootContainer = (FrameLayout) findViewById(R.id.activityRoot);
        initListUI();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup emptyFooter = (ViewGroup) inflater.inflate(R.layout.lobby_empty_footer, null, false);
        // A posted runnable on a view that is not attached yet runs once the footer is attached to
        // the list.
        emptyFooter.post(new Runnable() {
            @Override
            public void run() {
                emptyFooter.findViewById(R.id.footer_view).setBackgroundColor(Color.WHITE);
            }
        });

        mListView.addFooterView(emptyFooter);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hpHeader = (View) inflater.inflate(R.layout.hp_header, null, false);

        hp_headerContainer = (LinearLayout) hpHeader.findViewById(R.id.hp_headerContainer);
        // Headers precede list items, so position 0 in scrollToSearchBar is this header.
        mListView.addHeaderView(hpHeader);

        initTickerAndLiveNewsBtn();
        initRefreshButton();

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.loader1, R.color.loader2, R.color.loader3, R.color.loader4);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads without a dialog, while the refresh button passes true.
                refreshButtonClicked(false);
                if (mIsHomepage) {
                    mAnalyticsAPI.trackScreen(LobbyActivity.this, "Homepage", mFriendlyUrl, "Partner=RefreshPage");
                } else {
                    mAnalyticsAPI.trackScreen(LobbyActivity.this, "LobbyActivity", mFriendlyUrl, "Partner=RefreshPage");
                }
                AnalyticsAPI.mReportToAnalytics = true;
            }
        });
    }

    protected String getGuid() {
        // Requires mCurrentChannel to be set.
        return mCurrentChannel.mGuid;
    }

    private void initTickerAndLiveNewsBtn() {
        TickerLayout = findViewById(R.id.tickerLayout);
        if (TickerLayout != null) {
            TickerLayout.setVisibility(View.GONE);
        }
    }

    private void getNewsTicker() {
        String newsFlashesUrl = ConfigDataMakoMobile.getTagInGroup("sources", "news-flashes");
        Utils.getStringAsync(newsFlashesUrl, this, true, new AsyncHTTPStringResponseHandler() {
            @Override
            public void onSuccess(String response) {
                newsFlashesResponse = response;
                DataParser dataParser = new DataParser(newsFlashesResponse);
                ArrayList<XmlHashtable> newsFlashes = dataParser.queryWithXPath("//channel/item", true);
                handleNewsFlashes(newsFlashes);
                if (mNewsFlashManager != null)
                    mNewsFlashManager.start();
            }

            @Override
            public void onFailure(String response) {
            }
        });
    }

    private void handleNewsFlashes(final ArrayList<XmlHashtable> newsflashes) {
        // The old manager is stopped before it is replaced, so only one ticker runs. If either
        // scroll view is null, no manager is created and start is skipped.
        if (mNewsFlashManager != null) {
            mNewsFlashManager.stop();
            mNewsFlashManager = null;
        }

        if (mHorizontalScrollView != null && mHorizontalScrollViewLayout != null)
            mNewsFlashManager = new NewsFlashManager(this, newsflashes, mHorizontalScrollView, mHorizontalScrollViewLayout);
    }

    private void onBtnLiveNewsClicked() {
        // The "stream-url-hls" tag is used when Utils.isIceCreamSandwichLevel() is true; otherwise
        // "stream-url" is used.
        String strStreamUrl = Utils.isIceCreamSandwichLevel() ? ConfigDataMakoMobile.getTagInGroup("news-video", "stream-url-hls") : ConfigDataMakoMobile.getTagInGroup("news-video", "stream-url");
        startVideoActivity("", ConfigDataMakoMobile.getTagInGroup("news-video", "video-id"), strStreamUrl,
                ConfigDataMakoMobile.getTagInGroup("news-video", "channel-id"), null, ConfigDataMakoMobile.getTagInGroup("news-video", "gallery-id"));
    }

    private void initRefreshButton() {
        mRefreshDataButton = (Button) findViewById(R.id.btn_update_homepage);
        mRefreshDataButton.setVisibility(View.GONE);

        mRefreshDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButtonClicked(true);
                if (mIsHomepage) {
                    mAnalyticsAPI.trackScreen(LobbyActivity.this, "Homepage", mFriendlyUrl, "Partner=LastUpdate");
                } else {
                    mAnalyticsAPI.trackScreen(LobbyActivity.this, "LobbyActivity", mFriendlyUrl, "Partner=LastUpdate");
                }
                AnalyticsAPI.mReportToAnalytics = true;
            }
        });
    }

    private void refreshButtonClicked(boolean withDialog) {
        mRefreshButtonClicked = true;
        // The flags are reset and old ads cleared before the download starts, so the new data is
        // not mixed with stale ads.
        mNewDataExistOnServer = false;
        mRefreshDataButton.setVisibility(View.GONE);

        if (mTickerToHide != null) {
            mTickerToHide.setVisibility(View.VISIBLE);
        }

        dismissProgressInLoadDataDone = true;
        clearAds();

        // App.sEnableLobbyJson selects the lobby JSON source over the homepage data.
        if (!App.sEnableLobbyJson) {
            downloadHpData(withDialog);
        } else {
            downloadLobbyData(withDialog);
        }
        reportMetrics();
    }

    @Override
    public void scrollToSearchBar() {
        if (mListView != null) {
            mListView.setSelection(0);
        }
    }

    private void initPushNotificationManager() {
        App.mPushNotificationManager = new PushNotificationHandler(this, new IDownloadNotificationFromServiceListener() {
            @Override
            public void onDownloadSuccess() {
                // Registration is attempted on both download success and failure, but only while
                // isFirstTimeUsingApp holds.
                if (Utils.isFirstTimeUsingApp(LobbyActivity.this)) {
                    registerToPushNotification();
                }
            }

            @Override
            public void onDownloadFailed() {
                //failed and register to default
                if (Utils.isFirstTimeUsingApp(LobbyActivity.this)) {
                    registerToPushNotification();
                }
            }
        });
    }

    private void registerToPushNotification() {
        App.mPushNotificationManager.registerToDefaultNotificationIfNotRegistered(new IRegisterToPushNotificationListener() {
            @Override
            public void successfullyRegisteredToPushNotification(String savedTag) {
                // First use is marked and the registered state saved only when there are
                // notification options. Otherwise the first-time check in
                // initPushNotificationManager still triggers registration on a later download.
                if (App.mPushNotificationManager.getOptionsSize() > 0) {
                    //update isFirst use state and registered state when registration successfully
                    Utils.setFirstUse(LobbyActivity.this);
                    Utils.saveRegisteredToDefaultNotificationState(LobbyActivity.this, true);
                }
            }

            @Override
            public void failedToRegisteredToPushNotification() {
                // The failed state is recorded only after the homepage download has completed.
                if (mDownloadHomepageCompleted) {
                    Utils.saveRegisteredToDefaultNotificationState(LobbyActivity.this, false);
                }
            }
        });
    }

    private void unregisterFromPushNotifications() {
        // update isFirst use state and registered state when unregister manual from managing notifications
        Utils.setFirstUse(LobbyActivity.this);
        // First use is marked before unregistering, so the first-time checks above stop triggering
        // default registration.
        App.mPushNotificationManager.unregisterFromAllTags();
        Utils.saveRegisteredToDefaultNotificationState(LobbyActivity.this, false);
    }

}
