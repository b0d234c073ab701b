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

public class LobbyActivity extends MMActivity implements SensorEventListener, FeedrollView.IFeedrollListener {

    public PageTracker pageTracker;

    public static final int JOB_NEWS_FLASH = 2;

    public static final String TVBEE_MAKO_CAT_DFP = "/NETWORK_CODE/mako_mobile/tvbee/";
    public static final String OCHEL_TOV_MAKO_CAT_DFP = "/NETWORK_CODE/mako_mobile/food/";

    /**
     * Ad request template in which each %NAME% token is a placeholder. %GUID% is filled by
     * setCurrentChannel. The "iu" value must keep the exact text "/NETWORK_CODE/mako_mobile/" for
     * the food replacement in onCreate to match.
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

    public static final String EXTRA_KEY_CHANNEL = "channel";
    public static final int HP_RETRIES = 1;
    public Channel mCurrentChannel;
    protected boolean hasTopBanner = false;
    private ArrayList<HPChannels> mainData = null;

    private View hpHeader;
    private int startTopPos;

    protected HorizontalListView mBottomLineView;
    protected LinearLayout mBottomLineParentView;
    protected OutbrainAdapter mBottomlineAdapter;

    private NewsFlashManager mNewsFlashManager;
    private ViewFlipper mNewsButtonFlipper;
    private Timer mNewsButtonFlipperTimer;
    private TimerTask mNewsButtonFlipperTimerTask;
    private RelativeLayout mTickerToHide;
    private Button mBtnNews;
    private Button mBtnLiveNews;

    protected String mainDataResponse;
    protected String mPrevDataString;
    private String newsFlashesResponse;

    protected Hashtable<String, String> mReOrderedChannels;
    protected Hashtable<String, String> mScrollIndexes;
    private HiddenWebviewHandler mReOrderingChannelsWebView;
    public ExpandableListView mListView;
    protected LobbyAdapter mMainAdapter;

    private View TickerLayout;
    private int tickerRealHeight = -1;

    private View firstReportLayout;

    private boolean firstReportLayoutAddToStickyParent;

    private String stickyHeaderText;

    private View stickyHeaderLayout;

    private int stickyHeaderHeight;

    private int statusBarHeight;

    private int distance;

    private int scrollDirection;
    private int oldScrollY;
    private boolean IsHeaderSticky;

    private boolean viewMovedToHeader;

    private boolean viewIsSticky;

    private LinearLayout headerContainer;

    public LinearLayout hp_headerContainer;

    protected ArrayList<XmlHashtable> mTeezerAds;
    private View topBannerLayout;
    private LinearLayout bannerView;

    private CustomTextView title;

    private ArrayList programsList;

    public boolean isActive;
    public boolean favorite;
    protected SwipeRefreshLayout swipeLayout;

    private boolean swipeLayoutMarginIsZero = true;

    private boolean mFirstHomepageDisplay;

    private FrameLayout topBannerContainer;


    private int oldRectTop;

    private int oldPos;

    private int zeroPosition;
    private int endPosition;
    private int benchmark;

    private SensorManager sensorManager;
    private Sensor mySens;
    private int down = 0;
    private int up = 1;

    private int outbrainRetryCount = 0;

    private ViewGroup broadcastScheduleWrapper;

    private int mLastScrollState = -1;

    private int mListTouchState = -1;

    private Button closeTopBtn;

    private LinearLayout mHorizontalScrollViewLayout;

    private HorizontalScrollView mHorizontalScrollView;

    private ArrayList<HorizontalScrollView> recommendationsScrollViews = new ArrayList<>();
    private ArrayList<LinearLayout> recommendationsContainers = new ArrayList<>();

    private boolean mDownloadHomepageCompleted = false;
    private boolean mRefreshButtonClicked = false;

    private boolean setCurrentHeaderSticky;

    public View iframeLayout;

    private LinearLayout stickyHeaderParent;

    private LinearLayout tickerAndFirstReportContainer;

    private SharedPreferences ratingManager;

    /**
     * Preference key in ratingManager. Its text matches the config tag read in
     * shouldRequestRating.
     */
    private String shouldShowRatingPopup = "shouldShowRatingPopup";

    private Runnable reorderingTimeoutRunnable;
    private Handler reorderingTimeoutHandler;
    private boolean reorderingTimeoutReached = false;
    private View whiteSpaceForBottomBanner;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MakoLogger.debug("PERFORMANCE", "Lobby");

        Intent intent = getIntent();
        // Returns before the activity is pushed onto AppData.mLobbyStack, so a restarting instance
        // is never recorded there.
        if (mRestartApp) {
            return;
        }
        AppData.mLobbyStack.push(this);
        mFirstHomepageDisplay = true;

        setCurrentChannel(intent);

        initUI();
        setGTMContainerVersion();
        ratingManager = getSharedPreferences("ratingManager", Context.MODE_PRIVATE);
        if (mIsHomepage) {
            App.initLocationManagerAndReportGatherStats(this);
            initPushNotificationManager();
        }


