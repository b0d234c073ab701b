/*
 * Shows either the homepage or one channel's lobby as an ExpandableListView of HPChannels groups
 * fed to a LobbyAdapter. On the homepage a hidden web view first fetches a section reordering,
 * with a 500 ms timeout as fallback. The lobby is then downloaded as XML or as JSON, depending on
 * App.sEnableLobbyJson. Both formats reach handleMainData, which rebuilds the groups in
 * updateMainData on the first display or after a refresh, and otherwise only flags that the server
 * has new data. Sponsored ads, virtual groups, Outbrain rows and recommendations are then fetched
 * asynchronously and added to the adapter. Lifecycle methods pause and resume feedrolls, page
 * tracking and the ticker.
 */
package activities;

import adapters.LobbyAdapter;
import adapters.OutbrainAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.App;
import base.MakoLogger;

import com.jalnovan.foodApp.R;
import com.welredor.android.EventProperties;
import com.welredor.android.PageTracker;

import handlers.AppData;
import handlers.FeedrollHandler;
import handlers.RatingManager;
import infra.ConfigDataMakoMobile;
import infra.DataParser;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import objects.Channel;
import objects.HPChannels;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.HiddenWebviewHandler;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import video.FeedrollView;

import widgets.CustomTextView;
import widgets.HorizontalListView;
import widgets.ViewFlipper;
import listeners.IFavoriteButtonListener;
import listeners.IRetryRequestListener;
import org.apache.commons.lang3.StringUtils;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ImageView;
import base.ArticlesHandler;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import base.OnJavascriptStuff;
import base.PushNotificationHandler;
import infra.AnalyticsAPI;
import java.util.HashMap;
import listeners.IDownloadNotificationFromServiceListener;
import listeners.IRegisterToPushNotificationListener;
import stuff.Widgets.MakoWebView;
import android.view.KeyEvent;
import android.widget.AbsListView;
import base.SaveArticleListener;
import infra.ContainerHolderSingleton;
import objects.FirstReportDetails;
import stuff.AdLib.AdsManager;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import widgets.TeaserLongPressDialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;
import base.OutbrainApi;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.Outbrain;
import base.ChromeCustomTabsApi;
import com.outbrain.OBSDK.Viewability.OBTextView;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import java.net.URLEncoder;
import stuff.Utils.AsyncHTTPImageResponseHandler;
import android.hardware.SensorEvent;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import infra.XmlJsonParser;
import widgets.HorizontalTicker;

/**
 * One class serves both the homepage and channel lobbies. setCurrentChannel sets mIsHomepage from
 * the launching intent, and most later branches read that flag to choose URLs, analytics screen
 * names and whether reordering, push setup and the smart carousel banner apply. The sensor and
 * feedroll listener interfaces are implemented here so FeedrollHandler can report errors, clicks
 * and releases by group and child position.
 */
public class LobbyActivity extends MMActivity implements SensorEventListener, FeedrollView.IFeedrollListener {

    /**
     * Created in loadOnceAfterResume only when the config flag named by R.string.idx_enable is
     * true. onResume, onPause and onDestroy touch it only when it is non-null, so a lobby that
     * never finished loading data has no tracker to resume or close.
     */
    public PageTracker pageTracker;

    public static final int JOB_NEWS_FLASH = 2;

    public static final String TVBEE_MAKO_CAT_DFP = "/NETWORK_CODE/mako_mobile/tvbee/";
    public static final String OCHEL_TOV_MAKO_CAT_DFP = "/NETWORK_CODE/mako_mobile/food/";

    /**
     * Ad-data template whose %NAME% placeholders are filled elsewhere. onCreate replaces the
     * "/NETWORK_CODE/mako_mobile/" unit path with the same path plus "food/" before passing it to
     * initAdData, and does so only when no cached ad data was found.
     */
    public static final String HP_MAKO_CAT_DFP = "{\"cust_params\":{\"deviceid\":\"%DEVICE_ID%\", \"appid\":\"%APP_ID%\", " +
            "\"devicetype\":\"%DEVICE_TYPE%\", \"advertiserId\":\"%ADVERTISER_ID%\", " +
            "\"MAKOPAGE\":\"%GUID%\", \"bundleId\":\"%PRODUCT_BUNDLE_ID%\", " +
            "\"payinguser\":\"%IS_PAYING_USER%\", " +
            "\"paidContent\":\"%IS_PAID_CONTENT%\", \"makoHN\":\"%HOUSE_NUMBERS%\", " +
            "\"version\":\"%VERSION%\", " +
            "\"language\":\"%LANGUAGE%\", \"carrier\":\"%CARRIER%\", \"locale\":\"%LOCALE%\", " +
            "\"pushTrigger\":\"%PUSH_TRIGGER%\", \"deviceModel\":\"%DEVICE_MODEL%\", " +
            "\"osType\":\"%OS_TYPE%\", \"osVersion\":\"%OS_VERSION%\", " +
            "\"pushTags\":\"%PUSH_TAGS%\", \"location_sub_campaign\" :\"%LOCATION_SUB_CAMPAIGN%\", " +
            "\"video_from_time\":\"%VIDEO_FROM_TIME%\", \"random_number\":\"%RANDOM_NUMBER%\"" +
            "},\"iu\":\"/NETWORK_CODE/mako_mobile/\"}";

    /**
     * Key of the Serializable Channel extra read by setCurrentChannel. openGroupLink writes the
     * literal "channel", which equals this value, when it opens another lobby.
     */
    public static final String EXTRA_KEY_CHANNEL = "channel";
    public static final int HP_RETRIES = 1;
    /**
     * Never null once setCurrentChannel has run. For the homepage it is a fresh Channel holding
     * only the homepage guid, so its mName stays unset.
     */
    public Channel mCurrentChannel;
    /**
     * Copied into the adapter at the end of updateMainData, and saved and restored through the
     * instance-state bundle.
     */
    protected boolean hasTopBanner = false;
    /*
     * Builds the channel list for the adapter from the received data,
     * keeping per channel only its items and ads.
     */
    private ArrayList<HPChannels> mainData = null;

    /**
     * Inflated in initUI and added as the list header. drawFirstReportLayout looks up the
     * first-report views inside it, so it must exist before a first report is drawn.
     */
    private View hpHeader;
    /**
     * Set once, in dp, from the first non-zero screen top seen in checkStickyHeader, and kept
     * after that because of the zero check.
     */
    private int startTopPos;

    protected HorizontalListView mBottomLineView;
    protected LinearLayout mBottomLineParentView;
    protected OutbrainAdapter mBottomlineAdapter;

    /**
     * Rebuilt for each news-flash response in handleNewsFlashes. It is stopped in onPause and
     * restarted in onResume, so both null checks matter before the first response arrives.
     */
    private NewsFlashManager mNewsFlashManager;
    /**
     * The flipper, its Timer and its TimerTask are created together in checkLiveBroadcast. A
     * non-null flipper is the only guard stopNewsButtonFlipper uses before cancelling the other
     * two.
     */
    private ViewFlipper mNewsButtonFlipper;
    private Timer mNewsButtonFlipperTimer;
    private TimerTask mNewsButtonFlipperTimerTask;
    private RelativeLayout mTickerToHide;
    private Button mBtnNews;
    private Button mBtnLiveNews;

    /**
     * Raw text of the last lobby response: the XML document, or the JSON object's toString.
     * onSaveInstanceState writes state only when this is non-null, and onCreate re-parses it with
     * XPath when restoring.
     */
    protected String mainDataResponse;
    /**
     * Tab-joined string form of the component list last applied to the screen. handleMainData
     * compares each later download against it to decide whether to show the refresh button.
     */
    protected String mPrevDataString;
    private String newsFlashesResponse;

    /**
     * Maps a group's reordering name to its zero-based target position, kept as text as the page
     * script returned it. updateMainData rewrites it in place: it drops names that have no group
     * and lowers the positions above each dropped one.
     */
    protected Hashtable<String, String> mReOrderedChannels;
    /**
     * Per-load copy of App.sScrollIndexes. Keys are visible group positions written as text, plus
     * "bottom". Each entry is removed as soon as its analytics event is sent, so every segment is
     * reported at most once per load.
     */
    protected Hashtable<String, String> mScrollIndexes;
    /**
     * Hidden web view that runs the reordering script. It is created once, and its non-null value
     * stops downloadReOrderingConditions from building a second one.
     */
    private HiddenWebviewHandler mReOrderingChannelsWebView;
    public ExpandableListView mListView;
    protected LobbyAdapter mMainAdapter;

    private View TickerLayout;
    private int tickerRealHeight = -1;

    //first report
    private View firstReportLayout;

    private boolean firstReportLayoutAddToStickyParent;

    private String stickyHeaderText;

    private View stickyHeaderLayout;

    private int stickyHeaderHeight;

    /**
     * Top of the window's visible frame, read once when the sticky header layout is first found.
     * It is subtracted from screen coordinates to get a margin inside the content area.
     */
    private int statusBarHeight;

    private int distance;

    /**
     * Holds down (0) or up (1). It is only updated when both the new and the previous scroll
     * positions are positive.
     */
    private int scrollDirection;
    private int oldScrollY;
    private boolean IsHeaderSticky;

    private boolean viewMovedToHeader;

    private boolean viewIsSticky;

    private LinearLayout headerContainer;

    public LinearLayout hp_headerContainer;

    /**
     * Every Ad entry of every group, flattened by createAdTeazerList after each entry is tagged
     * with its group. It is cleared at the start of updateMainData and walked by loadSponsoredAds.
     */
    protected ArrayList<XmlHashtable> mTeezerAds;
    private View topBannerLayout;
    private LinearLayout bannerView;

    private CustomTextView title;

    private ArrayList programsList;

    /**
     * True between onResume and onPause; set before super.onResume so code reached from the base
     * class already sees the screen as active.
     */
    public boolean isActive;
    /**
     * When true, the 500 ms reordering timeout fires without downloading anything.
     */
    public boolean favorite;
    /**
     * Hidden on the homepage while the cached ad-data path loads the maavaron. onMaavaronFinished
     * shows it again, and handleMainData stops its spinner after a pull-to-refresh.
     */
    protected SwipeRefreshLayout swipeLayout;

    private boolean swipeLayoutMarginIsZero = true;

    /**
     * Together with mRefreshButtonClicked, this decides whether handleMainData rebuilds the list
     * or only compares snapshots. It is true on creation and after an app restart, and false after
     * the first rebuild.
     */
    private boolean mFirstHomepageDisplay;

    private FrameLayout topBannerContainer;


    private int oldRectTop;

    private int oldPos;

    /**
     * Screen y of the bottom edge of makoHeaderContainer, which is where a pinned sticky header
     * sits.
     */
    private int zeroPosition;
    /**
     * Screen top of the end-marker group for the current sticky guid. It stays 0 when the adapter
     * has no end markers.
     */
    private int endPosition;
    /**
     * Scroll position plus sticky header height, recorded when the header pins. Later thresholds
     * in checkStickyHeader measure from it.
     */
    private int benchmark;

    private SensorManager sensorManager;
    private Sensor mySens;
    /**
     * down and up act as constants for scrollDirection.
     */
    private int down = 0;
    private int up = 1;

    private int outbrainRetryCount = 0;

    private ViewGroup broadcastScheduleWrapper;

    /**
     * Last scroll state that reached an analytics hook: touch scroll when a drag starts, idle when
     * a drag ends.
     */
    private int mLastScrollState = -1;

    /**
     * Last MotionEvent action seen by the list's touch listener. A scroll counts as stopped only
     * if this is ACTION_UP when the list goes idle, and it is reset to -1 after that.
     */
    private int mListTouchState = -1;

    private Button closeTopBtn;

    private LinearLayout mHorizontalScrollViewLayout;

    private HorizontalScrollView mHorizontalScrollView;

    /**
     * Views that currently show recommendations. displayRecommendedView hides and clears them
     * before filling a new teaser, so only one teaser shows recommendations at a time.
     */
    private ArrayList<HorizontalScrollView> recommendationsScrollViews = new ArrayList<>();
    private ArrayList<LinearLayout> recommendationsContainers = new ArrayList<>();

    /**
     * Set when the first data set is applied. A failed push registration only records the
     * unregistered state after this is true.
     */
    private boolean mDownloadHomepageCompleted = false;
    private boolean mRefreshButtonClicked = false;

    private boolean setCurrentHeaderSticky;

    public View iframeLayout;

    private LinearLayout stickyHeaderParent;

    private LinearLayout tickerAndFirstReportContainer;

    /**
     * Private preferences file "ratingManager". shouldRequestRating only ever writes true into it,
     * under the key held in shouldShowRatingPopup.
     */
    private SharedPreferences ratingManager;

    private String shouldShowRatingPopup = "shouldShowRatingPopup";

    /**
     * Posted once, with a 500 ms delay, by downloadReOrderingConditions. Both download methods
     * remove it first, so whichever starts a download first cancels the pending fallback.
     */
    private Runnable reorderingTimeoutRunnable;
    private Handler reorderingTimeoutHandler;
    /**
     * Set when the fallback runs, so reordering results that arrive later do not start a second
     * download.
     */
    private boolean reorderingTimeoutReached = false;
    /**
     * Spacer footer added at most once by the Outbrain virtual-group path; non-null means it is
     * already in the list.
     */
    private View whiteSpaceForBottomBanner;



    /**
     * Order matters here. The restart check must come before the lobby is pushed onto
     * AppData.mLobbyStack, and setCurrentChannel must run before anything calls getGuid. The UI
     * must exist before data arrives, because handleMainData uses swipeLayout and mListView. A
     * restore whose response is already held re-parses that response and returns, which skips the
     * download and the what's-new check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MakoLogger.debug("PERFORMANCE", "Lobby");

        Intent intent = getIntent();
        // An app restart in progress leaves this instance unregistered and without data.
        if (mRestartApp) {
            return;
        }
        // Popped again in onKeyDown when back leaves the screen.
        AppData.mLobbyStack.push(this);
        mFirstHomepageDisplay = true;

        // Sets mIsHomepage and %GUID%; the ad data, the download URLs and the analytics calls
        // below all depend on it.
        setCurrentChannel(intent);

        initUI();
        setGTMContainerVersion();
        // Read by the rating flow; written only through shouldRequestRating.
        ratingManager = getSharedPreferences("ratingManager", Context.MODE_PRIVATE);
        // Location stats and push registration run only for the homepage instance.
        if (mIsHomepage) {
            App.initLocationManagerAndReportGatherStats(this);
            initPushNotificationManager();
        }


        //check if there is restore data and parse it
        if (savedInstanceState != null) {
            // Only a response already held in memory is re-parsed here. Its components go straight
            // to handleMainData and the maavaron step counts as done.
            if (mainDataResponse != null) {
                // Parsed as XML with the same //Component query as parseHomepageData.
                DataParser xmlParser = new DataParser(mainDataResponse);
                ArrayList<XmlHashtable> componentArray = xmlParser.queryWithXPath("//Component", true);
                handleMainData(componentArray);
                onMaavaronFinished();
                return;
            }
        }

        // Channel lobbies download right away; only the homepage waits for the reordering script
        // or its timeout.
        if (!mIsHomepage) {
            if (!App.sEnableLobbyJson) {
                downloadHpData(false);
            } else {
                downloadLobbyData(false);
            }

        } else {
            // start by downloading the re-ordering conditions from webview so we have the re-ordering data ready for the json request

            //load adData json.
            if (App.sEnableMakoCatDFPCashe && !checkAppIdleTime()) {
                // Cached ad data is used only when caching is enabled and checkAppIdleTime returns
                // false. The list is then hidden until the maavaron finishes.
                mAdData = Utils.getHpMakoCatDFP(this);

                // Without cached data, the template's unit path gains the extra "food/" segment
                // before initAdData parses it.
                if (mAdData == null)
                    initAdData(HP_MAKO_CAT_DFP
                            .replace("/NETWORK_CODE/mako_mobile/", "/NETWORK_CODE/mako_mobile/food/"));

                swipeLayout.setVisibility(View.INVISIBLE);
                loadMaavaron();
            }
            // This ends in downloadHpData or downloadLobbyData, through either the script
            // callbacks or the 500 ms fallback.
            downloadReOrderingConditions(true);

        }

        // Opened only when shouldDisplayWhatsNewPop allows it and what's-new data has been loaded.
        if (shouldDisplayWhatsNewPop(this) && mWhatsNewData != null) {
            Intent i = new Intent(this, WhatsNewActivity.class);
            startActivity(i);
        }
    }


    /**
     * The first resume after creation only re-arms mShouldLoadData. Later resumes restart the
     * ticker, reload animated group headers and let loadOnceAfterResume start tracking and the
     * bottom ad. A pending push trigger is handled by forcing the next download to rebuild the
     * list, as the refresh button does.
     */
    @Override
    protected void onResume() {
        isActive = true;
        super.onResume();

        // Objects.requireNonNull throws if the config has no tag with this name, so the tag must
        // exist for every resume.
        if (Boolean.parseBoolean(Objects.requireNonNull(ConfigDataMakoMobile.getTagInGroup("defaults", getResources().getString(R.string.idx_enable)))) && pageTracker != null) {
            pageTracker.resume();
            Log.i("welredor", "welredor_resume");
        }

        // Videos stopped in onPause restart here once an adapter exists.
        if (mMainAdapter != null)
            mMainAdapter.startAllVideos();

        if (mRestartApp) {
            mFirstHomepageDisplay = true;
        }

        // When the app was opened from Google and exactly two activities are open, this lobby
        // closes itself instead of refreshing.
        if (App.sOpenedFromGoogle && App.sOpenedActivities == 2) {
            finish();
            return;
        }

        // Returns on the first pass, so the block below never runs during the resume that follows
        // onCreate.
        if (!mShouldLoadData) {// Don't load data on prepare options menu on initialize
            mShouldLoadData = true;
            return;
        }

        if (mNewsFlashManager != null) {
            mNewsFlashManager.restart();
        }

        // A RatingManager is built only after both interstitials have finished.
        if (finishedBothIntestitials)
            new RatingManager(this);

        // mFirstHomepageDisplay is false only after handleMainData has rebuilt the list once, so
        // mMainAdapter exists by here.
        if (!mFirstHomepageDisplay) {
            int groupCount;
            // The search header is cleared before the groups are walked, on every resume after the
            // first display.
            clearSearchHeader(mListView);

            // Reload the animated header data of all groups.
            groupCount = mMainAdapter.getGroupCount();
            // Animated group headers are reloaded on each resume, so they restart after the screen
            // comes back.
            for (int i = 0; i < groupCount; i++) {
                HPChannels group = mMainAdapter.getGroup(i);
                if (group != null && group.getAnimatedHeaderData() != null) {
                    group.getAnimatedHeaderData().reload(this);
                }
            }

            // The push trigger is consumed here. The flags set below make the next handleMainData
            // call rebuild the list, even though no download is started at this point.
            if (Utils.isPushTriggered(this)) {
                Utils.savePushTriggerState(this, "0");
                // need to simulate a "refresh button" trigger...
                mRefreshButtonClicked = true;
                // Clears the new-data flag and hides the refresh button, as refreshButtonClicked
                // does.
                mNewDataExistOnServer = false;
                mRefreshDataButton.setVisibility(View.GONE);
                if (mTickerToHide != null) mTickerToHide.setVisibility(View.VISIBLE);
            }

            loadOnceAfterResume();
        }


    }

    /**
     * Pauses the tracker, videos, ticker and feedroll. The news-button flipper is stopped and
     * reset to the plain button, and checkLiveBroadcast can start it again later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (Boolean.parseBoolean(Objects.requireNonNull(ConfigDataMakoMobile.getTagInGroup("defaults", getResources().getString(R.string.idx_enable)))) && pageTracker != null) {
            pageTracker.pause();
            Log.i("welredor", "welredor_pause");
        }

        if (mMainAdapter != null)
            mMainAdapter.stopAllVideos();

        isActive = false;
        if (mNewsFlashManager != null) {
            mNewsFlashManager.stop();
        }
        stopNewsButtonFlipper();
        // Without this the live-news button could stay visible after the flipper stops
        // mid-animation.
        initNewsButton();

        FeedrollHandler.getInstance(this).pauseFeedroll();
    }

    /**
     * Runs at most once per applied data set. handleMainData arms loadOnceAfterResumeDone, and the
     * maavaron must also have loaded. The flag is cleared first, so a second resume does not track
     * the screen or load the bottom ad again.
     */
    @Override
    protected void loadOnceAfterResume() {
        if (loadOnceAfterResumeDone && maavaronHasLoaded) {
            loadOnceAfterResumeDone = false;

            if (Boolean.parseBoolean(Objects.requireNonNull(ConfigDataMakoMobile.getTagInGroup("defaults", getResources().getString(R.string.idx_enable))))) {
                // The tracked URL is a fixed site root joined to the friendly URL from the latest
                // lobby response, so this must run after parsing.
                Uri url = Uri.parse("https://www.portal.example" + mFriendlyUrl);
                pageTracker = welredor.trackPage(new EventProperties.Builder().build(), mFriendlyUrl, url, null);
                Log.i("welredor", "welredor_On");
            }

            // connect screen info to analytics
            if (mIsHomepage) mAnalyticsAPI.trackScreen(this, "Homepage", mFriendlyUrl, mPartner);
            else mAnalyticsAPI.trackScreen(this, "LobbyActivity", mFriendlyUrl, mPartner);
            // The bottom ad and the feedroll resume start only after data and the maavaron are
            // both ready.
            loadBottomAd();
            FeedrollHandler.getInstance(this).resumeFeedroll();
        }
    }