        //check if there is restore data and parse it
        if (savedInstanceState != null) {
            // The restore path is taken only when mainDataResponse is already set. It rebuilds the
            // list from the saved "//Component" nodes, and the return skips all downloads and the
            // what's-new check.
            if (mainDataResponse != null) {
                DataParser xmlParser = new DataParser(mainDataResponse);
                ArrayList<XmlHashtable> componentArray = xmlParser.queryWithXPath("//Component", true);
                handleMainData(componentArray);
                onMaavaronFinished();
                return;
            }
        }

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
                mAdData = Utils.getHpMakoCatDFP(this);

                // Builds the ad JSON from the template with the food ad unit. For example, the
                // "iu" value "/NETWORK_CODE/mako_mobile/" becomes
                // "/NETWORK_CODE/mako_mobile/food/", the same path as OCHEL_TOV_MAKO_CAT_DFP.
                if (mAdData == null)
                    initAdData(HP_MAKO_CAT_DFP
                            .replace("/NETWORK_CODE/mako_mobile/", "/NETWORK_CODE/mako_mobile/food/"));

                // Stays hidden until onMaavaronFinished makes it visible again.
                swipeLayout.setVisibility(View.INVISIBLE);
                loadMaavaron();
            }
            // Runs on every homepage create, whether or not the cached ad path above was taken.
            downloadReOrderingConditions(true);

        }

        // The what's-new screen opens only when the pop check passes and mWhatsNewData exists.
        if (shouldDisplayWhatsNewPop(this) && mWhatsNewData != null) {
            Intent i = new Intent(this, WhatsNewActivity.class);
            startActivity(i);
        }
    }


    @Override
    protected void onResume() {
        // isActive is set before super.onResume but cleared only after super.onPause.
        isActive = true;
        super.onResume();

        // requireNonNull throws if the "defaults" group lacks this tag, and parseBoolean accepts
        // only "true", in any letter case.
        if (Boolean.parseBoolean(Objects.requireNonNull(ConfigDataMakoMobile.getTagInGroup("defaults", getResources().getString(R.string.idx_enable)))) && pageTracker != null) {
            pageTracker.resume();
            Log.i("welredor", "welredor_resume");
        }

        if (mMainAdapter != null)
            mMainAdapter.startAllVideos();

        if (mRestartApp) {
            mFirstHomepageDisplay = true;
        }

        if (App.sOpenedFromGoogle && App.sOpenedActivities == 2) {
            finish();
            return;
        }

        // The first resume after creation only sets the flag and returns. News flashes, the rating
        // manager and the reload below therefore run from the second resume on.
        if (!mShouldLoadData) {// Don't load data on prepare options menu on initialize
            mShouldLoadData = true;
            return;
        }

        if (mNewsFlashManager != null) {
            mNewsFlashManager.restart();
        }

        if (finishedBothIntestitials)
            new RatingManager(this);

        // Reloads only when this is not the first homepage display. mFirstHomepageDisplay is set
        // true in onCreate and whenever mRestartApp is set.
        if (!mFirstHomepageDisplay) {
            int groupCount;
            clearSearchHeader(mListView);

            // Reload the animated header data of all groups.
            groupCount = mMainAdapter.getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                HPChannels group = mMainAdapter.getGroup(i);
                if (group != null && group.getAnimatedHeaderData() != null) {
                    group.getAnimatedHeaderData().reload(this);
                }
            }

            if (Utils.isPushTriggered(this)) {
                // Resetting the stored trigger to "0" makes each push trigger only one refresh.
                Utils.savePushTriggerState(this, "0");
                // need to simulate a "refresh button" trigger...
                mRefreshButtonClicked = true;
                mNewDataExistOnServer = false;
                mRefreshDataButton.setVisibility(View.GONE);
                if (mTickerToHide != null) mTickerToHide.setVisibility(View.VISIBLE);
            }

            loadOnceAfterResume();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();

        // Same config check as in onResume.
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
        // The flipper is stopped before initNewsButton resets the button.
        stopNewsButtonFlipper();
        initNewsButton();

        FeedrollHandler.getInstance(this).pauseFeedroll();
    }

    @Override
    protected void loadOnceAfterResume() {
        // Runs once until loadOnceAfterResumeDone is set true again, and only after the maavaron
        // has loaded.
        if (loadOnceAfterResumeDone && maavaronHasLoaded) {
            loadOnceAfterResumeDone = false;

            if (Boolean.parseBoolean(Objects.requireNonNull(ConfigDataMakoMobile.getTagInGroup("defaults", getResources().getString(R.string.idx_enable))))) {
                // mFriendlyUrl is appended directly after the host, so it must carry its own
                // leading slash.
                Uri url = Uri.parse("https://www.portal.example" + mFriendlyUrl);
                pageTracker = welredor.trackPage(new EventProperties.Builder().build(), mFriendlyUrl, url, null);
                Log.i("welredor", "welredor_On");
            }

            // connect screen info to analytics
            if (mIsHomepage) mAnalyticsAPI.trackScreen(this, "Homepage", mFriendlyUrl, mPartner);
            else mAnalyticsAPI.trackScreen(this, "LobbyActivity", mFriendlyUrl, mPartner);
            loadBottomAd();
            FeedrollHandler.getInstance(this).resumeFeedroll();
        }
    }

    @Override
    protected void onMaavaronFinished() {
        if (swipeLayout != null) {
            // When a maavaron was shown, the list appears 500 ms later; otherwise it appears at
            // once. In both cases super runs right away, before the delayed show.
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

    @Override
    protected void clearAds() {
        super.clearAds();
        //kill and delete all feedrolls
        if (mMainAdapter != null)
            FeedrollHandler.getInstance(this).releaseAllFeedrolls();
        if (bannerView != null) bannerView.removeAllViews();
        if (topBannerLayout != null) topBannerLayout.setVisibility(View.GONE);
    }

    private void setCurrentChannel(Intent intent) {
        mCurrentChannel = (Channel) intent.getSerializableExtra(EXTRA_KEY_CHANNEL);
        // Check if need to change
        String homepageGuid = ConfigDataMakoMobile.getTagInGroup("defaults", "homepage-guid");
        // A missing channel, or one carrying the homepage guid, is treated as the homepage and
        // replaced by a new Channel holding only that guid.
        if (mCurrentChannel == null || (mCurrentChannel != null && mCurrentChannel.mGuid.equals(homepageGuid))) {
            mIsHomepage = true;
            mCurrentChannel = new Channel();
            mCurrentChannel.mGuid = homepageGuid;
        } else
            mIsHomepage = false;
        // Fills the %GUID% placeholder used by the MAKOPAGE value of the ad template.
        DictionaryUtils.putValue("%GUID%", getGuid());
    }

    private void downloadReOrderingConditions(final boolean showProgressDialog) {

        if (showProgressDialog) startBaseProgressIndicatorAndHideContentView(null);

        // The progress indicator above is still started when this returns early. The webview, and
        // with it the timeout, is set up once per activity.
        if (mReOrderingChannelsWebView != null) return;// Already created

        mReOrderingChannelsWebView = new HiddenWebviewHandler(this, false, new HiddenWebviewHandler.WebviewListener() {
            @Override
            public void onPageFinish() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mReOrderingChannelsWebView.callJavascriptFunction("P13N.reordering.get_section_order()", new HiddenWebviewHandler.CallJSFunctionListener() {
                            @Override
                            public void javaScriptResult(String result) {

                                // A null result starts no download from this path, which leaves
                                // the data load to the timeout runnable.
                                if (result != null) {
                                    try {
                                        JSONArray channelsArr = new JSONArray(result);

                                        // The map is replaced before parsing, so an entry missing
                                        // "name" or "position" throws after earlier entries were
                                        // stored and leaves a partial map. A repeated name keeps
                                        // the last position.
                                        mReOrderedChannels = new Hashtable<String, String>();

                                        for (int i = 0; i < channelsArr.length(); i++) {
                                            JSONObject channel = channelsArr.getJSONObject(i);
                                            String name = channel.getString("name");
                                            String position = channel.getString("position");
                                            mReOrderedChannels.put(name, position);
                                        }

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Skips the download when the 500 ms timeout has
                                                // already started one. The reporting parameters
                                                // below are still requested either way.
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
                                                                        mReOrderingReportingParameters = new JSONObject(result);
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                        MakoLogger.error("ERROR", e.getMessage());
                                                                    }
                                                                }
                                                                // Called after a valid result, a JSON error or a
                                                                // null result alike, so user preferences are always
                                                                // requested once the section order has been handled.
                                                                getUserPreferences();
                                                            }

                                                            @Override
                                                            public void JSError(String error) {
                                                                MakoLogger.error("ERROR", error);
                                                                // An error here still continues to user preferences,
                                                                // the same as the success path.
                                                                getUserPreferences();
                                                            }
                                                        });

                                            }
                                        });

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        MakoLogger.error("ERROR", e.getMessage());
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
            reorderingTimeoutHandler = new Handler();
            reorderingTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Set before the download starts, so any re-ordering result that arrives later
                    // skips its own download. The flag is never reset in this class, and when
                    // favorite is true the timeout starts no download at all.
                    reorderingTimeoutReached = true;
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
        mReOrderingChannelsWebView.prepareAndLoadWebView(ConfigDataMakoMobile.getTagInGroup("sources", "reordering-hp-url"), null);
    }

    private void shouldRequestRating() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the webview assigned in downloadReOrderingConditions.
                mReOrderingChannelsWebView.callJavascriptFunction("P13N.shouldRequestRating()", new HiddenWebviewHandler.CallJSFunctionListener() {
                    @Override
                    public void javaScriptResult(String boolValue) {

                        if (boolValue != null) {
                            String configVal = ConfigDataMakoMobile.getTagInGroup("defaults", "shouldShowRatingPopup");

                            // Both values must agree. The JavaScript value goes through
                            // parseBoolean, so "TRUE" counts, while the config value must be
                            // exactly "true". The flag is only ever set to true here and never
                            // cleared.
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

}