    /**
     * When a maavaron was shown, the list appears 500 ms later; otherwise it appears at once. The
     * base implementation runs after the visibility change is posted or applied.
     */
    @Override
    protected void onMaavaronFinished() {
        if (swipeLayout != null) {
            if (maavaronHasLoaded) {
                swipeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setVisibility(View.VISIBLE);
                    }
                }, 500);
            } else {
                swipeLayout.setVisibility(View.VISIBLE);
            }

        }
        super.onMaavaronFinished();
    }

    /**
     * Besides the base ads, this releases every feedroll (only once an adapter exists), empties
     * the top banner host and hides its layout. refreshButtonClicked calls it before downloading
     * again.
     */
    @Override
    protected void clearAds() {
        super.clearAds();
        //kill and delete all feedrolls
        if (mMainAdapter != null)
            FeedrollHandler.getInstance(this).releaseAllFeedrolls();
        if (bannerView != null) bannerView.removeAllViews();
        if (topBannerLayout != null) topBannerLayout.setVisibility(View.GONE);
    }

    /**
     * A missing extra, or a channel whose guid equals the config's homepage-guid, makes this the
     * homepage. For example, a Channel with guid "abc" when homepage-guid is "xyz" stays a channel
     * lobby. The guid is stored as %GUID% for placeholder substitution in later URLs and ad data.
     */
    private void setCurrentChannel(Intent intent) {
        mCurrentChannel = (Channel) intent.getSerializableExtra(EXTRA_KEY_CHANNEL);
        // Check if need to change
        String homepageGuid = ConfigDataMakoMobile.getTagInGroup("defaults", "homepage-guid");
        if (mCurrentChannel == null || (mCurrentChannel != null && mCurrentChannel.mGuid.equals(homepageGuid))) {
            mIsHomepage = true;
            mCurrentChannel = new Channel();
            mCurrentChannel.mGuid = homepageGuid;
        } else
            mIsHomepage = false;
        DictionaryUtils.putValue("%GUID%", getGuid());
    }

    /**
     * Starts the homepage load chain. A hidden web view loads "reordering-hp-url"; when the page
     * finishes, the script returns the section order, the lobby is downloaded, and then reporting
     * parameters and user preferences are read from the same page. A 500 ms fallback downloads
     * without reordering if the page is slow. Any page or script error still leads to a download
     * unless the fallback already fired.
     */
    private void downloadReOrderingConditions(final boolean showProgressDialog) {

        // The progress indicator is shown even on a repeat call, and only then does the guard
        // below return.
        if (showProgressDialog) startBaseProgressIndicatorAndHideContentView(null);

        // A second call neither creates another page nor reschedules the timeout.
        if (mReOrderingChannelsWebView != null) return;// Already created

        mReOrderingChannelsWebView = new HiddenWebviewHandler(this, false, new HiddenWebviewHandler.WebviewListener() {
            @Override
            public void onPageFinish() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Called on the UI thread, where the web view must be used.
                        mReOrderingChannelsWebView.callJavascriptFunction("P13N.reordering.get_section_order()", new HiddenWebviewHandler.CallJSFunctionListener() {
                            @Override
                            public void javaScriptResult(String result) {

                                // A null result starts nothing here; the pending fallback then
                                // does the download 500 ms after it was posted.
                                if (result != null) {
                                    try {
                                        JSONArray channelsArr = new JSONArray(result);

                                        // The map is assigned before the loop, so a JSON error
                                        // midway leaves the entries read so far in use by the
                                        // download in the catch block.
                                        mReOrderedChannels = new Hashtable<String, String>();

                                        // Each entry must have string-convertible "name" and
                                        // "position"; a missing key throws and goes to the catch
                                        // below.
                                        for (int i = 0; i < channelsArr.length(); i++) {
                                            JSONObject channel = channelsArr.getJSONObject(i);
                                            String name = channel.getString("name");
                                            String position = channel.getString("position");
                                            mReOrderedChannels.put(name, position);
                                        }

                                        // The download starts before the reporting parameters are
                                        // requested, so the lobby request does not wait on that
                                        // second script call.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // After the fallback has downloaded, only the
                                                // reporting and preference calls below still run.
                                                if (!reorderingTimeoutReached) {
                                                    if (!App.sEnableLobbyJson) {
                                                        downloadHpData(showProgressDialog);
                                                    } else {
                                                        downloadLobbyData(showProgressDialog);
                                                    }
                                                }

                                                // get re-ordering parameters json
                                                mReOrderingChannelsWebView.callJavascriptFunction("P13N.reordering.get_reporting_parameters()",
                                                        new HiddenWebviewHandler.CallJSFunctionListener() {
                                                            @Override
                                                            public void javaScriptResult(String result) {
                                                                if (result != null) {
                                                                    try {
                                                                        // Kept in the base-class field; a malformed result
                                                                        // is logged and leaves the previous value.
                                                                        mReOrderingReportingParameters = new JSONObject(result);
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                        MakoLogger.error("ERROR", e.getMessage());
                                                                    }
                                                                }
                                                                // Preferences are read after the reporting call on
                                                                // both the success and the error path.
                                                                getUserPreferences();
                                                            }

                                                            @Override
                                                            public void JSError(String error) {
                                                                MakoLogger.error("ERROR", error);
                                                                getUserPreferences();
                                                            }
                                                        });

                                            }
                                        });

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        MakoLogger.error("ERROR", e.getMessage());
                                        // A malformed section order still downloads, using
                                        // whatever entries were read before the error.
                                        if (!reorderingTimeoutReached) {
                                            if (!App.sEnableLobbyJson) {
                                                downloadHpData(showProgressDialog);
                                            } else {
                                                downloadLobbyData(showProgressDialog);
                                            }
                                        }
                                    }
                                }

                            }

                            @Override
                            public void JSError(String error) {
                                MakoLogger.error("ERROR", error);
                                // Script errors download without reordering unless the fallback
                                // already did.
                                if (!reorderingTimeoutReached) {
                                    if (!App.sEnableLobbyJson) {
                                        downloadHpData(showProgressDialog);
                                    } else {
                                        downloadLobbyData(showProgressDialog);
                                    }
                                }

                            }
                        });
                    }
                });

            }

            @Override
            public void onError() {
                // The page failed to load, so no script call is possible; the lobby downloads
                // without reordering.
                if (!reorderingTimeoutReached) {
                    if (!App.sEnableLobbyJson) {
                        downloadHpData(showProgressDialog);
                    } else {
                        downloadLobbyData(showProgressDialog);
                    }
                }
            }
        });
        // wait 0.5 second before loading hpData if download of ordering data did not end
        if (reorderingTimeoutHandler == null) {
            // Created only once. Both download methods remove the runnable, so it fires only if
            // neither has started within 500 ms.
            reorderingTimeoutHandler = new Handler();
            reorderingTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Marked before downloading so that script results arriving later skip their
                    // own download.
                    reorderingTimeoutReached = true;
                    // With favorite set, the fallback only marks the timeout and downloads
                    // nothing.
                    if (!favorite) {
                        if (!App.sEnableLobbyJson) {
                            downloadHpData(showProgressDialog);
                        } else {
                            downloadLobbyData(showProgressDialog);
                        }
                    }
                }
            };
            reorderingTimeoutHandler.postDelayed(reorderingTimeoutRunnable, 500L);
        }
        // The load starts after the fallback is posted, so the 500 ms count begins before the page
        // request.
        mReOrderingChannelsWebView.prepareAndLoadWebView(ConfigDataMakoMobile.getTagInGroup("sources", "reordering-hp-url"), null);
    }

    /**
     * Asks the reordering page whether to request a rating. It writes true only when the script
     * returns "true" and the config tag shouldShowRatingPopup is "true"; it never writes false.
     * mReOrderingChannelsWebView must already exist.
     */
    private void shouldRequestRating() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mReOrderingChannelsWebView.callJavascriptFunction("P13N.shouldRequestRating()", new HiddenWebviewHandler.CallJSFunctionListener() {
                    @Override
                    public void javaScriptResult(String boolValue) {

                        if (boolValue != null) {
                            String configVal = ConfigDataMakoMobile.getTagInGroup("defaults", "shouldShowRatingPopup");

                            if (Boolean.parseBoolean(boolValue) && configVal != null && configVal.equals("true")) {
                                //meaning P13N has values to show the rating popup and the config allows it
                                ratingManager.edit().putBoolean(shouldShowRatingPopup, true).apply();
                            }
                        }
                    }

                    @Override
                    public void JSError(String error) {
                        MakoLogger.error("ERROR", error);
                    }
                });
            }
        });
    }



    /**
     * Stores the page's preferred sections as the %USER_PREFERED_SECTIONS% placeholder for later
     * URL substitution. A null result or a script error leaves any earlier value in place.
     */
    private void getUserPreferences() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mReOrderingChannelsWebView.callJavascriptFunction("P13N.reordering.getUserPreferences()", new HiddenWebviewHandler.CallJSFunctionListener() {
                    @Override
                    public void javaScriptResult(String prefs) {
                        if (prefs != null) {
                            DictionaryUtils.putValue("%USER_PREFERED_SECTIONS%", prefs);
                        }
                    }

                    @Override
                    public void JSError(String error) {
                        MakoLogger.error("ERROR", error);
                    }
                });
            }
        });

    }


    /**
     * Downloads the lobby as XML from "lobby-service-v4". It cancels the reordering fallback
     * first, so only one download starts. Success parses the data and ad data on the UI thread and
     * then shows the maavaron. Failure, or no network, opens a retry dialog that again follows
     * App.sEnableLobbyJson at retry time.
     */
    private void downloadHpData(final boolean showProgressDialog) {
        // Without this, the 500 ms fallback could start a second download after this one.
        if (reorderingTimeoutHandler != null && reorderingTimeoutRunnable != null) {
            reorderingTimeoutHandler.removeCallbacks(reorderingTimeoutRunnable);
        }

        // With no network the request is skipped and the retry dialog uses code 1001 instead of
        // 1002.
        if (Utils.isNetworkAvail(this)) {

            // Callers may be on a web view callback thread, so the indicator is started through
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showProgressDialog) {
                        startBaseProgressIndicatorAndHideContentView(null);
                    }
                }
            });

            final String lobbySrc = ConfigDataMakoMobile.getTagInGroup("sources", "lobby-service-v4");
            // Both branches yield mCurrentChannel.mGuid, because getGuid returns that field.
            String fixedLobbySrc = lobbySrc.replace("%CAT_NAME%", mIsHomepage ? getGuid() : mCurrentChannel.mGuid);

            Utils.getStringAsync(fixedLobbySrc, this, true, new AsyncHTTPStringResponseHandler() {
                @Override
                public void onSuccess(final String xml) {

                    // Free-text fields are read before the UI work is posted. parseHomepageData
                    // reads them again, and there a missing FreeTextBgColor falls back to
                    // App.sLobbyFreeTextParams.
                    try {
                        XmlHashtable xmlTable = new DataParser(xml)
                                .getItemByXPath("//makoMobile-HP/FreeTextTitle");
                        if (xmlTable != null)
                            mLobbyFreeTextTitle = xmlTable.getString("FreeTextTitle");

                        XmlHashtable xmlTable1 = new DataParser(xml)
                                .getItemByXPath("//makoMobile-HP/FreeTextSubTitle");
                        if (xmlTable1 != null)
                            mLobbyFreeTextSubtitle = xmlTable1.getString("FreeTextSubTitle");

                        XmlHashtable xmlTable2 = new DataParser(xml)
                                .getItemByXPath("//makoMobile-HP/FreeTextBgColor");
                        if (xmlTable2 != null)
                            mLobbyFreeTextColor = xmlTable2.getString("FreeTextBgColor");

                    } catch (Exception e) {
                        MakoLogger.error("ERROR", e.getMessage());
                    }


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Must run before initAdData and the maavaron, because it fills
                            // mFriendlyUrl and the groups those steps rely on.
                            parseHomepageData(xml);
                            initAdData(xml);


                            // When opened from Google no maavaron is shown and the list is
                            // released at once.
                            if (App.sOpenedFromGoogle) {
                                LobbyActivity.this.onMaavaronFinished();
                            } else {
                                // open the maavaron
                                LobbyActivity.this.loadMaavaron();
                                App.sOpenedFromGoogle = false;
                            }

                            // The commercial dot is drawn 50 dp above the bottom, converted to
                            // pixels for this device.
                            int adBottomDotHeight = Utils.convertDipToPixels(LobbyActivity.this, 50);
                            mCommercialDotHandler.drawCommercialDotOnPage(getADUnitId(), mRootContainer, adBottomDotHeight);

                            // When interstitials are still pending, their completion is left to
                            // hide the progress indicator.
                            if (finishedBothIntestitials) {
                                dismissBaseProgressIndcitatorAndDisplayHideableContentView();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String xml) {
                    // Code 1002 marks a failed request, as opposed to 1001 for no network.
                    displayErrorDialog(1002, new IRetryRequestListener() {
                        @Override
                        public void retryResuest() {
                            if (!App.sEnableLobbyJson)
                                downloadHpData(showProgressDialog);
                            else
                                downloadLobbyData(showProgressDialog);
                        }
                    }, true);
                }
            });


        } else {
            displayErrorDialog(1001, new IRetryRequestListener() {
                @Override
                public void retryResuest() {
                    if (!App.sEnableLobbyJson)
                        downloadHpData(showProgressDialog);
                    else
                        downloadLobbyData(showProgressDialog);
                }
            }, true);
        }
    }

    /**
     * Fills screen fields from the XML lobby: friendly URL, free text, header channel name and
     * app-indexing URIs. It then turns every //Component into groups through handleMainData. A
     * document with no components opens retry dialog 1005 and returns before the data, scroll
     * indexes or metrics are touched.
     */
    private void parseHomepageData(String xml) {
        // Stored before parsing so onSaveInstanceState can save it even if parsing stops early.
        mainDataResponse = xml;
        ArrayList<XmlHashtable> mainData;

        // Each field gets a fresh DataParser. A missing node returns null and leaves the previous
        // value.
        XmlHashtable xmlTable = new DataParser(xml)
                .getItemByXPath("//makoMobile-HP/FriendlyUrl");
        if (xmlTable != null) {
            mFriendlyUrl = xmlTable.getString("FriendlyUrl");
            DictionaryUtils.putValue("%FRIENDLY_URL%", mFriendlyUrl);
        }

        XmlHashtable xmlTable1 = new DataParser(xml)
                .getItemByXPath("//makoMobile-HP/FreeTextTitle");
        if (xmlTable1 != null)
            mLobbyFreeTextTitle = xmlTable1.getString("FreeTextTitle");

        XmlHashtable xmlTable2 = new DataParser(xml)
                .getItemByXPath("//makoMobile-HP/FreeTextSubTitle");
        if (xmlTable2 != null)
            mLobbyFreeTextSubtitle = xmlTable2.getString("FreeTextSubTitle");

        XmlHashtable xmlTable3 = new DataParser(xml)
                .getItemByXPath("//makoMobile-HP/FreeTextBgColor");
        // The response colour wins. Without it, the colour set elsewhere in
        // App.sLobbyFreeTextParams is used.
        if (xmlTable3 != null) {
            mLobbyFreeTextColor = xmlTable3.getString("FreeTextBgColor");
        } else if (App.sLobbyFreeTextParams != null) {
            mLobbyFreeTextColor = App.sLobbyFreeTextParams.getFreeTextColor();
        }


        // Homepage indexing uses the guid and the config's web domain; channel lobbies add the
        // channel name and friendly URL.
        if (mIsHomepage) {
            appUri = Uri.parse("android-app://com.jalnovan.foodApp/mako/" + getGuid()
                    + "?firstinter=false&secondinter=false");
            webUrl = Uri.parse(ConfigDataMakoMobile.getTagInGroup("sources", "web-domain"));
            indexingTitle = getGuid();
        } else {
            XmlHashtable xmlTable6 = new DataParser(xml)
                    .getItemByXPath("//makoMobile-HP/DisplayFirstComponentName");
            if (xmlTable6 != null) {
                // An empty value counts as "false". Boolean.parseBoolean then maps "true" in any
                // case to true and anything else, such as "yes", to false.
                mDisplayChannelName = Boolean.parseBoolean((xmlTable6.getString("DisplayFirstComponentName").length() > 0) ? xmlTable6
                        .getString("DisplayFirstComponentName") : "false");
            }
            // Header name and id come from the document only when the first component's name is
            // not shown instead.
            if (!mDisplayChannelName) {
                XmlHashtable xmlTable4 = new DataParser(xml)
                        .getItemByXPath("//makoMobile-HP/ChannelName");
                if (xmlTable4 != null) {
                    mHeaderChannelName = xmlTable4.getString("ChannelName");
                    setHeaderTitleTextAndStyle(xmlTable4.getString("ChannelName"));
                }
                XmlHashtable xmlTable5 = new DataParser(xml)
                        .getItemByXPath("//makoMobile-HP/ChannelVcmId");
                if (xmlTable5 != null) {
                    mHeaderChannelID = xmlTable5.getString("ChannelVcmId");
                }
            }

            // mName is concatenated as is; for a channel built in openGroupLink without a known
            // entry, it equals the guid.
            appUri = Uri.parse("android-app://com.jalnovan.foodApp/mako/openChannel?guid="
                    + mCurrentChannel.mGuid + "&name="
                    + mCurrentChannel.mName
                    + "&firstinter=false&secondinter=false");
            indexingTitle = mCurrentChannel.mName != null ? mCurrentChannel.mName : "";
            webUrl = Uri.parse(ConfigDataMakoMobile.getTagInGroup("sources", "web-domain") + (mFriendlyUrl != null ? mFriendlyUrl : ""));
        }

        // Runs after appUri, webUrl and indexingTitle are all set for this lobby.
        callIndexingApiView();


        // The second argument asks the parser for a list of all matches.
        mainData = new DataParser(
                xml)
                .queryWithXPath("//Component", true);

        // Returns before handleMainData, so on failure the old list and snapshot stay on screen.
        if (mainData == null) {
            displayErrorDialog(1005, new IRetryRequestListener() {
                @Override
                public void retryResuest() {
                    if (!App.sEnableLobbyJson)
                        downloadHpData(true);
                    else
                        downloadLobbyData(true);
                }
            }, true);
            return;
        }

        handleMainData(mainData);

        // A fresh copy for every load, so segments reported during one load are reported again
        // after the next.
        mScrollIndexes = (Hashtable<String, String>) App.sScrollIndexes.clone();

        reportMetrics();

    }


    /**
     * A first display or a refresh rebuilds everything: snapshot, virtual groups, groups and
     * adapter, sponsored ads and expansion. It also arms loadOnceAfterResume. Any other download
     * only compares the new component list with the snapshot, and shows the refresh button when
     * they differ and the new list is not empty.
     */
    private void handleMainData(ArrayList<XmlHashtable> result) {
        if (mFirstHomepageDisplay || mRefreshButtonClicked) {

            mDownloadHomepageCompleted = true;
            // The snapshot joins each component's string form with tabs, so any change in a
            // component's text counts as new data.
            mPrevDataString = StringUtils.join(result.toArray(), "\t");

            // Starts requests whose callbacks add groups to mMainAdapter; updateMainData builds
            // that adapter right after this call.
            getVirtualOrderings();
            updateMainData(result);
            // Needs mTeezerAds and mMainAdapter, which updateMainData has just rebuilt.
            loadSponsoredAds();
            expandAllChildNode();

            // Stops the pull-to-refresh spinner, which is the only progress shown for a swipe
            // refresh.
            swipeLayout.setRefreshing(false);
            mRefreshButtonClicked = false;
            mFirstHomepageDisplay = false;
            // Lets the next loadOnceAfterResume call start tracking and the bottom ad for this
            // data.
            loadOnceAfterResumeDone = true;
        } else {
            final String newDataString = StringUtils.join(result.toArray(), "\t");
            // An empty response never raises the refresh button, even when it differs from the
            // snapshot.
            if (result.size() > 0 && !DataParser.compareHashtable(mPrevDataString, newDataString)) {
                mNewDataExistOnServer = true;
                mRefreshDataButton.setVisibility(View.VISIBLE);
            }
        }
    }
	
	/**
	 * Turns the components into HPChannels groups. It applies the lobby layout config (section
	 * overrides, per-item overrides, group styling), monster banners, removed-article filtering
	 * and single-video autoplay. It adds Outbrain ordering rows, the free-text item and the
	 * reordering, then tags ads and builds a new LobbyAdapter. The ad list and group list are
	 * rebuilt from scratch on every call.
	 */
	protected void updateMainData(ArrayList<XmlHashtable> mdata)
	{
		mainData = new ArrayList<HPChannels>();
		mTeezerAds = new ArrayList<XmlHashtable>();
		// The lobby's layout config: the entry for this guid, else "default", else null, which
		// turns off every override below.
		JSONObject jsonOnusObj = null;
		try
		{
			if (ConfigDataMakoMobile.lobbiesLayoutConfig != null)
			{
				if(!ConfigDataMakoMobile.lobbiesLayoutConfig.isNull(getGuid()))
				{
					jsonOnusObj = ConfigDataMakoMobile.lobbiesLayoutConfig.getJSONObject(getGuid());
				}
				else if(!ConfigDataMakoMobile.lobbiesLayoutConfig.isNull("default"))
				{
					jsonOnusObj = ConfigDataMakoMobile.lobbiesLayoutConfig.getJSONObject("default");
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());
		}
		
		boolean hasPlayVid = false;
		// jj is the component's position in the response, before any reordering.
		for(int jj=0;jj<mdata.size();jj++)
		{
			XmlHashtable htble = mdata.get(jj);
			String channelNameHtml = htble.getString("Name");
			String sectionServiceGUID = htble.getString("SectionName");
			
			// Tries to get the guid using the previous method.
			String channelServiceGuid = htble.getString("Component/@guid");
			// If failed (returned null), try something else.
			if (channelServiceGuid==null && htble.getString("guid")!=null && htble.getString("guid").length()>0){
				// Components without "Component/@guid" fall back to a non-empty "guid".
				channelServiceGuid=htble.getString("guid");
			}
			
			JSONObject channelOnusObj = null;
			
			if(jsonOnusObj != null)
			{
				try
				{
					// Per-channel config is chosen in this order: the channel's guid, its name,
					// "default_first_ordering" (first component only), then "default". For
					// example, the second component with neither guid nor name entries gets
					// "default". If "default" is absent there, getJSONObject throws, the error is
					// logged and the channel gets no config.
					if(!jsonOnusObj.isNull(channelServiceGuid) || !jsonOnusObj.isNull(channelNameHtml) || !jsonOnusObj.isNull("default_first_ordering") || !jsonOnusObj.isNull("default"))
					{	
						if(!jsonOnusObj.isNull(channelServiceGuid))
						{
							channelOnusObj = jsonOnusObj.getJSONObject(channelServiceGuid);
						}
						else if(!jsonOnusObj.isNull(channelNameHtml))
						{
							channelOnusObj = jsonOnusObj.getJSONObject(channelNameHtml);
						}
						else if(jj==0 && !jsonOnusObj.isNull("default_first_ordering"))
						{
							channelOnusObj = jsonOnusObj.getJSONObject("default_first_ordering");
						}
						else
						{
							channelOnusObj = jsonOnusObj.getJSONObject("default");
						}					
					}
				}
				catch (JSONException e)
				{
					MakoLogger.error("ERROR", e.getMessage());
				}
			}
			
			// Keys in section_properties_override are copied onto the channel's config object.
			// That object comes from the shared layout config, so the merged values remain there
			// for later calls.
			if(channelOnusObj != null && !channelOnusObj.isNull("section_properties_override"))
			{
				try
				{
					JSONObject onusPropertiesOverride = channelOnusObj.getJSONObject("section_properties_override");
					
					Iterator<String> iter = onusPropertiesOverride.keys();
					
					while (iter.hasNext()) 
					{
				        String key = iter.next();
				        // Overridden keys replace the originals, including Name, SectionName and
				        // guid, which are re-read below.
				        channelOnusObj.put(key, onusPropertiesOverride.get(key));
				    }
					
					// getString throws when a key is absent, so a missing Name stops the re-read
					// and keeps the XML values for the remaining fields.
					channelNameHtml = channelOnusObj.getString("Name");
					sectionServiceGUID = channelOnusObj.getString("SectionName");
					// Tries to get the guid using the previous method.
					channelServiceGuid = channelOnusObj.getString("Component/@guid");
					// If failed (returned null), try something else.
					if (channelServiceGuid==null && channelOnusObj.getString("guid")!=null && channelOnusObj.getString("guid").length()>0)
					{
						channelServiceGuid=channelOnusObj.getString("guid");
					}
				}
				catch (JSONException e)
				{
					MakoLogger.error("ERROR", e.getMessage());
				}
			}
			
			
			// Runs before the Item list is read below, so any banners it adds join the channel's
			// Ad list first.
			if(App.sMonsterBannerDetails != null)
			{
				addMonsterBanner(htble);
			}
			
			// With DisplayFirstComponentName on, the header title is set from each component's
			// name in turn.
			if (mDisplayChannelName){
				setHeaderTitleTextAndStyle(channelNameHtml);
			}
		
			
			if(channelNameHtml == null)
				channelNameHtml = "";
	
			ArrayList<XmlHashtable> newChannelItemsData;
			// Item and Ad hold the component's child lists as the parser built them; either can be
			// null.
			ArrayList<XmlHashtable>itemsData = (ArrayList<XmlHashtable>) htble.get("Item");
			
			ArrayList<XmlHashtable> channelAds = (ArrayList<XmlHashtable>) htble.get("Ad");
			// A component with items gets a group only if at least one item survives the filter. A
			// component whose Item list is missing or empty still gets a group with no items.
			if(itemsData != null && itemsData.size() > 0)
			{
				newChannelItemsData = new ArrayList<XmlHashtable>();
				for(int i=0;i<itemsData.size();i++)
				{
					XmlHashtable ad = itemsData.get(i);
					JSONArray itemJsonArray = null;
					if(jsonOnusObj != null)
					{
						try
						{
							if(channelOnusObj != null && !channelOnusObj.isNull("item_properties_override"))
							{
								itemJsonArray = channelOnusObj.getJSONArray("item_properties_override");
								
								if(itemJsonArray != null && itemJsonArray.length() > 0)
								{
									// Items beyond the override array reuse its last entry. For
									// example, with 3 overrides, items 3 and 5 both take index 2.
									int t = i;
									
									if(itemJsonArray.length() <= i)
									{
										t = itemJsonArray.length() - 1;
									}
	
									JSONObject job = itemJsonArray.getJSONObject(t);									
									// "GenericFiles" items never take the isBig override.
									if(!job.isNull("isBig") && !"GenericFiles".equals(ad.getString("ItemName")))
									{
										ad.put("BigItem", itemJsonArray.getJSONObject(t).get("isBig").toString());									
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_icon_url"))
									{
										ad.put("teaser_icon_url", itemJsonArray.getJSONObject(t).getString("teaser_icon_url"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_icon_width"))
									{
										ad.put("teaser_icon_width", itemJsonArray.getJSONObject(t).getInt("teaser_icon_width"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_icon_height"))
									{
										ad.put("teaser_icon_height", itemJsonArray.getJSONObject(t).getInt("teaser_icon_height"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_icon_margin_left"))
									{
										ad.put("teaser_icon_margin_left", itemJsonArray.getJSONObject(t).getInt("teaser_icon_margin_left"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_icon_margin_top"))
									{
										ad.put("teaser_icon_margin_top", itemJsonArray.getJSONObject(t).getInt("teaser_icon_margin_top"));
									}
									
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_url"))
									{
										ad.put("teaser_footer_url", itemJsonArray.getJSONObject(t).getString("teaser_footer_url"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_width"))
									{
										ad.put("teaser_footer_width", itemJsonArray.getJSONObject(t).getInt("teaser_footer_width"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_height"))
									{
										ad.put("teaser_footer_height", itemJsonArray.getJSONObject(t).getInt("teaser_footer_height"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_click_url"))
									{
										ad.put("teaser_footer_click_url", itemJsonArray.getJSONObject(t).getString("teaser_footer_click_url"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_margin_top"))
									{
										ad.put("teaser_footer_margin_top", itemJsonArray.getJSONObject(t).getInt("teaser_footer_margin_top"));
									}
									if(!itemJsonArray.getJSONObject(t).isNull("teaser_footer_margin_bottom"))
									{
										ad.put("teaser_footer_margin_bottom", itemJsonArray.getJSONObject(t).getInt("teaser_footer_margin_bottom"));
									}
								}
							}
						}
						catch (JSONException e)
						{
							MakoLogger.error("ERROR", e.getMessage());
						}
					}
					
					// Only the first item across all channels keeps PlayVidInTeaser "1".
					// hasPlayVid stays true for the rest of the build, so every later "1" becomes
					// "0".
					if(ad.containsKey("PlayVidInTeaser") && ad.get("PlayVidInTeaser").toString().equals("1"))
					{
						if(hasPlayVid)
							ad.put("PlayVidInTeaser", "0");
						hasPlayVid = true;
					}
					
					// Items with a GUID on the removed-articles list are dropped; items without a
					// GUID are always kept.
					if(ad.getString("GUID") != null)
					{
						if(!ArticlesHandler.isArticleInRemovedList(ad.getString("GUID")))
						{
							newChannelItemsData.add(ad);
						}
					}
					else
					{
						newChannelItemsData.add(ad);	
					}
					// Set after the add, but the list holds the same object, so the kept item
					// still gets the flag.
					if(ad.getString("ItemName") != null && ad.getString("ItemName").equalsIgnoreCase("GenericFlashFile"))
						ad.put("iframe_teaser", 1);
				}
								
				if(newChannelItemsData.size()>0)
				{
					// Group styling from populateGroup applies only when the layout config has an
					// entry under the channel's guid. Name and default entries affect only the
					// overrides above.
					HPChannels hpsr = new HPChannels(this, channelServiceGuid, channelNameHtml, sectionServiceGUID,newChannelItemsData, channelAds);
					
					if(jsonOnusObj != null)
					{
						try 
						{
							if(!jsonOnusObj.isNull(channelServiceGuid))
							{
								JSONObject channelGroupObj = jsonOnusObj.getJSONObject(channelServiceGuid);
								
								populateGroup(hpsr, channelGroupObj);
							}
						}
						catch (JSONException e) 
						{
							e.printStackTrace();
							MakoLogger.error("ERROR", e.getMessage());
						}
						
					}
					
					// Groups that are neither horizontal nor button rows get a trailing
					// "more_items" entry, which is set back on the group.
					if(!hpsr.isScrollable() && !hpsr.isButtonRow())
					{
						XmlHashtable morebutton = new XmlHashtable();
						morebutton.put("more_items", "1");
						newChannelItemsData.add(morebutton);
						hpsr.setItems(newChannelItemsData);
					}
					
					mainData.add(hpsr);
					// An Outbrain row is added right after its channel when the config has a
					// position for that guid.
					if (channelServiceGuid!=null){
						XmlHashtable outbraintView = createOutbrainInOrderingItem(channelServiceGuid);
						if (outbraintView!=null){
							HPChannels outbraintChannel=new HPChannels(outbraintView);
							mainData.add(outbraintChannel);
						}
					}
				}
			}
			else
			{
				// A channel without items still keeps its ads and an optional Outbrain row.
				HPChannels hpsr = new HPChannels(this, channelServiceGuid, channelNameHtml, sectionServiceGUID,new ArrayList<XmlHashtable>(), channelAds);											
				mainData.add(hpsr);
				if (channelServiceGuid!=null){
					XmlHashtable outbraintView = createOutbrainInOrderingItem(channelServiceGuid);
					if (outbraintView!=null){
						HPChannels outbraintChannel=new HPChannels(outbraintView);
						mainData.add(outbraintChannel);
					}
				}
			}
		}
		
		// Runs before reordering, so the free text goes into the first group in server order,
		// wherever that group ends up.
		addChannelFreeText(mainData);
		
		HPChannels[] channelsArr = new HPChannels[mainData.size()];
		// Without reordering data, the server order is used as is.
		if (mReOrderedChannels!=null){
			Set <String> s = mReOrderedChannels.keySet();
			ArrayList<String> toRemove = new ArrayList<String>();
			// First pass: names from the script that match no group are collected, so the
			// positions above them can be closed up.
			for (String key : s){
				boolean notFound = true;
				for (int i = 0; i < mainData.size() && notFound; i++) {
					String cName= mainData.get(i).getReorderingName();
					if (cName!= null && key!=null && cName.equals(key)){
						notFound = false;
					}
				}
				if (notFound){
					toRemove.add(key);
				}
			}
			// Each missing name is removed and every higher position drops by one. For example,
			// {A:0, B:1, C:2} with B missing becomes {A:0, C:1}.
			for (int i=0;i<toRemove.size();i++){
				String keyToToReorder=toRemove.get(i);
				int shortOrder=Integer.parseInt(mReOrderedChannels.get(keyToToReorder));
				// The removed key is compared too, but its own position is never greater than
				// itself. Positions must be plain integers or parseInt throws.
				for (String key : s){
					int order = Integer.parseInt(mReOrderedChannels.get(key));
					if (order>shortOrder){
						mReOrderedChannels.put(key, Integer.toString(order-1));
					}
				}
				mReOrderedChannels.remove(keyToToReorder);
			}
			// Second pass: each named group goes into its slot and is marked as placed. When two
			// names map to the same position, the later group takes the slot.
			for (int i = 0; i < mainData.size(); i++) {
				HPChannels currentChannel=mainData.get(i);
				String cName= currentChannel.getReorderingName();
				if (cName!= null && mReOrderedChannels.get(cName)!=null){
					int newPlace=Integer.parseInt(mReOrderedChannels.get(cName));
					currentChannel.setReOrdered(true);
					// An out-of-range position leaves the group marked as placed but outside the
					// array.
					if (newPlace>=channelsArr.length){
						//if the data received is bigger then the number of channels,
						//something wrong happened so we just skip this channel
					}else {
						channelsArr[newPlace]=currentChannel;
					}
				}
			}
			// Third pass: empty slots are filled with the unplaced groups in server order. For
			// example, groups [X,Y,Z,W] with {Z:0} become [Z,X,Y,W].
			int posToCheck=0;
			for (int j = 0; j < channelsArr.length; j++) {
				if (channelsArr[j]==null){
					
					while (posToCheck<mainData.size() && mainData.get(posToCheck).isReOrdered()){
						posToCheck++;
					}
					if (posToCheck<mainData.size()){
						mainData.get(posToCheck).setReOrdered(true);
						channelsArr[j]=mainData.get(posToCheck);
						posToCheck++;
					}
				}
			}
			// Slots that no group filled remain null in the new list.
			ArrayList<HPChannels> mainDataFixed=new ArrayList<HPChannels>(Arrays.asList(channelsArr));
			mainData=mainDataFixed;
			
	
			// Ads are tagged with positions after reordering, so group_position matches the
			// adapter's order.
			createAdTeazerList(mainDataFixed);
			
			if (mIsHomepage){
				addSmartCarouselBanner();
			}
			
			// The adapter gets the reordered list together with the favourite listener and the
			// list view it serves.
			mMainAdapter = new LobbyAdapter(this, mainDataFixed,mFavoriteButtonListener,mListView); 							
		}else{
			createAdTeazerList(mainData);
			if (mIsHomepage){
				addSmartCarouselBanner();
			}
			
			mMainAdapter = new LobbyAdapter(this, mainData,mFavoriteButtonListener,mListView);
		}
		// The top-banner flag is copied to each new adapter, so it survives rebuilds.
		mMainAdapter.setHasTopBanner(hasTopBanner);

	}

	/** A favourite teaser's button takes the recipe out of my recipes; its undo puts it back. */
	private final IFavoriteButtonListener mFavoriteButtonListener = new IFavoriteButtonListener() {
		// Removal and undo both go through ArticlesHandler by article id, so the adapter only has
		// to report which teaser was acted on.
		@Override
		public void onRemove(String articleId) {
			ArticlesHandler.removeArticleFromFavoriteList(articleId);
		}

		@Override
		public void onUndoRemove(String articleId) {
			ArticlesHandler.addArticleToFavoriteList(false, articleId, true, null);
		}
	};
	
	/**
	 * Builds the view for an Outbrain row shown inside the lobby. It returns null when the config
	 * has no ordering position for the guid, or when that lookup throws. The returned item holds
	 * the config's ordering_vcm_id and the inflated view. loadOutbrainRecommendationListInOrdering
	 * later reads both to fill the row.
	 */
	private XmlHashtable createOutbrainInOrderingItem(String channelServiceGuid){
		XmlHashtable h = null;
		
		JSONObject propertiesObj;
		
		try {
			propertiesObj = ConfigDataMakoMobile.getOutbrainInOrderingPosition(channelServiceGuid); 
			if (propertiesObj!=null){
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View outbrainView = inflater.inflate(R.layout.bottom_line, null, false);
				
			    FrameLayout outbrain_container=(FrameLayout)outbrainView.findViewById(R.id.outbrainContainer);
			    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) outbrain_container.getLayoutParams();
			    // The shared bottom_line layout has margins meant for the list footer; they are
			    // zeroed for use inside a group.
			    layoutParams.setMargins(0, 0, 0, 0);
			    ImageView outbrain_source_btn=(ImageView)outbrainView.findViewById(R.id.outbrain_btn);
			    outbrain_source_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The logo opens the config's outbrain-url through the in-app URL handler.
						handleExternalAppUrlCalls(ConfigDataMakoMobile.getTagInGroup("defaults", "outbrain-url"), mPartner, null, false);
						
					}
				});
			    CustomTextView tv = (CustomTextView)outbrainView.findViewById(R.id.bottomLineTitle);
			    if (tv != null) 
			    {
					// The layout's default title stays unless the config gives a non-empty one.
					if (!propertiesObj.isNull("title") && !propertiesObj.getString("title").isEmpty())
					{
						tv.setHebText(propertiesObj.getString("title"), "fonts/fbreformanarrow_boldbold.ttf");
					}
			    	
			    }
			    HorizontalListView outbrain_list_view= (HorizontalListView)outbrainView.findViewById(R.id.bottomLineListView);
			    // Recommendations are clicked through the same handler as the bottom line, so paid
			    // and organic links are routed alike.
			    outbrain_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        @Override
			        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			        	OBRecommendation currentItem=(OBRecommendation) parent.getAdapter().getItem(position);
			        	onOutbrainRecommendationClicked(currentItem);
			        		
			        }
			    });
			    h=new XmlHashtable();
			    h.put("ordering_vcm_id", propertiesObj.getString("ordering_vcm_id"));
			    h.put("outbrainView", outbrainView);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			MakoLogger.error("ERROR", e.getMessage());

		}
		       
		return h;
	}
	
	/**
	 * Inserts the lobby free-text item, with optional subtitle and colour, into the first group's
	 * items. It goes at index 1 when that group starts with a "GenericFiles" item and
	 * mChannelServiceGuid is not "ochelTov" (case ignored); otherwise it goes at index 0. Nothing
	 * is added when the title is empty or there are no groups.
	 */
	protected void addChannelFreeText(ArrayList<HPChannels> channels)
	{
		if (mLobbyFreeTextTitle != null && mLobbyFreeTextTitle.length() > 0)
		{
			/*
			 * The lobby free text is shown at the top of the first channel's items.
			 */
			XmlHashtable freeTextItem = new XmlHashtable();
			freeTextItem.put("title", mLobbyFreeTextTitle);
			
			if(mLobbyFreeTextSubtitle != null)
			{
				freeTextItem.put("subtitle", mLobbyFreeTextSubtitle);
			}
			
			if(mLobbyFreeTextColor != null)
			{
				freeTextItem.put("textColor", mLobbyFreeTextColor);
			}
			
			freeTextItem.put("lobby_free_text", 1);

			
			// The first group's item list must be non-null; an empty list takes the item at index
			// 0.
			if(channels.size() > 0)
			{
				ArrayList<XmlHashtable> items = channels.get(0).getItems();
				XmlHashtable firstItem = items.isEmpty() ? null : items.get(0);
				
				if(firstItem != null && firstItem.containsKey("ItemName")
						&& firstItem.getString("ItemName").equalsIgnoreCase("GenericFiles")
						&& !mChannelServiceGuid.equalsIgnoreCase("ochelTov"))
				{
					items.add(1, freeTextItem);
				}
				else
				{
					items.add(0, freeTextItem);
				}				
			}						
		}
	}
	
	/**
	 * Appends a smartCarouselBanner item to the group at the configured position, then builds its
	 * web view. The position must parse as an integer and name a non-null group in mainData after
	 * reordering. An empty or missing config value skips both steps.
	 */
	private void addSmartCarouselBanner()
	{
		String position = ConfigDataMakoMobile.getTagInGroup("defaults", "smart_carousel_banner_position");
		if(position != null && !position.equals(""))
		{
			int pos = Integer.parseInt(position);
			HPChannels pchannel = mainData.get(pos);
		
			XmlHashtable smart_carousel_banner = new XmlHashtable();
			smart_carousel_banner.put("iframe_teaser", 1);
			smart_carousel_banner.put("type", "smartCarouselBanner");
			ArrayList<XmlHashtable> items = pchannel.getItems();
			items.add(smart_carousel_banner);
			pchannel.setItems(items);
			
			createSmartCarouselBannerWebview();
		}
	}

    /**
     * Builds the web view that shows the smart carousel banner and stores its layout in
     * iframeLayout. The view starts at 0 px tall and grows to the configured dp height only when
     * the page reports its iframe as ready. Vertical swipes on it scroll the lobby list by one
     * row, and the touch still reaches the page.
     */
    private void createSmartCarouselBannerWebview() {
        final String smart_carousel_banner = ConfigDataMakoMobile.getTagInGroup("sources", "smart_carousel_banner");

        if (smart_carousel_banner != null) {
            iframeLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.teezer_iframe, null);
            final MakoWebView mWebView = (MakoWebView) iframeLayout.findViewById(R.id.teezer);
            final ProgressBar progressBar = (ProgressBar) iframeLayout.findViewById(R.id.progressBar);
            mWebView.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Mixed content and third-party cookies exist only on Lollipop and later, so older
                // devices keep the defaults.
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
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

            // The JavaScript bridge exposes the app and device ids from the config to the page.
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

                // The base onPageStarted is not called for this view.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                // The spinner hides at the first loaded resource, the page finish or the onLoaded
                // callback, whichever comes first.
                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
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
            // Starts collapsed (0 dp) so an empty frame is not shown before the iframe is ready.
            int height = Utils.convertDipToPixels(getApplicationContext(), Integer.parseInt("0"));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
            params.height = height;
            mWebView.setLayoutParams(params);


            // A false result, or a missing or empty height in the config, leaves the view
            // collapsed.
            client.setIframeReadyListener(new MakoWebViewClient.IframeReadyListener() {
                @Override
                public void onIframeReady(boolean result) {
                    final String smartBannerHeightDefault = ConfigDataMakoMobile.getTagInGroup("defaults", "smart_carousel_banner_height");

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
            // This sets a static flag, so it applies to every MakoWebView, not only this one.
            MakoWebView.disallowInterceptTouch = true;
            // The touch handler only reads motion and returns false, so the page still gets every
            // event.
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                float downX = 0;
                float downY = 0;

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {

                    // Only down and up events are measured; other actions return early without
                    // using the stored start point.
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

                    // A horizontal move over 100 px takes precedence and scrolls nothing. For
                    // example, from (10,500) to (200,300) moves 190 px sideways and is ignored.
                    if (Math.abs(downX - event.getX()) > 100) {

                        if (downX < event.getX()) {
                            //swipe right
                        } else if (downX > event.getX()) {
                            //swipe left
                        }
                    } else if (Math.abs(downY - event.getY()) > 100) {
                        // For example, a down at y=500 and an up at y=350 is a 150 px upward
                        // swipe, which scrolls the list forward by one row.
                        if (downY < event.getY()) {
                            //swipe down
                            mListView.smoothScrollByOffset(-1);
                        } else if (downY > event.getY()) {
                            //swipe up
                            mListView.smoothScrollByOffset(1);
                        }
                    }
                    return false;
                }
            });

            // Shown until one of the client callbacks hides it.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inserts monster banners into a component's Ad list, one after every getDisplayAfterXItems
     * items. It needs more items than that count and a positive count. Items and ads are merged in
     * display order, banners are inserted, and all entries are renumbered. The shared
     * XmlHashtables carry the new child_position values back into the component's Item and Ad
     * lists.
     */
    private void addMonsterBanner(XmlHashtable item) {
        ArrayList<XmlHashtable> childAds = (ArrayList<XmlHashtable>) item.get("Ad");
        ArrayList<XmlHashtable> childItems = (ArrayList<XmlHashtable>) item.get("Item");
        ArrayList<XmlHashtable> mergedItemAds;

        if (childItems != null && childItems.size() > App.sMonsterBannerDetails.getDisplayAfterXItems() && App.sMonsterBannerDetails.getDisplayAfterXItems() > 0) {

            // A component without ads gets a new Ad list stored on it, so the banners have a list
            // to join.
            if (childAds == null) {
                childAds = new ArrayList<XmlHashtable>();
                item.put("Ad", childAds);
            }

            mergedItemAds = mergeItemsAndAdsOfChannel(item);

            // The cap is the item count divided by the interval. For example, 7 items every 3
            // gives 2, and the loop also stops once the counter passes it.
            int numOfMonsterBanners = childItems.size() / App.sMonsterBannerDetails.getDisplayAfterXItems();
            int bannerCounter = 0;
            int itemCounter = 0;

            // The loop walks a copy while banners are inserted into the real list, so the inserts
            // do not change which entries are counted.
            ArrayList<XmlHashtable> mergeItemCopy = new ArrayList<XmlHashtable>(mergedItemAds);

            for (int i = 0; i < mergeItemCopy.size() && (bannerCounter <= numOfMonsterBanners); i++) {
                // Only non-ad entries advance the count; "isAd" was set by
                // mergeItemsAndAdsOfChannel.
                if (!((Boolean) mergeItemCopy.get(i).get("isAd"))) {
                    itemCounter++;
                }

                // No banner is placed after the final entry.
                if (itemCounter == App.sMonsterBannerDetails.getDisplayAfterXItems() && i + 1 < mergeItemCopy.size()) {
                    XmlHashtable monsterBanner = createMansterBanner();
                    childAds.add(monsterBanner);
                    mergedItemAds.add(i + 1, monsterBanner);
                    itemCounter = 0;
                    bannerCounter++;
                }
            }

            // Every item, ad and banner gets a new child_position equal to its index in the merged
            // order.
            fixItemsAndAdsPosition(mergedItemAds);

        }
    }

    /**
     * Returns items and ads in one list ordered by child_position, and marks each entry with
     * "isAd". Items are placed first, then ads, each at min(position, current size). For example,
     * items at 0,1,2 and an ad at 1 give [item0, ad, item1, item2]. The Item list must be non-null
     * and each child_position must be an Integer.
     */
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

        for (childCount = 0; childCount < childItems.size(); childCount++) {
            XmlHashtable childItem = childItems.get(childCount);
            childItem.put("isAd", false);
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

    /**
     * Every banner takes its height, width and URL from App.sMonsterBannerDetails and has Type
     * "sponsored_monster", which loadSponsoredAds handles like a sponsored ad.
     */
    private XmlHashtable createMansterBanner() {
        XmlHashtable banner = new XmlHashtable();
        banner.put("Height", App.sMonsterBannerDetails.getBannerHeight());
        banner.put("Width", App.sMonsterBannerDetails.getBannerWidth());
        banner.put("Type", "sponsored_monster");
        banner.put("URL", App.sMonsterBannerDetails.getBannerUrl());
        return banner;
    }

    /**
     * Writes each entry's list index into child_position, so later adds use the merged order.
     */
    private void fixItemsAndAdsPosition(ArrayList<XmlHashtable> channelAds) {
        for (int i = 0; i < channelAds.size(); i++) {
            channelAds.get(i).put("child_position", i);
        }
    }


    /**
     * While App reports a live broadcast, the flipper alternates the live and plain news buttons
     * every 5 seconds, starting after 1 second. Without a live broadcast the flipper is stopped
     * and the plain button is restored. The null check stops repeated calls from starting a second
     * timer.
     */
    private void checkLiveBroadcast() {
        if (App.hasLiveBroadcast()) {

            if (mNewsButtonFlipper == null) {
                mNewsButtonFlipper = new ViewFlipper(mBtnLiveNews, mBtnNews);
                mNewsButtonFlipperTimer = new Timer();
                mNewsButtonFlipperTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on the timer's own thread, so the animation is posted to
                        // the UI thread and re-checks that the flipper was not stopped meanwhile.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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


    /**
     * The flipper's null value guards all three objects, so the task and timer are cancelled only
     * if a flipper was started, and checkLiveBroadcast can start a new one afterwards.
     */
    private void stopNewsButtonFlipper() {
        if (mNewsButtonFlipper != null) {
            mNewsButtonFlipper.stopAnimation();
            mNewsButtonFlipperTimerTask.cancel();
            mNewsButtonFlipperTimer.cancel();
            mNewsButtonFlipper = null;
        }
    }

    /**
     * Resets to the plain news button. Both buttons are expected to be set together, because only
     * the live one is checked.
     */
    private void initNewsButton() {
        if (mBtnLiveNews != null) {
            mBtnNews.setVisibility(View.VISIBLE);
            mBtnLiveNews.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the homepage layout and then the list, which must exist before the footer and header
     * are added to it. The footer's background is set after layout, the ticker is hidden and the
     * refresh button wired. A swipe refreshes without a progress dialog and logs the screen with a
     * RefreshPage partner.
     */
    private void initUI() {
        super.initUI(R.layout.homepage, true);
        mRootContainer = (FrameLayout) findViewById(R.id.activityRoot);
        initListUI();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup emptyFooter = (ViewGroup) inflater.inflate(R.layout.lobby_empty_footer, null, false);
        // The footer is not yet laid out here, so the colour is applied on its next message.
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
        mListView.addHeaderView(hpHeader);

        initTickerAndLiveNewsBtn();
        initRefreshButton();

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.loader1, R.color.loader2, R.color.loader3, R.color.loader4);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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

    /**
     * Returns mCurrentChannel's guid, which is the homepage guid for the homepage;
     * setCurrentChannel must have run first.
     */
    protected String getGuid() {
        return mCurrentChannel.mGuid;
    }

    /**
     * The ticker is hidden from the start; no code here shows it again.
     */
    private void initTickerAndLiveNewsBtn() {
        TickerLayout = findViewById(R.id.tickerLayout);
        if (TickerLayout != null) {
            TickerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the "news-flashes" feed, keeps the raw text for saving, and passes every
     * //channel/item to a new ticker, which is then started. A failed request changes nothing.
     */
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

    /**
     * The old ticker is stopped and dropped before a new one is built. Without both scroll views
     * no ticker exists afterwards.
     */
    private void handleNewsFlashes(final ArrayList<XmlHashtable> newsflashes) {
        if (mNewsFlashManager != null) {
            mNewsFlashManager.stop();
            mNewsFlashManager = null;
        }

        if (mHorizontalScrollView != null && mHorizontalScrollViewLayout != null)
            mNewsFlashManager = new NewsFlashManager(this, newsflashes, mHorizontalScrollView, mHorizontalScrollViewLayout);
    }

    private void onBtnLiveNewsClicked() {
        // Devices passing isIceCreamSandwichLevel get the HLS stream URL; older ones get the plain
        // stream URL.
        String strStreamUrl = Utils.isIceCreamSandwichLevel() ? ConfigDataMakoMobile.getTagInGroup("news-video", "stream-url-hls") : ConfigDataMakoMobile.getTagInGroup("news-video", "stream-url");
        startVideoActivity("", ConfigDataMakoMobile.getTagInGroup("news-video", "video-id"), strStreamUrl,
                ConfigDataMakoMobile.getTagInGroup("news-video", "channel-id"), null, ConfigDataMakoMobile.getTagInGroup("news-video", "gallery-id"));
    }

    /**
     * The button starts hidden; handleMainData shows it when a background download finds new data.
     */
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

    /**
     * Forces the next handleMainData call to rebuild. It clears the new-data flag, removes current
     * ads and downloads again in the active format. withDialog is true from the button and false
     * from the swipe, which shows its own spinner.
     */
    private void refreshButtonClicked(boolean withDialog) {
        mRefreshButtonClicked = true;
        mNewDataExistOnServer = false;
        mRefreshDataButton.setVisibility(View.GONE);

        if (mTickerToHide != null) {
            mTickerToHide.setVisibility(View.VISIBLE);
        }

        // Tells the base class to hide the progress indicator when this load completes.
        dismissProgressInLoadDataDone = true;
        // Ads are cleared before the download, so feedrolls and banners of the old list are gone
        // by the time the new list arrives.
        clearAds();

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

    /**
     * Builds the shared push handler. Only on the first use of the app does it register for the
     * default notifications, whether or not the notification options downloaded.
     */
    private void initPushNotificationManager() {
        App.mPushNotificationManager = new PushNotificationHandler(this, new IDownloadNotificationFromServiceListener() {
            @Override
            public void onDownloadSuccess() {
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

    /**
     * Marks the first use as done only when the handler has at least one option. A failure records
     * the unregistered state only after the homepage data has loaded once.
     */
    private void registerToPushNotification() {
        App.mPushNotificationManager.registerToDefaultNotificationIfNotRegistered(new IRegisterToPushNotificationListener() {
            @Override
            public void successfullyRegisteredToPushNotification(String savedTag) {
                if (App.mPushNotificationManager.getOptionsSize() > 0) {
                    //update isFirst use state and registered state when registration successfully
                    Utils.setFirstUse(LobbyActivity.this);
                    Utils.saveRegisteredToDefaultNotificationState(LobbyActivity.this, true);
                }
            }

            @Override
            public void failedToRegisteredToPushNotification() {
                if (mDownloadHomepageCompleted) {
                    Utils.saveRegisteredToDefaultNotificationState(LobbyActivity.this, false);
                }
            }
        });
    }

    /**
     * Marks the first use as done so the default registration is not repeated, then removes every
     * tag.
     */
    private void unregisterFromPushNotifications() {
        // update isFirst use state and registered state when unregister manual from managing notifications
        Utils.setFirstUse(LobbyActivity.this);
        App.mPushNotificationManager.unregisterFromAllTags();
        Utils.saveRegisteredToDefaultNotificationState(LobbyActivity.this, false);
    }




    /**
     * Fetches the "first_report" JSON and shows its PrimaryReport in the header when it has text
     * and has not expired. A report expires when creation_time (ms) plus
     * first_report_duration_in_min is before now. For example, 60 minutes after a creation time of
     * T, it expires at T + 3,600,000 ms. Without the duration setting a report never expires.
     */
    private void downloadFirstReport() {
        String firstReportUrl = ConfigDataMakoMobile.getTagInGroup("sources", "first_report");
        if (firstReportUrl != null) {
            Utils.getJSONObjectAsync(firstReportUrl, LobbyActivity.this, false, new AsyncHTTPJSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        if (result != null && !result.isNull("PrimaryReport")) {
                            JSONObject jsonObj = result.getJSONObject("PrimaryReport");
                            FirstReportDetails firstReportDetails = new FirstReportDetails();
                            if (!jsonObj.isNull("title")) {
                                firstReportDetails.setTitle(jsonObj.getString("title"));
                            }
                            if (!jsonObj.isNull("text")) {
                                firstReportDetails.setText(jsonObj.getString("text"));
                            }

                            if (!jsonObj.isNull("more_details_text")) {
                                firstReportDetails.setMoreDetailsText(jsonObj.getString("more_details_text"));
                            }
                            // A missing or empty creation_time leaves FirstReportDetails' own
                            // value.
                            if (!jsonObj.isNull("creation_time")&&!jsonObj.getString("creation_time").isEmpty()) {
                                firstReportDetails.setCreationTime(Long.parseLong(jsonObj.getString("creation_time")));
                            }

                            boolean isExpired = false;
                            String timeForExpireInMin = ConfigDataMakoMobile.getTagInGroup("defaults", "first_report_duration_in_min");
                            if (timeForExpireInMin != null&&!timeForExpireInMin.isEmpty() && Utils.convertMinuetsToMillisecond(Integer.parseInt(timeForExpireInMin)) + firstReportDetails.getCreationTime() < System.currentTimeMillis()) {
                                isExpired = true;
                            }
                            // Reports without text, or expired ones, go to the empty failure
                            // handler, which leaves the layout hidden.
                            if (firstReportDetails.getText() != null && !isExpired) {
                                drawFirstReportLayout(firstReportDetails);
                            } else {
                                onFailure("");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailure("");
                        MakoLogger.error("ERROR", e.getMessage());
                    }
                }

                @Override
                public void onFailure(String e) {

                }
            });
        }

    }

    /**
     * Shows the first-report block inside hpHeader and fills only the texts that are present.
     * Nothing happens when the header lacks the block.
     */
    private void drawFirstReportLayout(FirstReportDetails details) {
        firstReportLayout = hpHeader.findViewById(R.id.firstReportLayout);

        if (firstReportLayout != null) {
            firstReportLayout.setVisibility(View.VISIBLE);
            LinearLayout mainContainer = (LinearLayout) firstReportLayout.findViewById(R.id.firstReportMainContainer);
            mainContainer.setVisibility(View.VISIBLE);

            if (details.getTitle() != null) {
                stuff.Utils.CustomTextView title = (stuff.Utils.CustomTextView) firstReportLayout.findViewById(com.facebook.R.id.title);
                title.setHebText(details.getTitle(), "fonts/fbreformanarrowmedium.ttf");
            }
            if (details.getText() != null) {
                stuff.Utils.CustomTextView text = (stuff.Utils.CustomTextView) firstReportLayout.findViewById(com.facebook.R.id.text);
                text.setHebText(details.getText(), "fonts/fbreformanarrow_regularRg.ttf");
            }

            if (details.getMoreDetailsText() != null) {
                stuff.Utils.CustomTextView moreDetails = (stuff.Utils.CustomTextView) firstReportLayout.findViewById(R.id.moreText);
                moreDetails.setHebText(details.getMoreDetailsText(), "fonts/fbreformanarrow_regularRg.ttf");
            }
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        super.onActivityResult(requestCode, resultCode, resultIntent);

    }

    /**
     * Creates a feedroll at group 0, child 0 and shows it in the top banner host. If that feedroll
     * fails, onFeedrollError sees (0,0) and loads the live box in the same host instead.
     */
    private void loadTopFeedroll() {
        if (bannerView != null) {
            MakoLogger.debug("TopBanner", "try to load top feedroll");
            bannerView.setVisibility(View.VISIBLE);
            bannerView.removeAllViews();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            bannerView.setLayoutParams(params);
            bannerView.invalidate();
            FeedrollView feedrollView = FeedrollHandler.getInstance(this).createFeedrollViewAndRequestAd(0, 0);
            bannerView.addView(feedrollView);
        }
    }

    @Override
    public void onFeedrollError(int groupPosition, int childPosition) {
        // Only the top-banner feedroll at (0,0) has a fallback; failures elsewhere are ignored
        // here.
        if (groupPosition == 0 && childPosition == 0) {
            loadLiveBox();
        }
    }

    /**
     * Feedroll clicks open through the same URL handler as teasers, with an empty partner.
     */
    @Override
    public void onFeedrollClicked(String clickedUrl) {
        handleExternalAppUrlCalls(clickedUrl, "", null, false);
    }

    /**
     * The adapter row is removed only when both positions are in range and the row's type is 7.
     * The handler's view for those positions is removed in every case.
     */
    @Override
    public void onFeedrollRelease(int groupPosition, int childPosition) {
        if (mMainAdapter != null && mMainAdapter.getGroupCount() > groupPosition && mMainAdapter.getChildrenCount(groupPosition) > childPosition && mMainAdapter.getChildType(groupPosition, childPosition) == 7) {
            mMainAdapter.removeItem(groupPosition, childPosition);
        }
        FeedrollHandler.getInstance(this).removeFeedrollView(groupPosition, childPosition);
    }

    /**
     * Loads a "medium" banner into the top banner host with the current ad data and close button.
     * A failure hides the whole top banner layout; a success logs a LiveBox event.
     */
    private void loadLiveBox() {
        MakoLogger.debug("TopBanner", "try to load live box");
        if (bannerView != null) {
            bannerView.removeAllViews();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            bannerView.setLayoutParams(params);
            bannerView.invalidate();
            AdsManager.loadBannerAd(webUrl, "medium", bannerView, new Runnable() {

                @Override
                public void run() {
                    MakoLogger.error("TopBanner", "failed to load live box");
                    topBannerLayout.setVisibility(View.GONE);
                }
            }, new Runnable() {

                @Override
                public void run() {
                    MakoLogger.debug("TopBanner", "successfully load live box");
                    mAnalyticsAPI.trackEvent("LiveBox", "LiveBox_loaded", "mako_mobile");
                }
            }, mAdData, closeTopBtn);
        }
    }

    /**
     * Refreshes the tag-manager container when the config's version differs from the stored one.
     * The defaults "0" for the config and "-1" for storage make a first run refresh even when the
     * config has no version. The version is stored before the refresh, so a failed refresh is not
     * retried.
     */
    private void setGTMContainerVersion() {
        String newVersion = ConfigDataMakoMobile.getTagInGroup("defaults", "gtm-container-version");
        if (newVersion == null) newVersion = "0";
        String oldVersion = Utils.getPrefString(this, "gtmContainerVersion", "gtmContainerVersionPrefs");
        if (oldVersion == null) oldVersion = "-1";
        if (!newVersion.equals(oldVersion)) {
            try {
                Utils.putPrefString(LobbyActivity.this, "gtmContainerVersion", newVersion, "gtmContainerVersionPrefs");
                ContainerHolderSingleton.getContainerHolder().refresh();
            } catch (Exception e) {
                MakoLogger.error("ERROR", e.getMessage());
            }
        }

    }

    /**
     * Shows the opening message once per version. It acts only when the config's msg_version is
     * positive and greater than the stored one, for example stored 2 and config 3. The URL
     * "notifications" opens the notification settings, open_on_hp "true" opens a transparent
     * article view, and anything else goes to the URL handler. The new version is saved even
     * without a URL.
     */
    private void checkOpeningMsg() {
        try {
            String jsonStr = ConfigDataMakoMobile.getTagInGroup("defaults", "opening_msg");
            if (jsonStr != null) {
                JSONObject jsonObj = new JSONObject(jsonStr);
                int currentVersion = 0;
                if (!jsonObj.isNull("msg_version") && !jsonObj.getString("msg_version").isEmpty()) {
                    currentVersion = Integer.parseInt(jsonObj.getString("msg_version"));
                }
                int oldVersion = Utils.readOpeningMsgVersion(this);
                if (oldVersion < currentVersion && currentVersion > 0) { //check if version of opening msg is new and load it
                    if (!jsonObj.isNull("url") && !jsonObj.getString("url").isEmpty()) {
                        if (jsonObj.getString("url").equals("notifications")) {
                            Intent msgIntent = new Intent(this, PushNotificationActivity.class);
                            // The partner shows whether the app was opened by a push or by a link
                            // scheme.
                            if (Utils.isPushTriggered(this)) {
                                msgIntent.putExtra("partner", "Partner=PushNot");
                            } else {
                                msgIntent.putExtra("partner", "Partner=Scheme");
                            }
                            startActivity(msgIntent);
                        } else if (!jsonObj.isNull("open_on_hp") && jsonObj.getString("open_on_hp").equals("true")) {
                            Intent msgIntent = new Intent(this, ArticleNoHeader.class);
                            msgIntent.putExtra("article-url", jsonObj.getString("url"));
                            msgIntent.putExtra("partner", mPartner);
                            msgIntent.putExtra("referer", mReferer);
                            msgIntent.putExtra("set-transparent", true);
                            msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(msgIntent);
                        } else {
                            handleExternalAppUrlCalls(jsonObj.getString("url"), mPartner, null, false);
                        }
                    }
                    Utils.saveOpeningMsgDetails(this, currentVersion);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }



    /**
     * The feedroll is paused after the base restart.
     */
    @Override
    protected void restartApplication() {
        super.restartApplication();
        FeedrollHandler.getInstance(this).pauseFeedroll();
    }

    /**
     * Nothing is saved, not even the base state, until a lobby response exists. The keys written
     * here are the ones restoreFromBundle reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mainDataResponse != null) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("hasTopBanner", hasTopBanner);
            outState.putBoolean("mNewDataExistOnServer", mNewDataExistOnServer);
            outState.putBoolean("mRefreshButtonClicked", mRefreshButtonClicked);
            if (newsFlashesResponse != null)
                outState.putString("newsFlashesResponse", newsFlashesResponse);
        }
    }


    /**
     * Back closes an open side menu and stops there. Otherwise this lobby is popped from
     * AppData.mLobbyStack and the feedroll paused before the default handling finishes the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mBtnMenu != null && sideMenu != null && sideMenu.isSideMenuOpened()) {
                closeSideMenu(false);
                return true;
            } else {

                if (AppData.mLobbyStack != null && !AppData.mLobbyStack.empty()) {
                    AppData.mLobbyStack.pop();
                }
                FeedrollHandler.getInstance(this).pauseFeedroll();

            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tags each group's ads with its index in the given list and with the group object itself,
     * then adds them to mTeezerAds. Video ads are marked "feedroll" and given to the group as its
     * video ad; every other type is marked "banner_ad". Null slots from reordering are skipped,
     * and every ad must have a Type.
     */
    private void createAdTeazerList(ArrayList<HPChannels> list) {
        for (int i = 0; i < list.size(); i++) {
            HPChannels item = list.get(i);
            if (item == null) {
                continue;
            }
            ArrayList<XmlHashtable> adsInChannel = item.getAds();
            if (adsInChannel != null) {
                ArrayList<XmlHashtable> singleAdArticle = new ArrayList<XmlHashtable>();
                for (int j = 0; j < adsInChannel.size(); j++) {
                    XmlHashtable article = adsInChannel.get(j);
                    article.put("group_position", i);
                    article.put("hp_channel", item);
                    if (article.getString("Type").equalsIgnoreCase("Video")) {
                        article.put("feedroll", "1");

                        item.setVideoAd(article);
                    } else {
                        article.put("banner_ad", "1");
                    }
                }
                mTeezerAds.addAll(adsInChannel);
            }

        }
    }


    /**
     * Attaches the current adapter and expands every group that is neither horizontal nor a button
     * row, matching what onGroupClick allows. It then returns to the top. It is called again when
     * virtual groups arrive, so the list jumps back to the top each time.
     */
    protected void expandAllChildNode() {
        mListView.setAdapter(mMainAdapter);
        final int COUNT = mMainAdapter.getGroupCount();
        for (int i = 0; i < COUNT; i++) {
            HPChannels hp = (HPChannels) mMainAdapter.getGroup(i);
            if (hp != null && hp.isScrollable() == false && hp.isButtonRow() == false) {

                mListView.expandGroup(i);

            }
        }
        mListView.setSelection(0);
    }


    /**
     * Opens a group's footer link with a partner built from its name. For example, a group named
     * Recipes gives "Partner=AppOrderingRecipes".
     */
    public void footerImageClicked(int groupPosition) {
        HPChannels group = (HPChannels) mMainAdapter.getGroup(groupPosition);
        String groupName = group.getChannelName();
        String url = group.getFooterClickUrl();
        String partner = "Partner=AppOrdering" + groupName;
        handleExternalAppUrlCalls(url, partner, null, false);
    }

    /**
     * The group is looked up when the view is clicked, so a later adapter change is reflected, and
     * it is opened as a branding link.
     */
    public void setGroupClick(final View view, final int groupPosition) {

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final HPChannels group = (HPChannels) mMainAdapter.getGroup(groupPosition);
                openGroupLink(group, true);
            }
        });
    }

    /**
     * Wires the list that doubles as the hideable content view. Group clicks never collapse
     * expanded groups. Child clicks route by group and child type to Outbrain, group links,
     * sponsored ads or the article viewer, and may add the article to the read list. Scroll and
     * touch hooks drive the commercial dot, feedroll focus and one-time segment analytics.
     */
    protected void initListUI() {
        hideableContentView = mListView = (ExpandableListView) findViewById(android.R.id.list);

        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                HPChannels group = (HPChannels) mMainAdapter.getGroup(groupPosition);
                // Returning the expanded state lets a collapsed group expand but blocks collapsing
                // an expanded one. Horizontal and button-row groups always consume the click.
                if (!group.isButtonRow() && !group.isScrollable())
                    return parent.isGroupExpanded(groupPosition);
                else return true;

            }
        });
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                final XmlHashtable data = (XmlHashtable) mMainAdapter.getChild(groupPosition, childPosition);

                HPChannels group = (HPChannels) mMainAdapter.getGroup(groupPosition);
                // Outbrain groups keep the OBRecommendation in each child, so they skip the type
                // routing below.
                if (group.isOutbrain()) {
                    OBRecommendation recommendation = (OBRecommendation) data.get("OBRecommendation");
                    if (recommendation != null) {
                        onOutbrainRecommendationClicked(recommendation);
                    }
                } else {
                    final int type = mMainAdapter.getChildType(groupPosition, childPosition);
                    // Type 1 children open their group's own link, not the branding link.
                    if (type == 1) { //for top level
                        openGroupLink(group, false);
                    } else if (type != 0 && type != 5 && type != 6 && type != 2 && type <= 100) {
                        // Type 4 reports the sponsored click, then opens click-url in the app when
                        // open-external is "0" and externally otherwise.
                        if (type == 4) {
                            String erateId = data.getString("erate-id");
                            ReportSponsoredAdClicked(erateId);

                            String clickUrl = data.getString("click-url");
                            String openExternal = data.getString("open-external");

                            // In-app opening copies click-url into URL, because
                            // launchArticleViewer reads "url" or "URL".
                            if (openExternal != null && openExternal.equals("0")) {
                                data.put("URL", clickUrl);
                                launchArticleViewer(group, data);
                            } else {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                browserIntent.putExtra("referer", getValueForReferer());
                                startActivity(browserIntent);
                                mAnalyticsAPI.trackScreen(LobbyActivity.this, "Outbound", clickUrl, mPartner);
                            }


                            mAnalyticsAPI.trackEvent("Promo Locations", "Click", groupPosition + "|" + group.getChannelName() + "|" + clickUrl);
                        }
                    } else { //for group articles
                        // Articles open first; types 0 and 5 then also request recommendations
                        // under the tapped teaser.
                        launchArticleViewer(group, data);
                        String activityGuid = null;
                        if (data.containsKey("GUID")) {
                            activityGuid = data.getString("GUID");
                        } else {
                            activityGuid = data.getString("id");
                        }
                        String articleUrl = null;
                        if (data.containsKey("url")) {
                            articleUrl = data.getString("url");
                        } else {
                            articleUrl = data.getString("URL");
                        }
                        String articleCatDfpId = data.getString("itemMakoCatDFP");
                        if(articleCatDfpId==null||articleCatDfpId.length()==0){
                            articleCatDfpId = "";
                        }
                        if (type == 0 || type == 5) {
                            displayRecommendedView(view, activityGuid, articleUrl, groupPosition, childPosition, articleCatDfpId);
                        }
                    }
                    //adds article to read list, if Read it Later is active
                    if (ArticlesHandler.isReadTeezerActive()) {
                        // Without a URL the read-list step returns false early; the click still
                        // counts as unhandled, as at the end.
                        if (data.getString("URL") == null) {
                            return false;
                        } else {
                            String guid;
                            if(data.containsKey("GUID")) {
                                guid = data.getString("GUID");
                            }else {
                                guid = data.getString("id");
                            }
                            // An article already in the read list is not saved again, and the row
                            // is only restyled after the save completes.
                            if (!ArticlesHandler.isArticleInReadList(guid)) {
                                ArticlesHandler.addArticleToReadList(guid, new SaveArticleListener() {

                                    @Override
                                    public void onArticleSaved() {
                                        mMainAdapter.updateReadItem(guid, view, type);
                                    }
                                });
                            }
                        }
                    }
                }
                return false;
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int prevIndex = 0;
            private int prevViewPos = 0;
            private int prevViewHeight = 0;
            private int pos = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Utils.hideKeybaord(LobbyActivity.this, view);
                // A finger drag notifies the commercial dot; the stop below needs the finger
                // lifted as well as the list idle.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    mCommercialDotHandler.onScroll();
                    mLastScrollState = scrollState;
                }
                if ((mListTouchState == MotionEvent.ACTION_UP) && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
                    mCommercialDotHandler.onScrollStop();
                    mLastScrollState = scrollState;
                    mListTouchState = -1;
                }

                // Homepage only: when the last visible child's bottom lines up exactly with the
                // list's bottom, the "bottom" segment is reported once.
                if (mMainAdapter != null && mScrollIndexes != null && mIsHomepage && mScrollIndexes.get("bottom") != null) {
                    View lastChild = mListView.getChildAt(mListView.getChildCount() - 1);
                    if (lastChild != null) {
                        if (lastChild.getBottom() - (mListView.getHeight() + mListView.getScrollY()) == 0) {
                            String message = mScrollIndexes.get("bottom");
                            mScrollIndexes.remove("bottom");
                            mAnalyticsAPI.trackEvent("HP Activity Segments", message, "");
                        }
                    }

                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Feedroll focus is not checked while the side menu covers the list.
                if (sideMenu == null || !sideMenu.isSideMenuOpened()) {
                    FeedrollHandler.getInstance(LobbyActivity.this).checkIfFeedrollLostFocus();
                }
                // Each visible group position with an entry in mScrollIndexes is reported once,
                // then removed.
                if (mMainAdapter != null && mScrollIndexes != null && mIsHomepage) {
                    String pos = String.valueOf(mMainAdapter.getVisibleGroupPos());
                    if (mScrollIndexes.get(pos) != null) {
                        String message = mScrollIndexes.get(pos);
                        mScrollIndexes.remove(pos);
                        mAnalyticsAPI.trackEvent("HP Activity Segments", message, "");
                    }
                }


            }
        });

        // Plain long clicks on the list are consumed and do nothing.
        mListView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // The long-press dialog is wired only if its parameters exist when the list is set up.
        if (App.sArticleLongPressDialogParams != null) {
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    if (ArticlesHandler.isTeezerLongPressActive()) {
                        // Only child rows open the dialog; group headers fall through and return
                        // false.
                        if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                            int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                            final int childPosition = ExpandableListView.getPackedPositionChild(id);
                            final int groupPos = groupPosition;
                            XmlHashtable article = (XmlHashtable) mMainAdapter.getChild(groupPosition, childPosition);
                            TeaserLongPressDialog dialog = new TeaserLongPressDialog(LobbyActivity.this);
                            dialog.addView(article, v, App.sArticleLongPressDialogParams, new TeaserLongPressDialog.DialogOptionsCallback() {

                                @Override
                                public void removeArticle() {
                                    mMainAdapter.removeItem(groupPos, childPosition);
                                    mListView.invalidate();
                                }
                            });
                            dialog.show();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // Rows of type 7 pause their ad video when their view is recycled.
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View v) {
                Integer type = (Integer) v.getTag(R.string.hp_child_type);
                if (type != null && type == 7) {
                    mMainAdapter.pauseVideoAD(v);
                }
            }
        });
        // Records the last touch action without consuming it, so scrolling still works.
        mListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mListTouchState = event.getAction();
                return false;
            }
        });

    }

    /**
     * Positions a floating copy of a group header while the list scrolls. It copies the header's
     * title and image, shows it near the top, pins it under makoHeaderContainer, pushes it up as
     * the end marker arrives and moves it off-screen far below the pin point. It needs
     * allowStickyHeader "true", sticky headers in the adapter, the stickyHeaderArray config and
     * the header views.
     */
    private void checkStickyHeader(int pos) {
        String isStickyEnabled = ConfigDataMakoMobile.getTagInGroup("defaults", "allowStickyHeader");
        if (isStickyEnabled == null || !isStickyEnabled.equals("true")){
            return;
        }
        if (mMainAdapter == null || mMainAdapter.stickyHeaderViewList == null || mMainAdapter.stickyHeaderViewList.size() <=0){
            return;
        }
        int mainPos = pos;
        LobbyAdapter.GroupViewHolder thisHolder;
        // A JSON array of objects with "guid"; each guid names a sticky header registered in the
        // adapter.
        String multipleStickyHeaders = ConfigDataMakoMobile.getTagInGroup("defaults", "stickyHeaderArray");
        try {
            JSONArray arr = new JSONArray(multipleStickyHeaders);
            // The direction is only updated when both the new and the previous positions are
            // positive.
            if (mainPos > 0 && oldPos > 0) {
                if (mainPos > oldPos) {
                    scrollDirection = down;
                } else if (mainPos < oldPos) {
                    scrollDirection = up;
                }
            }
            for(int i=0; i< arr.length(); i++){
                JSONObject obj = arr.getJSONObject(i);
                String guid = obj.getString("guid");
                thisHolder = mMainAdapter.stickyHeaderViewList.get(guid);

                Rect rectForGroups = new Rect();
                // Without end markers, endPosition becomes 0, which turns off the push-up and the
                // pinned-offset checks below.
                if (mMainAdapter.stickyHeaderViewEndList != null && mMainAdapter.stickyHeaderViewEndList.size() > 0)
                {
                    LobbyAdapter.GroupViewHolder endHolder = mMainAdapter.stickyHeaderViewEndList.get(guid);
                    rectForGroups = new Rect();
                    endHolder.mClickable.getGlobalVisibleRect(rectForGroups);
                }

                endPosition = rectForGroups.top;

                rectForGroups = new Rect();
                thisHolder.mClickable.getGlobalVisibleRect(rectForGroups);
                Log.v("stickyHeaderViewList", guid + " - " + rectForGroups.top);
                // Recorded once, in dp.
                if (startTopPos == 0)
                    startTopPos = (int)convertPixelsToDp(rectForGroups.top);

                if (TickerLayout != null && makoHeaderContainer != null && stickyHeaderParent != null) {
                    // Looked up once; the status bar height is measured at the same time.
                    if (stickyHeaderLayout == null) {
                        stickyHeaderLayout = findViewById(R.id.stickyHeader);
                        Rect rect = new Rect();
                        Window window = getWindow();
                        window.getDecorView().getWindowVisibleDisplayFrame(rect);
                        statusBarHeight = rect.top;
                    }

                    FrameLayout.LayoutParams stickyParams = (FrameLayout.LayoutParams)stickyHeaderLayout.getLayoutParams();
                    FrameLayout.LayoutParams stickyParentParams = (FrameLayout.LayoutParams)stickyHeaderParent.getLayoutParams();

                    // The pin line is only recomputed while the top header has height.
                    if (makoHeaderContainer.getHeight() > 0) {
                        Rect rectForZerro = new Rect();
                        makoHeaderContainer.getGlobalVisibleRect(rectForZerro);
                        zeroPosition = rectForZerro.top + makoHeaderContainer.getHeight();
                    }



                    // The group header's title is its second child, and its text and image are
                    // copied into the floating header each call.
                    title = (CustomTextView) ((ViewGroup) thisHolder.mClickable)
                            .getChildAt(1);


                    final CustomTextView stickyTitle = (CustomTextView) stickyHeaderLayout.findViewById(R.id.title);
                    CustomTextView origTitle = (CustomTextView) title;
                    stickyTitle.setHebText((String) origTitle.getText(), "fonts/fbreformanarrow_boldbold.ttf",
                            "fonts/fbreformanarrow_boldbold.ttf");


                    final ImageView stickyImage = (ImageView) stickyHeaderLayout.findViewById(R.id.stickyHeaderImage);
                    ImageView origImage = (ImageView) thisHolder.mHeaderImage;
                    stickyImage.setImageDrawable(origImage.getDrawable());


                    // Between the pin line and four times its value, the floating header follows
                    // the group. For example, with the pin line at 200 and a group top at 500, it
                    // shows with margin 500 minus the status bar height.
                    if (rectForGroups.top > zeroPosition && rectForGroups.top < zeroPosition * 4) {
                        stickyParams.topMargin = rectForGroups.top - statusBarHeight;
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                        stickyHeaderLayout.setVisibility(View.VISIBLE);

                    }

                    // Just past the pin line, the header pins under the top bar and records the
                    // benchmark.
                    if (rectForGroups.top <= zeroPosition && rectForGroups.top > zeroPosition / 2 && stickyHeaderLayout.getVisibility() == View.VISIBLE) {
                        stickyParams.topMargin = makoHeaderContainer.getHeight();
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                        benchmark = (stickyHeaderLayout.getHeight() + mainPos);
                    }
                    if (endPosition <= zeroPosition + stickyHeaderLayout.getHeight() && endPosition > 40) {
                        stickyParams.topMargin = makoHeaderContainer.getHeight() - ((zeroPosition + stickyHeaderLayout.getHeight()) - endPosition);
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                    }
                    // Above four times the pin line the group is far below it, so the floating
                    // header is reset and hidden.
                    if (rectForGroups.top > zeroPosition * 4) {
                        stickyParams.topMargin = 0;
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                        stickyHeaderLayout.setVisibility(View.GONE);

                    }
                    // Past the benchmark with the end marker still more than 100 px below, the
                    // header sits at the top bar height and its parent is moved up by its own
                    // height.
                    if (mainPos > benchmark && mainPos > 0 && endPosition > zeroPosition + stickyHeaderLayout.getHeight() + 100) {
                        // The inner subtraction is zero, so the margin equals the top bar height.
                        stickyParams.topMargin = makoHeaderContainer.getHeight() - (stickyHeaderLayout.getHeight() - stickyHeaderLayout.getHeight());
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                        stickyParentParams.topMargin = -stickyHeaderParent.getHeight();
                        stickyHeaderParent.setLayoutParams(stickyParentParams);
                    }
                    // Past the benchmark plus 1.5 times the summed group heights, the header and
                    // its parent both move off-screen.
                    int totalHeight = 0;
                    for (int h = 0; h < mMainAdapter.groupHeight.size(); h++)
                    {
                        totalHeight += (Integer) mMainAdapter.groupHeight.get(h);
                    }
                    if (mainPos > (benchmark + (totalHeight * 1.5)) && benchmark > 0) {
                        stickyParams.topMargin = -stickyHeaderLayout.getHeight();
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                        stickyParentParams.topMargin = -stickyHeaderParent.getHeight();
                        stickyHeaderParent.setLayoutParams(stickyParentParams);
                    }
                    oldPos = mainPos;
                }
            } // end for
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }

    }

    /**
     * Uses system display metrics and rounds. For example, at 480 dpi the factor is 3, so 300 px
     * gives 100 dp.
     */
    public static float convertPixelsToDp(float px){
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = Math.round(px/(metrics.densityDpi / 160f));
        return dp;
    }
    /**
     * The inverse of convertPixelsToDp, also rounded; at 480 dpi, 100 dp gives 300 px.
     */
    public static float convertDpToPixel(float dp){

        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = Math.round(dp * (metrics.densityDpi / 160f));
        return px;
    }

    /**
     * A branding click tries the animated header's local URL, then the header click URL. Links
     * that point at Outbrain open its about page, and others open with an AppOrdering partner. Any
     * other click, or one without those URLs, goes through the group's guid: first to a mapped
     * URL, otherwise to a new lobby for that channel.
     */
    public void openGroupLink(HPChannels channel, boolean brandingGroup) {
        if (brandingGroup) {
            if (channel.getAnimatedHeaderData() != null &&
                    channel.getAnimatedHeaderData().getLocal_click_url() != null &&
                    channel.getAnimatedHeaderData().getLocal_click_url().length() > 0)
            {
                // Outbrain header links get the SDK's about page instead of the configured URL.
                if(channel.getAnimatedHeaderData().getLocal_click_url().contains("www.outbrain.com")){
                    //send user to Outbrain about screen
                    String outbrainAboutURL = Outbrain.getOutbrainAboutURL(this);
                    handleExternalAppUrlCalls(outbrainAboutURL, null, null, false);
                    return;
                }

                handleExternalAppUrlCalls(channel.getAnimatedHeaderData().getLocal_click_url(),
                        "Partner=AppOrdering" + channel.getChannelName(), null, false);
                return;
            }
            if (channel.getHeaderClickUrl() != null){

                if(channel.getHeaderClickUrl().contains("www.outbrain.com")){
                    //send user to Outbrain about screen
                    String outbrainAboutURL = Outbrain.getOutbrainAboutURL(this);
                    handleExternalAppUrlCalls(outbrainAboutURL, null, null, false);
                    return;
                }

                handleExternalAppUrlCalls(channel.getHeaderClickUrl(),
                        "Partner=AppOrdering" + channel.getChannelName(), null, false);
                return;
            }
        }
        // Groups without a guid, such as virtual groups, do nothing past the branding URLs.
        String guid = channel.getGuid();

        if (guid == null || guid.isEmpty())
            return;
        // A non-empty mapping for the guid sends the user to that URL instead of a lobby.
        if (App.moreOnChannelToUrlMapping != null && App.moreOnChannelToUrlMapping.optString(guid, "").length() > 0) {
            handleExternalAppUrlCalls(App.moreOnChannelToUrlMapping.optString(guid, ""),
                    "Partner=AppOrdering" + channel.getChannelName(), null, false);
            return;
        }

        // A known channel keeps its name and ad data. An unknown one uses the guid as its name and
        // carries this lobby's ad data.
        Channel ch = App.getInstance().getChannelById(guid);
        if (ch != null) {
            ch.mGuid = guid;
        } else {
            // Built only for unknown guids.
            ch = new Channel();
            ch.mGuid = guid;
            ch.mAdData = mAdData;
            ch.mName = guid;
        }

        // Each tap starts a new lobby, which pushes itself onto AppData.mLobbyStack in onCreate.
        Intent i = new Intent(LobbyActivity.this, LobbyActivity.class);
        i.putExtra("channel", ch);
        i.putExtra("partner", "Partner=AppOrdering");
        i.putExtra("referer", getValueForReferer());
        startActivity(i);
    }

    /**
     * Loads each entry of mTeezerAds by type. Banners get a web view, and the ad joins the list
     * once it loads. Sponsored and monster ads are fetched with a 50 ms stagger per index (the
     * fifth ad, at index 4, waits 200 ms). They are parsed from a direct <sponsored-ad> or through
     * one wrapper request. Every other type is added to the list at once on Ice Cream Sandwich or
     * later.
     */
    protected void loadSponsoredAds() {
        // mTeezerAds is null before the first updateMainData.
        if (mTeezerAds == null)
            return;

        for (int h = 0; h < mTeezerAds.size(); h++) {
            final XmlHashtable currAd = mTeezerAds.get(h);
            final String adType = currAd.getString("Type");
            String adUrl = currAd.getString("URL");


            // Every ad must have a Type, or this call throws.
            if (adType.equalsIgnoreCase("banner")) {
                //load Teezer banner
                currAd.put("webview", loadTeezerAd(adUrl, "teezer banner", new Runnable() {
                    @Override
                    public void run() {
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The web view is read back from the ad, where it is stored only after
                        // loadTeezerAd returns; a null view is not added.
                        WebView creative = (WebView) currAd.get("webview");

                        if (mMainAdapter != null && creative != null) {
                            mMainAdapter.addItemsToList(currAd);
                            mListView.postInvalidate();
                        }
                    }
                }).mWebView);

            } else if (adType.equalsIgnoreCase("sponsored") ||
                    adType.equalsIgnoreCase("sponsored_monster")) {
                /* the ad URL returns either a <sponsored-ad> element, or a <sponsored-ad-wrapper>
                   whose "wrapper" URL returns the <sponsored-ad> element */
                final String url = currAd.getString("URL").trim();

                // The stagger keeps ads from firing their requests at the same moment; the delay
                // grows with the ad's index.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The placeholder flag tells the request code to fill %NAME% placeholders
                        // in the URL.
                        Utils.getStringAsync(url, LobbyActivity.this, ConfigDataMakoMobile.replacePlaceholders,
                                new AsyncHTTPStringResponseHandler() {

                            @Override
                            public void onSuccess(String s) {

                                if (s == null) {
                                    onFailure("");
                                    return;
                                }

                                String validXML = new String(s);

                                try {
                                    ArrayList<XmlHashtable> resultAds = null;
                                    DataParser p = null;
                                    // A response with <sponsored-ad> and no wrapper is parsed
                                    // directly; the first ad found is used.
                                    if (!validXML.contains("<sponsored-ad-wrapper>") && validXML.contains("<sponsored-ad>")) {
                                        p = new DataParser(validXML);
                                        resultAds = p.queryWithXPath("//sponsored-ad", false);
                                    }
                                    if (resultAds != null && resultAds.size() > 0) {
                                        XmlHashtable sponsoredAd = resultAds.get(0);
                                        addSponsoredAdToTezzerList(currAd, adType, sponsoredAd);
                                    } else {
                                        //try with wrapper
                                        try {
                                            // Otherwise the first wrapper's "wrapper" URL is
                                            // fetched, and its first <sponsored-ad> is used.
                                            if (validXML.contains("<sponsored-ad-wrapper>")) {
                                                p = new DataParser(validXML);
                                                ArrayList<XmlHashtable> wrapTags = p.queryWithXPath("//sponsored-ad-wrapper", false);
                                                if (wrapTags != null && wrapTags.size() > 0) {
                                                    XmlHashtable sponsoredAdWrapper = wrapTags.get(0);
                                                    if (sponsoredAdWrapper.containsKey("wrapper")) {

                                                        Utils.getStringAsync(sponsoredAdWrapper.getString("wrapper"), LobbyActivity.this, ConfigDataMakoMobile.replacePlaceholders,
                                                                new AsyncHTTPStringResponseHandler() {

                                                            @Override
                                                            public void onSuccess(final String resp) {
                                                                if (resp == null) {
                                                                    onFailure("");
                                                                    return;
                                                                }
                                                                // Tabs and line breaks are removed before the
                                                                // wrapped response is parsed.
                                                                String resp_sponsored = resp.replace("\t","");
                                                                resp_sponsored = resp_sponsored.replace("\r","");
                                                                resp_sponsored = resp_sponsored.replace("\n","");
                                                                String validXML_Sponsored = new String(resp_sponsored);
                                                                DataParser p = null;
                                                                p = new DataParser(validXML_Sponsored);
                                                                ArrayList<XmlHashtable> resultAds = p.queryWithXPath("//sponsored-ad",false);


                                                                if (resultAds != null && resultAds.size() > 0) {

                                                                    XmlHashtable sponsoredAd = resultAds.get(0);

                                                                    addSponsoredAdToTezzerList(currAd, adType, sponsoredAd);
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailure(String errMsg) {

                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            MakoLogger.error("ERROR", e.getMessage());
                                        }
                                    }
                                } catch (Exception e) {
                                    MakoLogger.error("ERROR", e.getMessage());
                                }

                            }


                            @Override
                            public void onFailure(String errMsg) {
                            }

                        });

                    }
                }, (50 * h));

            } else {
                // On Ice Cream Sandwich or later, other types such as video feedrolls are added to
                // the list at once; older devices skip them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                    MakoLogger.debug("TopBanner", "add mid feedroll to list group = " + ((Integer) currAd.get("group_position")).intValue() + " child = " + ((Integer) currAd.get("child_position")).intValue());
                    mMainAdapter.addItemsToList(currAd);
                    mListView.postInvalidate();
                }
            }

        }
    }

    /**
     * Marks the fetched ad as sponsored (with the teaser's caption) or as a monster ad (with the
     * teaser's size). It finds the ad's group by identity in the current mainData, fires the
     * impression URL and adds the ad to the adapter at the teaser's child position.
     */
    private void addSponsoredAdToTezzerList(XmlHashtable currAd,
                                            String adType, XmlHashtable sponsoredAd) {
        if (adType.equalsIgnoreCase("sponsored")) {
            sponsoredAd.put("sponsored_ad", "1");
            String Caption = currAd.getString("Caption");
            if (Caption != null && Caption.length() > 0) {
                sponsoredAd.put("caption", Caption);
            }
        } else {
            sponsoredAd.put("sponsored_monster_ad", "1");
            sponsoredAd.put("Height", currAd.get("Height"));
            sponsoredAd.put("Width", currAd.get("Width"));
        }

        int groupPosition = (Integer) currAd.get("group_position");
        // The group is found by identity in the current mainData, so an ad placed after a rebuild
        // lands by the group's current index. If the group is gone, the stored group_position is
        // used.
        if (currAd.get("hp_channel") != null && mainData != null) {
            HPChannels hpChannel = (HPChannels) currAd.get("hp_channel");
            for (int i = 0; i < mainData.size(); i++) {
                HPChannels hp = mainData.get(i);
                if (hp != null && hp == hpChannel) {
                    groupPosition = i;
                }
            }
        }

        String impUrl = sponsoredAd.getString("imp-url");
        // Impression URLs shorter than five characters are skipped; the response is ignored.
        if (impUrl != null && impUrl.length() > 4) {
            Utils.getStringAsync(impUrl, this, true,
                    new AsyncHTTPStringResponseHandler() {

                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onFailure(String errMsg) {

                }


            });
        }

        // The ad takes the slot of the teaser it came from.
        int childPosition = (Integer) currAd.get("child_position");
        sponsoredAd.put("group_position", groupPosition);
        sponsoredAd.put("child_position", childPosition);
        mMainAdapter.addItemsToList(sponsoredAd);
        mListView.postInvalidate();
    }

    /**
     * Opens a lobby item through the URL handler. It uses the item's "url" (or "URL"), a partner
     * naming this lobby, an optional ad-category override and the IsVideo autoplay flag. A
     * ReportUrl, when present, is then pinged with noRedirect.
     */
    public void launchArticleViewer(HPChannels channel, XmlHashtable lobbyListItem) {
        String enableMakoCat = ConfigDataMakoMobile.getTagInGroup("defaults","enable_item_mako_cat_dfp_from_lobby");
        // Computed in every case, but passed on only when enable_item_mako_cat_dfp_from_lobby is
        // "true".
        String itemMakoCatDFPUrl = mergePageAdData(lobbyListItem.getString("itemMakoCatDFP"));

        if(enableMakoCat == null || !enableMakoCat.equalsIgnoreCase("true")){
            itemMakoCatDFPUrl = null;
        }

        // Boolean.valueOf is true only for "true" in any case; a missing IsVideo gives false.
        Boolean isAutoPlay = Boolean.valueOf(lobbyListItem.getString("IsVideo"));

        String url;
        if (lobbyListItem.containsKey("url"))
            url = lobbyListItem.getString("url");
        else
            url = lobbyListItem.getString("URL");


        // Items without a URL are only reported, not opened.
        if (url != null && url.length() > 0) {
            // %LOBBY% is the friendly URL without its first character when longer than one
            // character, otherwise the %GUID% value. For example, "/food" gives
            // "Partner=Lobby_food_Section_" followed by the fixed section text.
            handleExternalAppUrlCalls(url, "Partner=Lobby_%LOBBY%_Section_%SECTION%".replace("%LOBBY%", mFriendlyUrl != null && mFriendlyUrl.length() > 1 ? mFriendlyUrl.substring(1) : (String) DictionaryUtils.getValue("%GUID%")).replace("%SECTION%", "המתכונים שלי"), itemMakoCatDFPUrl, isAutoPlay);
        }

        // report article click
        if (lobbyListItem.containsKey("ReportUrl")) {
            String reportUrl = lobbyListItem.getString("ReportUrl");
            if (reportUrl != null) {
                // noRedirect is appended with "&", so ReportUrl is expected to already have a
                // query string.
                Utils.getStringAsync(reportUrl + "&noRedirect=true", this, false,
                        null);
            }
        }


    }





    /**
     * Pings the configured erate URL with %ERATE_ID% replaced. Nothing is sent when the config has
     * no URL or the id is null or the text "null" in any case.
     */
    public void ReportSponsoredAdClicked(String erateId) {

        String reportTagUrl = ConfigDataMakoMobile.getTagInGroup("sources","sponsored-ad-erate");

        if (reportTagUrl != null && erateId != null && !erateId.equalsIgnoreCase("null")) {
            reportTagUrl = reportTagUrl.replace("%ERATE_ID%",erateId);
            Utils.getStringAsync(reportTagUrl, this, ConfigDataMakoMobile.replacePlaceholders, null);
        }

    }

    /**
     * Returns false when it had to jump to the top, and true when the list was already at the top.
     */
    @Override
    protected boolean scrollToTop() {
        if (mListView.getFirstVisiblePosition() != 0) {
            mListView.setSelection(0);
            return false;
        }
        return true;
    }

    /**
     * Reads the keys written by onSaveInstanceState. Missing keys give false or null, which is
     * also what a bundle saved before any data arrived yields.
     */
    @Override
    protected void restoreFromBundle(Bundle savedInstanceState) {
        super.restoreFromBundle(savedInstanceState);
        mNewDataExistOnServer = savedInstanceState.getBoolean("mNewDataExistOnServer");
        mRefreshButtonClicked = savedInstanceState.getBoolean("mRefreshButtonClicked");
        newsFlashesResponse=savedInstanceState.getString("newsFlashesResponse");
        hasTopBanner=savedInstanceState.getBoolean("hasTopBanner");

    }

    /**
     * Requests this lobby's bottom-line recommendations. A non-empty result builds the bottom-line
     * footer; an empty result or a failure adds an empty footer, so the list still ends with the
     * same space.
     */
    protected void loadOutbrainRecommendationListInBottomLine() {

        OutbrainApi.loadOutbrainRecommendationListUsingOutbrainLobbyConfig(this, getGuid(),mFriendlyUrl,false,new OutbrainApi.IOutbrainListener() {
            @Override
            public void successfullyLoadOutbrainRecommendationList(String bottomlineOutbrainWidgetID ,String bottomlineResourceUrl, final OBRecommendationsResponse recommendationsResponse) {
                if (recommendationsResponse.getAll() != null && recommendationsResponse.getAll().size() > 0) {
                    initBottomLine(recommendationsResponse, bottomlineOutbrainWidgetID ,bottomlineResourceUrl);
                }else{
                    //inflate empty layout in bottom just to create some space
                    if(mListView != null){
                        LayoutInflater inflater2 = (LayoutInflater) LobbyActivity.this.getSystemService("layout_inflater");
                        View relativeLayout2=inflater2.inflate(R.layout.lobby_empty_footer, null,false);
                        mListView.addFooterView(relativeLayout2);
                    }
                }
            }

            @Override
            public void failedToLoadOutbrainRecommendationList() {
                //inflate empty layout in bottom just to create some space
                if(mListView != null){
                    LayoutInflater inflater2 = (LayoutInflater) LobbyActivity.this.getSystemService("layout_inflater");
                    View relativeLayout2=inflater2.inflate(R.layout.lobby_empty_footer, null,false);
                    mListView.addFooterView(relativeLayout2);
                }
            }
        });

    }

    /**
     * Adds the bottom-line footer with its logo link, viewability registration, a fixed title,
     * click routing and an adapter over the recommendations. It is called only with a non-empty
     * response.
     */
    private void initBottomLine(final OBRecommendationsResponse recommendations, final String outbrainRequestUrl, final String widgetID) {
        // adding the bottom line view only if results were returned from outbrain
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.bottom_line, null, false);
        mListView.addFooterView(view);

        ImageView mOutbrainBtn = view.findViewById(R.id.outbrain_btn);
        mOutbrainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String outbrainUrl = ConfigDataMakoMobile.getTagInGroup("defaults", "outbrain-url");
                handleExternalAppUrlCalls(outbrainUrl, mPartner, null, false);
            }
        });

        mBottomLineView = view.findViewById(R.id.bottomLineListView);
        mBottomLineParentView = view.findViewById(R.id.bottomLine);
        View outbrainView = view.findViewById(R.id.outbrain_viewability);
        Outbrain.registerOBTextView((OBTextView) outbrainView, widgetID, outbrainRequestUrl);
        // Falls back to the "ordering" container when the layout has no "bottomLine" view.
        if (mBottomLineParentView == null) {
            mBottomLineParentView = view.findViewById(R.id.ordering);
        }

        // The title is the fixed text passed to setHebText, set in place of the layout's.
        CustomTextView bottomlineTitel = view.findViewById(R.id.bottomLineTitle);
        if (bottomlineTitel != null) {
            bottomlineTitel.setHebText("השורה התחתונה", "fonts/fbreformanarrow_boldbold.ttf");
        }

        if (mBottomLineView != null) {
            mBottomLineView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    OBRecommendation item = (OBRecommendation) parent.getAdapter().getItem(position);
                    onOutbrainRecommendationClicked(item);
                }
            });
        }

        // Set the adapter
        mBottomlineAdapter = new OutbrainAdapter(this, recommendations);
        mBottomLineView.setAdapter(mBottomlineAdapter);
    }

    /**
     * Fills an Outbrain row built by createOutbrainInOrderingItem, using the row's ordering_vcm_id
     * for the request. Only a non-empty result registers the viewability view and sets an adapter;
     * otherwise the row stays empty.
     */
    public void loadOutbrainRecommendationListInOrdering(final XmlHashtable outbrainItem) {

        String outbrainVcmId = outbrainItem.getString("ordering_vcm_id");
        OutbrainApi.loadOutbrainRecommendationListUsingOutbrainLobbyConfig(this, outbrainVcmId, mFriendlyUrl, true, new OutbrainApi.IOutbrainListener() {

            @Override
            public void successfullyLoadOutbrainRecommendationList(final String outbrainRequestUrl, final String widgetID, final OBRecommendationsResponse recommendations) {

                if (recommendations.getAll() != null && recommendations.getAll().size() > 0) {
                    View outbrainView = (View) outbrainItem.get("outbrainView");
                    if (outbrainView != null) {
                        View rootView = (View) outbrainView.findViewById(R.id.outbrain_viewability);
                        Outbrain.registerOBTextView((OBTextView) rootView, widgetID, outbrainRequestUrl);
                        HorizontalListView bottomLineView = outbrainView.findViewById(R.id.bottomLineListView);
                        OutbrainAdapter bottomlineAdapter = new OutbrainAdapter(LobbyActivity.this, recommendations);
                        bottomLineView.setAdapter(bottomlineAdapter);
                    }
                }
            }

            @Override
            public void failedToLoadOutbrainRecommendationList() {

            }
        });
    }

    /**
     * Paid recommendations open in a Chrome custom tab; organic ones open through the in-app URL
     * handler with the current partner.
     */
    public void onOutbrainRecommendationClicked(OBRecommendation rec) {
        String OutbrainClickUrl = Outbrain.getUrl(rec);
        if (rec.isPaid()) {
            ChromeCustomTabsApi mChromeCustomTabs = new ChromeCustomTabsApi();
            mChromeCustomTabs.openLinkInChromeCustomTabs(this, OutbrainClickUrl);
        } else {
            handleExternalAppUrlCalls(OutbrainClickUrl, mPartner, null, false);
        }
    }


    /**
     * Adds config-defined virtual groups. Each entry of the layout config's "virtual" array is
     * filled from Outbrain or from a JSON URL, turned into a group and added to mMainAdapter.
     * Outbrain entries may instead go to the bottom line or add spacer footers. The requests run
     * asynchronously, so groups appear after the adapter built by updateMainData.
     */
    protected void getVirtualOrderings() {
        try {
            JSONObject lobbyConfig = null;
            // The same guid, else "default" lookup as updateMainData; no config means no virtual
            // groups.
            if (ConfigDataMakoMobile.lobbiesLayoutConfig != null && !ConfigDataMakoMobile.lobbiesLayoutConfig.isNull(getGuid())) {
                lobbyConfig = ConfigDataMakoMobile.lobbiesLayoutConfig.getJSONObject(this.getGuid());
            } else if (ConfigDataMakoMobile.lobbiesLayoutConfig != null && !ConfigDataMakoMobile.lobbiesLayoutConfig.isNull("default")) {
                lobbyConfig = ConfigDataMakoMobile.lobbiesLayoutConfig.getJSONObject("default");
            } else {
                return;
            }

            if (lobbyConfig != null && !lobbyConfig.isNull("virtual")) {
                JSONArray virtualOrderingsConfig = lobbyConfig.getJSONArray("virtual");
                for (int i = 0; i < virtualOrderingsConfig.length(); i++) {


                    // Each entry is captured by the callbacks below, so every request reads its
                    // own settings.
                    final JSONObject ordering = virtualOrderingsConfig.getJSONObject(i);
                    // Optional per-item overrides; item i uses entry min(i, length - 1).
                    final JSONArray itemProperties = ordering.optJSONArray("item_properties_override");
                        // Entries with item_data_from_outbrain "true" use Outbrain; all others
                        // must give item_data_from_url.
                        if (!ordering.isNull("item_data_from_outbrain") && ordering.getString("item_data_from_outbrain").equals("true")) {
                        String hostURL = "";
                        String urlFromConfig = ordering.getString("outbrain_request_host");
                        if (urlFromConfig != null) {
                            hostURL = urlFromConfig;
                        }
                        // The Outbrain request URL is the configured host followed by this lobby's
                        // friendly URL.
                        if (mFriendlyUrl != null)
                            hostURL = hostURL + mFriendlyUrl;

                        String OutbrainWidgetId = ordering.getString("outbrain_widget_id");
                        String OutbrainpageViewIndex = ordering.getString("outbrain_page_view_index");


                        OutbrainApi.loadOutbrainRecommendationList(hostURL, OutbrainWidgetId, OutbrainpageViewIndex, new OutbrainApi.IOutbrainListener() {
                            @Override
                            public void failedToLoadOutbrainRecommendationList() {
                                try {
                                    // A failure adds an empty footer only for entries meant for
                                    // the bottom line.
                                    if (ordering.isNull("show_outbrain_in_bottom_line") || !ordering.getString("show_outbrain_in_bottom_line").equals("true") || mListView == null)
                                        return;


                                    LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View footerView = mInflater.inflate(R.layout.lobby_empty_footer, null, false);
                                    mListView.addFooterView(footerView);

                                } catch (JSONException e) {
                                    MakoLogger.error("ERROR", e.getMessage());
                                }
                            }

                            @Override
                            public void successfullyLoadOutbrainRecommendationList(String outbrainRequestUrl, String widgetID, OBRecommendationsResponse recommendations) {

                                // An empty result adds nothing.
                                if (recommendations.getAll() == null || recommendations.getAll().size() <= 0)
                                    return;

                                try {
                                    // Entries that are both bottom-line and scrollable become the
                                    // bottom-line footer instead of a group.
                                    if (!ordering.isNull("show_outbrain_in_bottom_line") && ordering.getString("show_outbrain_in_bottom_line").equals("true")
                                            && !ordering.isNull("is_scrollable") && ordering.getString("is_scrollable").equals("true")) {
                                        initBottomLine(recommendations, outbrainRequestUrl, widgetID);
                                    } else {
                                        ArrayList<XmlHashtable> items = new ArrayList<>();
                                        for (int i = 0; i < recommendations.getAll().size(); i++) {
                                            OBRecommendation rec = recommendations.get(i);
                                            XmlHashtable item = new XmlHashtable();
                                            // Paid recommendations get the configured flag text
                                            // and their source as the subtitle.
                                            if (rec.isPaid()) {
                                                item.put("FlahText", ConfigDataMakoMobile.getTagInGroup("defaults", "outbrain-flah-text"));
                                                String source = rec.getSourceName();
                                                item.put("SubTitle", source);
                                            }
                                            item.put("Title", rec.getContent());
                                            item.put("Image", (rec.getThumbnail() != null) ? rec.getThumbnail().getUrl() : "");
                                            if (!ordering.isNull("image_width") && !ordering.isNull("image_height")) {
                                                String width = ordering.getString("image_width");
                                                String height = ordering.getString("image_height");
                                                item.put("image_width", width);
                                                item.put("image_height", height);
                                            }

                                            item.put("OBRecommendation", rec);

                                            // For example, with overrides [a,b] the third
                                            // recommendation uses b's isBig.
                                            if (itemProperties != null) {
                                                if (itemProperties.length() > i)
                                                    item.put("BigItem", itemProperties.getJSONObject(i).getString("isBig"));
                                                else
                                                    item.put("BigItem", itemProperties.getJSONObject(itemProperties.length() - 1).getString("isBig"));
                                            }

                                            items.add(item);
                                        }

                                        String headerName = "";
                                        if (!ordering.isNull("header_name_override"))
                                            headerName = ordering.getString("header_name_override");

                                        // Virtual groups have an empty guid, so openGroupLink only
                                        // follows their header URLs.
                                        HPChannels virtualGroup = new HPChannels(LobbyActivity.this, "", headerName, null, items, null);
                                        virtualGroup.setOutbrain(true);
                                        virtualGroup.setOutbrainWidgetID(widgetID);
                                        virtualGroup.setOutbrainRequestUrl(outbrainRequestUrl);
                                        virtualGroup.isVirtual = true;
                                        populateGroup(virtualGroup, ordering);

                                        // addGroup places the group by the entry's settings and
                                        // returns its index, so a footer can follow it.
                                        int headerIdx = mMainAdapter.addGroup(virtualGroup, ordering);

                                        // A non-scrollable group with a footer image or footer
                                        // name gets a separate footer group right after it, linked
                                        // to attachedToVcmId.
                                        if (!ordering.isNull("is_scrollable") && ordering.getString("is_scrollable").equals("false")
                                                && ((!ordering.isNull("footer_image_url") && !ordering.getString("footer_image_url").isEmpty())
                                                || (!ordering.isNull("footer_name_override") && !ordering.getString("footer_name_override").isEmpty()))) {
                                            HPChannels footer = new HPChannels(LobbyActivity.this, "", headerName, null, null, null);
                                            footer.isFooter = true;
                                            footer.setGuid(ordering.getString("attachedToVcmId"));
                                            populateGroup(footer, ordering);
                                            mMainAdapter.addGroup(footer, headerIdx + 1);
                                        }

                                        mListView.postInvalidate();
                                        // The adapter is re-attached and groups re-expanded; this
                                        // also scrolls the list back to the top.
                                        expandAllChildNode();

                                        String showOutbrainInBottomLine = ConfigDataMakoMobile.getTagInGroup("defaults", "show-outbrain-in-bottom-line");

                                        // When the bottom line is off or unset, one spacer footer
                                        // is added across all virtual groups.
                                        if (showOutbrainInBottomLine == null || showOutbrainInBottomLine.equals("false")) {
                                            if (mListView != null && whiteSpaceForBottomBanner == null) {
                                                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                whiteSpaceForBottomBanner = mInflater.inflate(R.layout.lobby_empty_footer, null, false);
                                                mListView.addFooterView(whiteSpaceForBottomBanner);
                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    MakoLogger.error("ERROR", e.getMessage());
                                }
                            }
                        });

                    } else {

                        // %CONTENT_URL% becomes the article domain plus the friendly URL, and
                        // %ADVERTISER_ID% the advertising id.
                        String URLFromConfig = ordering.getString("item_data_from_url");
                        String ContentURL = ConfigDataMakoMobile.getTagInGroup("sources", "article-domain");
                        String friendlyUrl = "";
                        if (mFriendlyUrl != null)
                            friendlyUrl = mFriendlyUrl;
                        URLFromConfig = URLFromConfig.replace("%CONTENT_URL%", ContentURL + friendlyUrl);
                        URLFromConfig = URLFromConfig.replace("%ADVERTISER_ID%", ConfigDataMakoMobile.sAdvertisingID);


                        Utils.getJSONObjectAsync(URLFromConfig, this, false, new AsyncHTTPJSONResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject obj) {

                                try {

                                    // When set, the named top-level property of the response is
                                    // pinged as an impression.
                                    String impressionUrlProperty = ordering.optString("impression_url_property", "");
                                    if (impressionUrlProperty.length() > 0) {
                                        String urlToPing = obj.optString(impressionUrlProperty, "");
                                        if (urlToPing.length() > 0) {
                                            Utils.getStringAsync(urlToPing, LobbyActivity.this, true, new AsyncHTTPStringResponseHandler() {
                                                @Override
                                                public void onSuccess(String string) {

                                                }

                                                @Override
                                                public void onFailure(String error) {

                                                }
                                            });
                                        }
                                    }


                                    JSONArray items = null;

                                    // Segments separated by ';' lead to the item array. For
                                    // example, "data;items" reads obj.data.items.
                                    String arrayJsonPath = ordering.getString("item_data_array_json_path");
                                    String[] segments = arrayJsonPath.split(";");
                                    JSONObject currObjProgress = obj;

                                    for (int i = 0; i < segments.length; i++) {
                                        if (i == segments.length - 1) {
                                            items = currObjProgress.getJSONArray(segments[i]);
                                        } else {
                                            currObjProgress = currObjProgress.getJSONObject(segments[i]);
                                        }
                                    }

                                    // No items means no group.
                                    if (items == null || items.length() == 0)
                                        return;

                                    ArrayList<XmlHashtable> virtualItems = new ArrayList<>();

                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject currItem = items.getJSONObject(i);
                                        XmlHashtable groupItem = new XmlHashtable();
                                        String pathInJson;

                                        // Each mapped field is copied only when configured and
                                        // non-empty.
                                        putFieldInVirtualItem(groupItem, "Title", ordering, "item_data_title_property", currItem);
                                        putFieldInVirtualItem(groupItem, "SubTitle", ordering, "item_data_subtitle_property", currItem);
                                        putFieldInVirtualItem(groupItem, "Image", ordering, "item_data_pic_property", currItem);
                                        putFieldInVirtualItem(groupItem, "FlahText", ordering, "item_data_flach_text_property", currItem);
                                        putFieldInVirtualItem(groupItem, "ReportUrl", ordering, "item_data_report_url_property", currItem);
                                        putFieldInVirtualItem(groupItem, "GUID", ordering, "item_data_guid_property", currItem);
                                        if (!ordering.isNull("image_width") && !ordering.isNull("image_height")) {
                                            String width = ordering.getString("image_width");
                                            String height = ordering.getString("image_height");
                                            groupItem.put("image_width", width);
                                            groupItem.put("image_height", height);
                                        }
                                        //URL

                                        pathInJson = ordering.getString("item_data_url_property");
                                        // The URL property is required, and its value gets the
                                        // optional prefix.
                                        String url = getFromJsonByPath(pathInJson, currItem);
                                        if (!ordering.isNull("item_data_url_prefix")) {
                                            String prefix = ordering.getString("item_data_url_prefix");
                                            if (!prefix.isEmpty())
                                                url = prefix + url;
                                        }
                                        groupItem.put("URL", url);

                                        if (itemProperties != null) {
                                            if (itemProperties.length() > i)
                                                groupItem.put("BigItem", itemProperties.getJSONObject(i).getString("isBig"));
                                            else
                                                groupItem.put("BigItem", itemProperties.getJSONObject(itemProperties.length() - 1).getString("isBig"));
                                        }

                                        virtualItems.add(groupItem);
                                    }

                                    String headerName = "";
                                    if (!ordering.isNull("header_name_override"))
                                        headerName = ordering.getString("header_name_override");

                                    // Built like the Outbrain group but without Outbrain flags, so
                                    // child clicks use the normal article path.
                                    HPChannels virtualGroup = new HPChannels(LobbyActivity.this, "", headerName, null, virtualItems, null);
                                    virtualGroup.isVirtual = true;
                                    populateGroup(virtualGroup, ordering);

                                    mMainAdapter.addGroup(virtualGroup, ordering);
                                    mListView.postInvalidate();
                                    expandAllChildNode();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MakoLogger.error("ERROR", e.getMessage());
                                }

                            }

                            @Override
                            public void onFailure(String error) {

                            }
                        });
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }

    /**
     * Registers a recommendation text view for Outbrain viewability with its widget id and request
     * URL.
     */
    public void registerOBTextView(OBTextView obtv, String widgetId, String requestUrl) {
        Outbrain.registerOBTextView(obtv, widgetId, requestUrl);
    }

    /**
     * Copies a config entry's group styling onto a group. is_scrollable is required and must be a
     * boolean or the text true or false, or getBoolean throws. Every other key is applied only
     * when present.
     */
    private void populateGroup(HPChannels group, JSONObject ordering) throws JSONException {
        group.setScrollable(ordering.getBoolean("is_scrollable"));
        if (!ordering.isNull("header_image_url"))
            group.setHeaderImageUrl(ordering.getString("header_image_url"));
        if (!ordering.isNull("header_image_margin"))
            group.setHeaderMargin(ordering.getInt("header_image_margin"));
        if (!ordering.isNull("header_click_url")) {
            group.setHeaderClickUrl(ordering.getString("header_click_url"));
        }
        if (!ordering.isNull("header_image_height")) {
            group.setHeaderHeight(ordering.getInt("header_image_height"));
        }
        if (!ordering.isNull("header_image_highlighted_url"))
            group.setHeaderImageClickUrl(ordering.getString("header_image_highlighted_url"));
        if (!ordering.isNull("footer_image_url"))
            group.setFooterImageUrl(ordering.getString("footer_image_url"));
        if (!ordering.isNull("footer_image_margin"))
            group.setFooterMargin(ordering.getInt("footer_image_margin"));
        if (!ordering.isNull("footer_click_url"))
            group.setFooterClickUrl(ordering.getString("footer_click_url"));
        if (!ordering.isNull("footer_image_highlighted_url"))
            group.setFooterImageClickUrl(ordering.getString("footer_image_highlighted_url"));
        if (!ordering.isNull("footer_image_margin_top"))
            group.setTopFooterMargin(ordering.getInt("footer_image_margin_top"));
        if (!ordering.isNull("footer_image_margin_bottom"))
            group.setBottomFooterMargin(ordering.getInt("footer_image_margin_bottom"));
        if (!ordering.isNull("footer_image_height"))
            group.setFooterHeight(ordering.getInt("footer_image_height"));
        if (!ordering.isNull("footer_name_override"))
            group.setFooterText(ordering.getString("footer_name_override"));
        if (!ordering.isNull("background_color"))
            group.setBackgroundColor(ordering.getString("background_color"));
        if (!ordering.isNull("more_on_channel_enabled"))
            group.setShowMoreOn(ordering.getBoolean("more_on_channel_enabled"));
        if (!ordering.isNull("scroll_right_image"))
            group.setRightImageUrl(ordering.getString("scroll_right_image"));
        if (!ordering.isNull("scroll_right_image_width"))
            group.setRightImageWidth(ordering.getInt("scroll_right_image_width"));
        if (!ordering.isNull("is_button_row"))
            group.setButtonRow(ordering.getBoolean("is_button_row"));
        if (!ordering.isNull("button_row_background_image"))
            group.setButtonRowImage(ordering.getString("button_row_background_image"));
        if (!ordering.isNull("button_row_height"))
            group.setButtonRowHeight(ordering.getInt("button_row_height"));
        if (!ordering.isNull("button_row_margin_bottom"))
            group.setButtonRowBottomMargin(ordering.getInt("button_row_margin_bottom"));
        if (!ordering.isNull("button_row_margin_top"))
            group.setButtonRowTopMargin(ordering.getInt("button_row_margin_top"));
        if (!ordering.isNull("button_row_margin"))
            group.setButtonRowMargin(ordering.getInt("button_row_margin"));
    }

    /**
     * Copies one configured field from a JSON item. Nothing is written when the config key is
     * absent or empty, or when the value found is empty. A missing property along the path throws.
     */
    private void putFieldInVirtualItem(XmlHashtable xmlHashtable, String cat3xmlField, JSONObject ordering, String orderingPathField, JSONObject item) throws JSONException {

        if (ordering.isNull(orderingPathField))
            return;

        String pathInJson = ordering.getString(orderingPathField);
        if (pathInJson.isEmpty())
            return;

        String valueForField = getFromJsonByPath(pathInJson, item);
        if (!valueForField.isEmpty())
            xmlHashtable.put(cat3xmlField, valueForField);
    }

    // path segments are separated by ';', the last one names the string value
    private String getFromJsonByPath(String pathInJson, JSONObject currItem) throws JSONException {
        // For example, "a;b;c" reads item.a.b and returns c as a string; middle segments must be
        // objects.
        String[] segments = pathInJson.split(";");
        for (int i = 0; i < segments.length; i++) {
            if (i == segments.length - 1) {
                pathInJson = currItem.getString(segments[i]);
                return pathInJson;
            } else {
                currItem = currItem.getJSONObject(segments[i]);
            }
        }
        return "";
    }
	
	@Override
	public String getValueForReferer() {
		// String concatenation turns a missing config value into the text "null" before the
		// friendly URL.
		return ConfigDataMakoMobile.getTagInGroup("defaults", "webview_referrer")+(mFriendlyUrl == null ? "" : mFriendlyUrl);
	}
	/** checks if we should actually do the recommendations re-placement for this article
	 */
	private boolean shouldShowRecommendationsForTeaser(String teaserCategory, int sectionPosition, int teaserPosition){

		// Recommendations are allowed only when prevent_recommendations is present and not "true";
		// a missing tag blocks them. Teasers whose category contains any listed category (case
		// ignored) are blocked. So are teasers in a listed section position; for example
		// "food,video" blocks a category of "/x/Food/".
		String shouldPreventRecommendations = ConfigDataMakoMobile.getTagInGroup("defaults", "prevent_recommendations");
		if(shouldPreventRecommendations != null && !shouldPreventRecommendations.equals("true")){
			String preventRecommendationsByCategory = ConfigDataMakoMobile.getTagInGroup("defaults", "prevent_recommendations_by_mako_cat_dfp");
			if(preventRecommendationsByCategory != null){
				String[] categoriesToprevent = preventRecommendationsByCategory.split("\\,");
				for (String cat : categoriesToprevent) {
					if(teaserCategory.toLowerCase().contains(cat.toLowerCase())){
						return false;
					}
				}
			}	
			String preventRecommendationByLocationInLobby_str = ConfigDataMakoMobile.getTagInGroup("defaults", "prevent_recommendations_by_section_position");
			if(preventRecommendationByLocationInLobby_str != null){
				// Each entry must be a plain integer without spaces, or parseInt throws.
				String[] markedPlaces = preventRecommendationByLocationInLobby_str.split("\\,");
				for (String  h: markedPlaces) {
					int markedSectionIndex = Integer.parseInt(h);
					if(markedSectionIndex == sectionPosition){
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	/** Displays the recommended view
	 */
	private void displayRecommendedView(final View teaserView,final String teaserVcmId,String teaserUrl,final int sectionPosition,final int teaserPosition ,String teaserCategory){

		
		// Hide all recommendations view, if updating an old article
		if(recommendationsScrollViews.size() > 0){
			for (HorizontalScrollView scrw : recommendationsScrollViews) {
				scrw.setVisibility(View.GONE);
			}
			View recommendationsScrolawContainer = teaserView.findViewById(R.id.recommendationsScrollViewContainer);
			if(recommendationsScrolawContainer != null){
				recommendationsScrolawContainer.setVisibility(View.GONE);
			}
			recommendationsScrollViews.clear();
		}
		// clear recommended view if updating an old one
		if(recommendationsContainers.size() > 0){

			for (LinearLayout rc : recommendationsContainers) {
				rc.removeAllViews();
			}

			View recommendationsScrolawContainer = teaserView.findViewById(R.id.recommendationsScrollViewContainer);
			if(recommendationsScrolawContainer != null){
				recommendationsScrolawContainer.setVisibility(View.GONE);
			}
			recommendationsContainers.clear();
		}

		// Runs after the previous recommendations are cleared, so tapping a teaser that does not
		// qualify still removes the last ones.
		if(!shouldShowRecommendationsForTeaser(teaserCategory, sectionPosition, teaserPosition)){
			return;
		}

		if(mMainAdapter != null){
			// Records which teaser the adapter should treat as holding recommendations; failures
			// below replace this with "dont_show_anything".
			mMainAdapter.setRecommendations_teaser_vcm_id(teaserVcmId);//mark that recommended view has inserted to data model
		}

		try{
			// Requires a URL and a non-empty id; otherwise the old recommendations are cleared and
			// nothing is requested.
			if(teaserUrl!= null && teaserVcmId != null && teaserVcmId.length() > 0){
				String recommendations_service_url = ConfigDataMakoMobile.getTagInGroup("sources", "article-recommendations");
				final String recommendations_path_to_data_array = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_path_to_data_array");
				final String recommendations_image_property = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_image_property");
				final String recommendations_title_property = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_title_property");
				final String recommendations_url_property = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_url_property");
				final String recommendations_report_url_property = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_report_url_property");

				// Relative URLs are made absolute. For example, "recipe/1" becomes the article
				// domain plus "/recipe/1".
				if(!teaserUrl.startsWith("http")){
					teaserUrl = teaserUrl.startsWith("/") ? teaserUrl : ("/" + teaserUrl);
					teaserUrl = ConfigDataMakoMobile.getTagInGroup("sources", "article-domain") + teaserUrl;
				}
				// The content URL is URL-encoded before it replaces %CONTENT_URL%.
				String requestUrl = recommendations_service_url.replace("%CONTENT_URL%", URLEncoder.encode(teaserUrl,"UTF-8"));
				requestUrl = requestUrl.replace("%ADVERTISER_ID%", ConfigDataMakoMobile.sAdvertisingID);
				requestUrl = requestUrl.replace("%VCM_ID%", teaserVcmId);
				Utils.getJSONObjectAsync(requestUrl, LobbyActivity.this,true, new AsyncHTTPJSONResponseHandler(){
					@Override
					public void onSuccess(JSONObject response) {
						try{
							if(response != null && recommendations_path_to_data_array != null){

								// The configured dot path must lead to a JSONArray; anything else
								// shows nothing.
								Object dataObj = objectFromJson(recommendations_path_to_data_array, response);
								if(dataObj != null && dataObj.getClass() != null &&  dataObj.getClass().equals(JSONArray.class)){
									JSONArray array = (JSONArray) dataObj;
									//params to display
									JSONArray recommendationData = new JSONArray();

									// Non-object entries are skipped. Each object's image, title,
									// URL and report URL are read through dot paths.
									for (int i = 0; i < array.length(); i++) {
										JSONObject obj = array.optJSONObject(i);
										if(obj != null){
											try{
												JSONObject param = new JSONObject();
												param.putOpt("image", objectFromJson(recommendations_image_property, obj));
												param.putOpt("title", objectFromJson(recommendations_title_property, obj));

												String url = (String) objectFromJson(recommendations_url_property, obj);
												if(url != null){
													// For example, "a?x=1" becomes
													// "a?x=1&partner=RecommendedArticles", and "a"
													// becomes "a?partner=RecommendedArticles".
													url = url.contains("?") ? (url + "&partner=RecommendedArticles")
															: (url + "?partner=RecommendedArticles");
															param.putOpt("url", url);
												}

												param.putOpt("report_url", objectFromJson(recommendations_report_url_property, obj));

												recommendationData.put(param);
											}catch(JSONException e){
												mMainAdapter.setRecommendations_teaser_vcm_id("dont_show_anything");
												MakoLogger.error("ERROR",e.getMessage());
											}
										}
									}
									String recommendations_ad_url_parameter_on_position =  ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_ad_position");
									// The ad position must be an integer string, even when no ad
									// URL is configured.
									Integer adPositionInRecommendationArray = Integer.parseInt(recommendations_ad_url_parameter_on_position);
									String adUrl = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_ad_url");
									// With an ad URL and at least two recommendations, the view is
									// built after the ad request, whether it succeeds or fails.
									if(adUrl != null && adUrl.length() > 0 && recommendationData.length() > 1){

										Utils.getStringAsync(adUrl, LobbyActivity.this, true, new AsyncHTTPStringResponseHandler(){

											@Override
											public void onSuccess(String responseStr) {

												DataParser parser = new DataParser(responseStr);
												// Only the first <sponsored-ad> is used.
												ArrayList<XmlHashtable> parsedXml = parser.queryWithXPath("//sponsored-ad", false);
												if(parsedXml != null && parsedXml.size() > 0){
													XmlHashtable entryObj = parsedXml.get(0); // take the first ad
													JSONObject param = new JSONObject();
													try {

														param.putOpt("is_ad", true);

														param.putOpt("image", entryObj.getString("Image"));
														param.putOpt("title", entryObj.getString("title"));
														String urlObjString = entryObj.getString("click-url");
														if(urlObjString != null){
															param.putOpt("url", urlObjString.contains("?") ? (urlObjString + "&partner=RecommendedArticles"): (urlObjString + "?partner=RecommendedArticles"));
														}

														// JSONArray.put at an index replaces that element.
														// For example, position 5 with 4 items replaces
														// index 1 with the ad.
														recommendationData.put(adPositionInRecommendationArray % recommendationData.length(), param);												
														createRecommendationView(recommendationData, teaserView);
													} catch (JSONException e) {
														e.printStackTrace();
														MakoLogger.error("ERROR",e.getMessage());
													}
												}else{
													try {
														// No ad in the response shows the recommendations as
														// they are.
														createRecommendationView(recommendationData,teaserView);
													} catch (JSONException e) {
														e.printStackTrace();
														MakoLogger.error("ERROR",e.getMessage());
													}
												}
											}

											@Override
											public void onFailure(String error) {
												try {
													createRecommendationView(recommendationData,teaserView);
												} catch (JSONException e) {
													e.printStackTrace();
													MakoLogger.error("ERROR",e.getMessage());
												}
											}});
									}
									// Without an ad URL, more than two recommendations are shown
									// right away.
									if((adUrl == null || adUrl.length() == 0) &&
											recommendationData.length() > 2 ){// only if more than two items
										createRecommendationView(recommendationData,teaserView);
									}
								}
							}
						}catch(JSONException e){
							mMainAdapter.setRecommendations_teaser_vcm_id("dont_show_anything");
							MakoLogger.error("ERROR",e.getMessage());
						}
					}
					@Override
					public void onFailure(String error) {
						// A failed request hides recommendations for this teaser.
						mMainAdapter.setRecommendations_teaser_vcm_id("dont_show_anything");						
					}
				});
			}
		}
		catch(Exception e){
			e.printStackTrace();
			MakoLogger.error("ERROR",e.getMessage());
		}
	}

	private void createRecommendationView(JSONArray recommendationData,final View teaserView) throws JSONException{
		// Needs more than two items; fewer marks the teaser as showing nothing. Items are inserted
		// at index 0, so the first item ends at the right, where the scroll starts.
		if(recommendationData.length() > 2){
			/* add click press action to the article row if user hits on empty arrea */
			teaserView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View tappedView) {
					// Taps on the teaser's empty area are passed to the list as a click on its own
					// row.
					mListView.performItemClick(teaserView, mListView.getPositionForView(teaserView), teaserView.getId());
				}
			});

			CustomTextView sectionTitle = ((CustomTextView) teaserView.findViewById(R.id.recommendationsSectionTitle));
			// Title text, font, size and colour all come from config when the title text is set.
			// The size must parse as an integer and the colour must be one Color.parseColor
			// accepts.
			if(ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_title_text") != null){
				String titleText = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_title_text");
				String titleFont = ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_title_font");
				Integer titleFontSize = Integer.parseInt(ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_title_font_size"));
				String titleFontColor = ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_title_text_color");

				sectionTitle.setHebText(titleText, Utils.getFontType(titleFont));
				sectionTitle.setTextSize(titleFontSize);
				sectionTitle.setTextColor(Color.parseColor(titleFontColor));				
				sectionTitle.setVisibility(View.VISIBLE);
			}else{
				sectionTitle.setVisibility(View.GONE);
			}

			HorizontalScrollView  recommendationsScrollView = ((HorizontalScrollView)teaserView.findViewById(R.id.recommendationsScrollView));
			// Tracked so the next call can hide this scroll view.
			recommendationsScrollViews.add(recommendationsScrollView);
			recommendationsScrollView.setVisibility(View.VISIBLE);
			teaserView.findViewById(R.id.recommendationsScrollViewContainer).setVisibility(View.VISIBLE);

			// Stops the list from taking horizontal drags inside the recommendations.
			recommendationsScrollView.requestDisallowInterceptTouchEvent(true);
			final LinearLayout recommendationsContainer = ((LinearLayout)teaserView.findViewById(R.id.recommendationsContainer));
			recommendationsContainers.add(recommendationsContainer);
			// now, create views in the horizontal scroll;
			for (int i = 0; i < recommendationData.length(); i++) {
				// Each item gets its own view; its click pings the report URL and opens the link.
				final JSONObject item = recommendationData.getJSONObject(i);
				View innerItemView = LayoutInflater.from(LobbyActivity.this).inflate(R.layout.recommendation_item, null);
				LinearLayout layoutContainer = (LinearLayout) innerItemView.findViewById(R.id.recommendationItemLayout);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)layoutContainer.getLayoutParams();
				// Every item except the first gets a 5 dp right margin.
				if(i != 0){
					layoutParams.rightMargin = Utils.convertDipToPixels(LobbyActivity.this, 5);
				}
				layoutContainer.setLayoutParams(layoutParams);
				innerItemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {

							if(item.isNull("report_url") == false){
								Utils.getStringAsync(item.getString("report_url"), LobbyActivity.this, false,new AsyncHTTPStringResponseHandler(){
									@Override
									public void onFailure(String arg0) {
									}
									@Override
									public void onSuccess(String arg0) {
									}
								});
							}

							if(item.isNull("url") == false){
								// The partner field is set for the whole screen, so later links
								// also use RecommendedArticles.
								mPartner = "RecommendedArticles";
								handleExternalAppUrlCalls(item.getString("url"), mPartner, null, false);
							}
						} catch (JSONException e) {
							MakoLogger.error("ERROR",e.getMessage());
						}
					}
				});
				if(item.isNull("title") == false){
					((CustomTextView) innerItemView.findViewById(R.id.title)).setHebText(item.getString("title"), "fonts/fbreformanarrowmedium.ttf");
				}
				CustomTextView flashTitle = ((CustomTextView) innerItemView.findViewById(R.id.flachtitle));
				// Only ad items show the flag label, and only when its text is configured.
				if(item.isNull("is_ad") == false  && item.optBoolean("is_ad") == true &&
						ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_flach_text") != null){

					String recommendations_flach_text = ConfigDataMakoMobile.getTagInGroup("defaults", "recommendations_flach_text");
					String recommendations_flach_font = ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_flach_font");
					Integer recommendations_flach_font_size = Integer.parseInt(ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_flach_font_size"));
					String recommendations_flach_font_color = ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_flach_text_color");
					String recommendations_flach_background_color = ConfigDataMakoMobile.getTagInGroup("defaults","recommendations_flach_background_color");

					flashTitle.setHebText(recommendations_flach_text, Utils.getFontType(recommendations_flach_font));
					flashTitle.setTextSize(recommendations_flach_font_size);
					flashTitle.setTextColor(Color.parseColor(recommendations_flach_font_color));
					flashTitle.setBackgroundColor(Color.parseColor(recommendations_flach_background_color));
					flashTitle.setVisibility(View.VISIBLE);
				}else{
					flashTitle.setVisibility(View.GONE);
				}
				// The image loads asynchronously and fills the view when it arrives.
				if(item.isNull("image") == false){
					final ImageView image = (ImageView) innerItemView.findViewById(R.id.image);
					Utils.getImageAsync(item.getString("image"), LobbyActivity.this, false, new AsyncHTTPImageResponseHandler(){
						@Override
						public void onSuccess(Bitmap responseBitmap) {
							BitmapDrawable drawable = new BitmapDrawable(getResources(),responseBitmap);
							image.setImageDrawable(drawable);
						}
						@Override
						public void onFailure(String error) {
						}});
				}
				// Index 0 reverses the order on screen.
				recommendationsContainer.addView(innerItemView, 0);
			}
			/* The view can't be scrolled right after creation,
			 * so we move to the right only if the linear layout was already laid out (and has a width);
			 * otherwise we wait for it.
			 */
			this.scrollRecommendationsToRight(recommendationsContainer, recommendationsScrollView);
		}
		else{// not enough items to display
			mMainAdapter.setRecommendations_teaser_vcm_id("dont_show_anything");
		}
	}
	/**
	 * Scrolls the recommendations bar all the way to the right. 
	 */
	private void scrollRecommendationsToRight(final ViewGroup layoutContainer,final HorizontalScrollView recommendationsScrollView){
		// The container counts as laid out once it is wider than 10 px. It scrolls now and again
		// after two posted passes, once later layout has settled. Until then it retries every 100
		// ms.
		if(layoutContainer.getWidth() > 10){
			recommendationsScrollView.scrollTo(layoutContainer.getWidth(), 0);
			recommendationsScrollView.post(new Runnable() { 
				public void run() { 
					layoutContainer.post(new Runnable() {
						public void run() {
							recommendationsScrollView.scrollTo(layoutContainer.getWidth(), 0);
						}
					});
				} 
			});
		}else{
			Handler scrollHandler = new Handler(Looper.getMainLooper());
			scrollHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					scrollRecommendationsToRight(layoutContainer,recommendationsScrollView);
					return;
				}}, 100);
		}
	}
	/**
	 * Follows a dot-separated path and returns the value at the last segment reached. For example,
	 * "data.items" returns response.data.items. A value that is not an object stops the walk early
	 * and is returned as is, and a missing key gives null.
	 */
	private Object objectFromJson(String jsonProperty,JSONObject parent){

		Object returnValue = null;
		JSONObject tmpObject = parent;
		String[] splittedProperty = jsonProperty.split("\\.");
		for (int i = 0; i < splittedProperty.length; i++) {
			// The value is kept before descending, so a non-object at a middle segment is what
			// comes back.
			returnValue = tmpObject.opt(splittedProperty[i]);
			tmpObject = tmpObject.optJSONObject(splittedProperty[i]);
			if(tmpObject == null){
				break;
			}
		}
		return returnValue;
	}
	/**
	 * The adapter is told before the base stop runs.
	 */
	@Override
	protected void onStop() {
		if(mMainAdapter != null){
			mMainAdapter.activityDestroyed();
		}
		super.onStop();
	}
	
	/**
	 * Downloads the lobby as JSON from "lobby-json-service". It mirrors downloadHpData: it cancels
	 * the fallback, checks the network, shows progress on request and parses on the UI thread.
	 * Free text is first loaded from config for the guid. A null response or any exception during
	 * processing opens retry dialog 1002 through onFailure.
	 */
	private void downloadLobbyData(final boolean showBaseProgressIndicatorInbOreder){
		
		if(reorderingTimeoutHandler != null && reorderingTimeoutRunnable != null){
			reorderingTimeoutHandler.removeCallbacks(reorderingTimeoutRunnable);
		}
		if(Utils.isNetworkAvail(this)){

			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(showBaseProgressIndicatorInbOreder){
						startBaseProgressIndicatorAndHideContentView(null);
					}
				}}); 

			
			// Both branches yield mCurrentChannel.mGuid.
			String guid;
			if(mIsHomepage)
				guid=getGuid();
			else
				guid=mCurrentChannel.mGuid;
			
			loadFreeTextFromConfig(guid);
			Utils.getJSONObjectAsync(ConfigDataMakoMobile.getTagInGroup("sources", "lobby-json-service").replace("%CAT_NAME%", guid), this, true ,new AsyncHTTPJSONResponseHandler(){
				@Override
				public void onSuccess(final JSONObject json) {
					
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							try
							{
								// A null body is handled as a failed request.
								if(json == null){
									onFailure("");
									return;
								}
								// Parsing must precede initAdData and the maavaron, as in the XML
								// path.
								parseLobbyData(json);
								initAdData(json);
								if (App.sOpenedFromGoogle){
									onMaavaronFinished();
								} else {
									loadMaavaron();
									App.sOpenedFromGoogle = false;
								}
								int maximumBottomBanner = Utils.convertDipToPixels(LobbyActivity.this, 50);

								mCommercialDotHandler.drawCommercialDotOnPage(LobbyActivity.this.getADUnitId(), mRootContainer, maximumBottomBanner);
								
								if(finishedBothIntestitials){
									dismissBaseProgressIndcitatorAndDisplayHideableContentView();
								}
							} catch(Exception e) {
								MakoLogger.error("ERROR", e.getMessage());
								onFailure("");
							}
						}
					});
				}
				@Override
				public void onFailure(String error) {
					displayErrorDialog(1002, new IRetryRequestListener(){
						@Override
						public void retryResuest() {
							downloadLobbyData(showBaseProgressIndicatorInbOreder);
						}}, true);
				}
			});
		}
		else{
			// With no network the retry does not show the progress indicator.
			displayErrorDialog(1001, new IRetryRequestListener(){
				@Override
				public void retryResuest() {
					downloadLobbyData(false);
				}}, true);
		}
	}

	/**
	 * Keeps the raw response, then reads the "makoMobile-HP" object. A JSONException ends parsing
	 * with a retry dialog, so fields set before the failing key keep their new values and the rest keep their
	 * old ones.
	 */
	private void parseLobbyData(JSONObject response){
        // Stored before parsing, so saving works even if parsing stops later.
        mainDataResponse = response.toString();
        try {
            JSONObject item = response.getJSONObject("makoMobile-HP");
            // Unlike parseHomepageData, this path does not set %FRIENDLY_URL%.
            if (!item.isNull("FriendlyUrl")) {
                mFriendlyUrl = item.getString("FriendlyUrl");
            }
            // An empty value counts as "false"; for example "" gives false and "TRUE" gives true.
            if (!item.isNull("DisplayFirstComponentName")) {
                String hpDisplayFirstComponentNameStr = item.getString("DisplayFirstComponentName");
                if (hpDisplayFirstComponentNameStr.length() > 0) {
                    hpDisplayFirstComponentNameStr = item.getString("DisplayFirstComponentName");
                } else {
                    hpDisplayFirstComponentNameStr = "false";
                }
                mDisplayChannelName = Boolean.parseBoolean(hpDisplayFirstComponentNameStr);
            }

            // The header name and id are read only when the first component's name is not
            // displayed instead.
            if (!mDisplayChannelName) {
                if (!item.isNull("ChannelName")) {
                    mHeaderChannelName = item.getString("ChannelName");
                    setHeaderTitleTextAndStyle(mHeaderChannelName);
                }

                if (!item.isNull("ChannelVcmId")) {
                    mHeaderChannelID = item.getString("ChannelVcmId");
                }
            }

            if (!item.isNull("FreeTextTitle")) {
                mLobbyFreeTextTitle = item.getString("FreeTextTitle");
            }

            if (!item.isNull("FreeTextSubTitle")) {
                mLobbyFreeTextSubtitle = item.getString("FreeTextSubTitle");
            }

            if (!item.isNull("FreeTextBgColor")) {
                mLobbyFreeTextColor = item.getString("FreeTextBgColor");
            }

            // Same indexing URIs and title as the XML path.
            if (mIsHomepage) {
                appUri = Uri.parse("android-app://com.jalnovan.foodApp/mako/" + getGuid() + "?firstinter=false&secondinter=false");
                webUrl = Uri.parse(ConfigDataMakoMobile.getTagInGroup("sources", "web-domain"));
                indexingTitle = getGuid();
            } else {
                appUri = Uri.parse("android-app://com.jalnovan.foodApp/mako/openChannel" +
                        "?guid=" + mCurrentChannel.mGuid + "&name=" + mCurrentChannel.mName + "&firstinter=false&secondinter=false");
                indexingTitle = mCurrentChannel.mName != null ? mCurrentChannel.mName : "";
                webUrl = Uri.parse(ConfigDataMakoMobile.getTagInGroup("sources", "web-domain") + (mFriendlyUrl != null ? mFriendlyUrl : ""));
            }

            callIndexingApiView();

            // The JSON is converted to the XmlHashtable form, so handleMainData and updateMainData
            // serve both formats.
            XmlHashtable mainComponentList = XmlJsonParser.parseJsonObjectToXmlHashtable(item);

            if (mainComponentList != null) {

                ArrayList<XmlHashtable> componentArray = (ArrayList<XmlHashtable>) mainComponentList.get("Component");
                // No "Component" list opens retry dialog 1005 without touching the current list.
                if (componentArray != null) {
                    handleMainData(componentArray);
                    // Only the JSON path checks for a live broadcast after the data is applied.
                    checkLiveBroadcast();
                } else {
                    displayErrorDialog(1005, new IRetryRequestListener() {
                        @Override
                        public void retryResuest() {
                            downloadLobbyData(true);
                        }
                    }, true);
                    return;
                }

            } else {
                displayErrorDialog(1005, new IRetryRequestListener() {
                    @Override
                    public void retryResuest() {
                        downloadLobbyData(true);
                    }
                }, true);
                return;
            }

            // Cloned per load, as in the XML path.
            mScrollIndexes =(Hashtable<String, String>) App.sScrollIndexes.clone();
        } catch (JSONException e) {
            // malformed lobby data shows the retry dialog
            MakoLogger.error("ERROR", e.getMessage());
            displayErrorDialog(1005, new IRetryRequestListener() {
                @Override
                public void retryResuest() {
                    downloadLobbyData(true);
                }
            }, true);
        }
	}

    /**
     * The feedroll is paused while the side menu covers the list.
     */
    @Override
    public void openSideMenu() {
        super.openSideMenu();
        FeedrollHandler.getInstance(this).pauseFeedroll();

    }

    /**
     * The feedroll resumes only when the menu is back at its root.
     */
    @Override
    public void closeSideMenu(boolean recoverLandingView) {
        super.closeSideMenu(recoverLandingView);
        if (sideMenu.isRootMenu()) {
            FeedrollHandler.getInstance(this).resumeFeedroll();
        }
    }

    /**
     * Releases the tracker and all feedrolls after the base destroy. Close errors are only
     * printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        String idx_enable_flag = ConfigDataMakoMobile.getTagInGroup("defaults", getResources().getString(R.string.idx_enable));
        if (Boolean.parseBoolean(idx_enable_flag)) {
            if (pageTracker != null) {
                try {
                    pageTracker.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.i("welredor", "welredor_Off");
            }
        }
        FeedrollHandler.getInstance(this).releaseAllFeedrolls();
    }

    /**
     * Required by SensorEventListener; sensor updates are not acted on here.
     */
    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    /**
     * Ticker content for news flashes, moving right. addContentToView shows each item as "HH:mm
     * title" with " | " between items, and adds the views in reverse order.
     */
    private class NewsFlashManager extends HorizontalTicker {
        private ArrayList<XmlHashtable> mData;
        private ArrayList<NewsFlashViewHolder> mNewsFlashViewHolder;

        public NewsFlashManager(Context context, ArrayList<XmlHashtable> data, HorizontalScrollView scrollView, LinearLayout contentLayout) {
            // Data and views go to HorizontalTicker, which calls addContentToView.
            super(context, data, scrollView, contentLayout, TickerDirection.RIGHT);
        }

        private class NewsFlashViewHolder {
            TextView titleView;
        }

        @Override
        public void addContentToView(LinearLayout contentLayout, ArrayList<XmlHashtable> data) {
            // The holder list is rebuilt on every call.
            mNewsFlashViewHolder = new ArrayList<NewsFlashViewHolder>();
            mData = data;
            for(int i = 0 ; i < data.size(); i++) {
                XmlHashtable item = data.get(i);
                String titleText = item.getString("title");
                String pubDateTime = item.getString("pubDate");
                // Items missing a title or pubDate are skipped.
                if (titleText != null && titleText.length() > 0 &&
                        pubDateTime != null && pubDateTime.length() > 0) {
                    NewsFlashViewHolder viewHolder = new NewsFlashViewHolder();
                    try {
                        // An RFC 822 style pubDate becomes "HH:mm" before the title; if parsing
                        // fails, the title is shown without the time.
                        String timeStr = Utils.switchDateStringFormat(pubDateTime, "EEE, dd MMM yyyy HH:mm:ss Z", "HH:mm");
                        titleText = timeStr + " " + titleText;
                    }catch (Exception e){
                        e.printStackTrace();
                        MakoLogger.error("ERROR", e.getMessage());
                    }
                    // Every item except the last by data index gets a separator.
                    if (i < data.size() - 1) {
                        titleText += " | ";
                    }

                    viewHolder.titleView = createNewsFlashView(titleText);
                    mNewsFlashViewHolder.add(viewHolder);
                }
            }

            // items are added in reverse order
            for(int i = mNewsFlashViewHolder.size() -1 ; i >= 0 ; i--) {
                // Views are added last to first.
                contentLayout.addView(mNewsFlashViewHolder.get(i).titleView);
            }
        }

        /**
         * A centred 13 sp grey label. It is clickable only when news-flash-page is configured, and
         * then opens that page with the NewsflashLobby partner.
         */
        private TextView createNewsFlashView(String title) {
            TextView macroTextView = new TextView(LobbyActivity.this);
            macroTextView.setGravity(Gravity.CENTER);
            macroTextView.setText(title);
            macroTextView.setTextColor(Color.parseColor( "#4D5458"));
            macroTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);


            final String tickerUrl = ConfigDataMakoMobile.getTagInGroup("sources", "news-flash-page");

            if (tickerUrl != null && tickerUrl.length() > 0) {
                macroTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String postParams = "Partner=NewsflashLobby";
                        handleExternalAppUrlCalls(tickerUrl, postParams, null, false);
                    }
                });
            }
            return macroTextView;
        }
    }
}
