/*
 * Abstract base activity that gives each screen a shared header, side menu, list search header,
 * popups, ad loading and a sequential download queue. onCreate adds the activity to the shared
 * activities list and restarts the app if the process has lost its config; onResume also restarts
 * after a long idle period unless a launch URI is present. startDownloadQueue fills a queue of
 * DownloadJobs, and queuedDownload fetches them one at a time through callService and getData.
 * Each successful fetch reads header and free-text fields, passes the parsed response to
 * onDownloadTaskFinished, moves to the next job (calling onLoadDataDone when none remain) and
 * starts the interstitial chain. That chain always ends in onMaavaronFinished, which shows the
 * content and loads the bottom banner once per resume.
 */
package activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import base.App;
import base.ArticlesHandler;
import base.EmergencyAlertsManager;
import base.MakoBaseApplication;
import base.MakoLogger;

import com.google.android.gms.common.api.GoogleApiClient;
import com.jalnovan.foodApp.R;
import com.welredor.android.Welredor;

import gestures.MakoGestures;

import handlers.AppData;
import handlers.CommercialDotHandler;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;
import infra.DataParser;
import infra.DownloadJob;
import infra.XmlParser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

import listeners.IMakoGestureListener;
import listeners.IPopupListener;

import objects.Channel;

import org.json.JSONException;
import org.json.JSONObject;

import side_menu.SideMenuHandler;

import stuff.AdLib.AdsConfiguration;
import stuff.AdLib.AdsManager;
import stuff.AdLib.IDisplayMaavaronListener;
import stuff.AdLib.ILoadingMaavaronListener;
import stuff.AdLib.MakoAdView;
import stuff.Location.GDPR;
import stuff.Utils.ActivityStateHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.HiddenWebviewHandler;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import widgets.CustomTextView;

/**
 * The empty or null-returning protected methods below (parseResponse, onDownloadTaskFinished,
 * onLoadDataDone, failedToGetData, scrollToTop, destroyTransparentWebviews, scrollToSearchBar) are
 * hooks that a subclass may override to plug into the download and UI flow defined here.
 */
public abstract class MMActivity extends MMActivityBase {

    protected FrameLayout makoHeaderContainer;
    protected ImageView mBtnMenu, mShareBtn, mFavoriteBtn, mPromoteBtn;
    /**
     * Created in onCreate. getData draws its dot after each successful fetch, except on
     * ArticleViewer. onKeyDown asks it whether its menu is open so that back can close that menu
     * first.
     */
    protected CommercialDotHandler mCommercialDotHandler;
    /**
     * Only read in closeSideMenu, where it decides whether the refresh button comes back after the
     * menu closes.
     */
    protected boolean mNewDataExistOnServer = false;
    /**
     * Holds the most recently created popup. Button and tap listeners read this field when clicked
     * rather than a captured copy, so they act on whichever popup was created last. The timed
     * dismiss in displayPopup keeps its own reference.
     */
    private PopupWindow popupWindow;
    /**
     * Hidden as INVISIBLE while the base progress indicator shows, and made visible again by
     * dismissBaseProgressIndcitatorAndDisplayHideableContentView.
     */
    protected View hideableContentView;
    protected LinearLayout mHeaderTitleContainer;
    protected ImageView mHeaderLogo;
    protected ImageView mHeaderLeftIcon;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * When non-empty, onResume skips clearing the menu icon tint. When non-null, loadBottomAd
     * treats the banners as already loaded, so no bottom banner is requested.
     */
    protected String mPresentationArticle;
    /**
     * Set by loadBottomAd after its first run and cleared only by clearAds, so the bottom banner
     * is requested at most once between clears.
     */
    protected boolean banners_loaded = false;
    protected SideMenuHandler sideMenu;
    protected Button mRefreshDataButton;
    /**
     * Reset in onCreate. Set by the back key whenever the open side menu did not consume the
     * press, including when the commercial dot menu then consumes it.
     */
    protected boolean mBackKeyPressedRetrunToHP = false;

    private ArrayList programsList;
    protected View progressBar;
    protected FrameLayout mRootContainer;
    /**
     * Null until startDownloadQueue runs; queuedDownload does nothing while it is null. A failed
     * fetch clears it, which drops the remaining jobs.
     */
    private LinkedList<DownloadJob> qDownloadJobs;
    /** current job is the one that is waiting for result from server */
    protected DownloadJob currentJob;

    protected EditText mEditSearch;
    protected View mSearchHeader;

    protected View menuShadow;

    protected Uri appUri;
    protected Uri webUrl;

    protected Uri EMPTY_WEB_URL = Uri.parse("");
    protected String indexingTitle = "";
    /**
     * Null unless a subclass assigns it; callIndexingApiView does nothing while it stays null.
     */
    protected GoogleApiClient mClient;

    protected String mLobbyFreeTextTitle;
    protected String mLobbyFreeTextSubtitle;
    protected String mLobbyFreeTextColor;
    protected boolean mDisplayChannelName = false;
    protected String mChannelServiceGuid = "";

    /**
     * Guards callIndexingApiView so the client connects at most once per activity instance, even
     * though onStart runs on every return to the screen.
     */
    protected boolean indexingCalled = false;

    /**
     * Written by onSaveInstanceState and read back by restoreFromBundle along with the other saved
     * flags.
     */
    protected boolean dismissProgressInLoadDataDone = false;

    public CustomTextView mHeaderTitle;

    protected String mHeaderChannelID;
    protected String mHeaderChannelName;

    /**
     * Built lazily on the first metrics load with a Referer taken from the defaults config group,
     * then reused for every later metrics URL of this activity.
     */
    protected HashMap<String, String> mMetricsPageHeaders;

    /**
     * Set just before restartApplication finishes the activities, and saved with the instance
     * state.
     */
    protected boolean mRestartApp = false;

    /**
     * Set in onPause unless an interstitial is on screen, and cleared in onResume. Every ad
     * callback checks it and, when set, skips showing an ad and goes straight to
     * onMaavaronFinished.
     */
    protected boolean activityLostFocus = false;
    /**
     * Supplies values for "%key%" placeholders in metrics URLs. When it is null, reportMetrics
     * removes those placeholders instead.
     */
    protected JSONObject mReOrderingReportingParameters = null;
    protected boolean mIsHomepage = false;

    /**
     * True means onMaavaronFinished should still run loadOnceAfterResume. That call sets it false,
     * and onPause and clearAds set it true again. The result is one bottom-banner load per
     * pause/resume cycle.
     */
    protected boolean loadOnceAfterResumeDone = true;
    /**
     * Set by onMaavaronFinished at the end of the ad chain, and saved and restored with the
     * instance state.
     */
    protected boolean finishedBothIntestitials = false;
    /**
     * Once true, later calls to loadMaavaron skip straight to onMaavaronFinished. Nothing in this
     * class sets it back to false.
     */
    protected boolean startedLoadingInterstitials = false;
    /**
     * True while an interstitial is on screen. onPause then neither marks focus as lost nor
     * destroys the hidden webviews.
     */
    protected boolean displayingInterstitial = false;

    protected boolean maavaronHasLoaded = false;
    /**
     * Static and shared by all instances; reassigned from the application instance on every
     * onCreate.
     */
    public static Welredor welredor;

    @Override
    public void onCreate(Bundle savedData) {
        // The activity is added to the list before checkApplication. That way a restart triggered
        // by that check also finishes this activity along with the others.
        super.onCreate(savedData);

        activities.add(this);

        if (!checkApplication()) {
            return;
        }

        // Runs only when the process still has its config; a failed check returns before any
        // header or ad state is set up.
        overridePendingTransition(R.anim.pull_in_from_left, R.anim.push_out_to_right);
        ActivityStateHandler.onActivityCreated(this);

        AnalyticsAPI.mReportToAnalytics = false; // every activity reset the metrics report

        // Counts activity creations in a static app-wide counter; this class never decrements it.
        App.sOpenedActivities++;
        mBackKeyPressedRetrunToHP = false;

        // The commercial details download starts here, early, so they can be ready by the time
        // getData draws the dot after the first fetch.
        mCommercialDotHandler = new CommercialDotHandler(this);
        mCommercialDotHandler.downloadCommercialDetailsFromConfig();
        welredor = MakoApplication.getInstance().getWelredor();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any tint that setHeaderColors put on the menu icon. This runs before
        // checkApplication, so it also happens when the app is about to restart. Screens that
        // present an article skip it and keep their tint.
        if ((mPresentationArticle == null) || (mPresentationArticle.length() == 0)) {
            // this code resets the menu icon color
            ImageView menuBtn = (ImageView) findViewById(R.id.btnMenu);
            if (menuBtn != null) {
                Drawable mutableDrawable = menuBtn.getDrawable();
                mutableDrawable.setColorFilter(null);
                menuBtn.setImageDrawable(mutableDrawable);
            }
        }

        // A false result means restartApplication has already begun, so the rest of the resume
        // work is skipped.
        if (!checkApplication()) {
            return;
        }

        MakoLogger.debug("PERFORMANCE", "Check app idle time");
        // Example: with an idle time of 30 minutes (1,800,000 ms) and the last idle time saved
        // 2,000,000 ms ago, both branches see the idle check as expired. With no launch URI, or
        // one shorter than 5 characters, the app restarts; with one longer than 5 characters, only
        // the time is saved. A launch URI of exactly five characters matches neither branch.
        if (checkAppIdleTime() &&
                ActivityStateHandler.isUserExitBackground(getClass().getName()) &&
                (App.mLaunchUri == null || App.mLaunchUri.toString().length() < 5)) {
            MakoLogger.debug("PERFORMANCE", "time's up and we didn't come from push, restart application");
            restartApplication();
            return;

        } else if (checkAppIdleTime() && (App.mLaunchUri != null && App.mLaunchUri.toString().length() > 5)) {
            MakoLogger.debug("PERFORMANCE", "time's up and we come from push, save current time");
            Utils.saveLastAppIdleTime(this);
        }

        // Cleared only after the restart checks, so an activity about to be finished keeps its
        // background flags.
        mActivityInBackgroundMode = false;
        activityLostFocus = false;

        // in case we are using an external url intent to call mako app and not in the homepage setup
        if (handleExternalAppUrlCalls(null, mPartner, mAdData, false)) {
            mShouldLoadData = false;
        }

        hideKeyboard();
        AdsManager.handlePageLoad();
        // Re-attaches the emergency alerts holder that onPause detached.
        initAlerts();

        ActivityStateHandler.onActivityResume(this, false);
        checkLiveBroadcast();

        // Stats are reported, and the commercial dot re-enabled, only when the user comes back
        // from background and this is not the first use of the app.
        if (!Utils.isFirstTimeUsingApp(this) && ActivityStateHandler.isUserExitBackground(getClass().getName())) {
            App.reportGatherStatsWithoutLocation(this);
            App.preventCommercialDot = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Indexing is attempted only after both the app URI and the web URL have been set,
        // normally by a subclass before onStart.
        if (webUrl != null && appUri != null) {
            callIndexingApiView();
        }
    }

    /**
     * Strips the text "null" from the host part. For example, a host of "hostnull" becomes "host";
     * String.replace removes every occurrence, not only a trailing one.
     */
    protected void callIndexingApiView() {
        // Connect the indexing client once per activity
        if (webUrl != null && mClient != null) {
            if (!indexingCalled) {
                indexingCalled = true;
                mClient.connect();
                String url = webUrl.getHost();
                if (url != null) {
                    if (url.endsWith("null")) {
                        // if it was created locally using 'Uri.parse' and thus the URI
                        // does not allow to call web url functions such as "getHost()"
                        url = url.replace("null", "");
                    }
                    Uri.parse(webUrl.getScheme() + "://" + url + webUrl.getPath());
                }
            }

        }
    }

    /**
     * Finishes every tracked activity and catches errors per activity, so one failure does not
     * stop the loop. The list is then cleared, because each onDestroy only runs later, after
     * finish. The application object then re-initialises the app.
     */
    protected void restartApplication() {
        MakoLogger.info("Data", "Restarting app");
        mRestartApp = true;
        for (Activity activity : activities) {
            try {
                activity.finish();
            } catch (Exception ex) {
                MakoLogger.error("ERROR", ex.getMessage());
            }
        }
        activities.clear();
        // re-init the app
        MakoBaseApplication baseApplication = (MakoBaseApplication) getApplication();
        baseApplication.restartApplication();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isActive and the background flag are read by the base class to know that this screen is
        // no longer in front.
        isActive = false;
        mActivityInBackgroundMode = true;

        // Re-arms the one-time bottom-banner load for the next time onMaavaronFinished runs.
        loadOnceAfterResumeDone = true;
        // this code destroys all active webviews in the app that not supposed to be active while
        // we are in background (popup ads)
        if(displayingInterstitial == false) {
            activityLostFocus = true;
            HiddenWebviewHandler.destroyAllWebviews();
        }
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.push_out_to_left);
        // Detaches the alerts holder so alerts are not drawn into a paused screen; initAlerts
        // re-attaches it on resume and when the ad chain finishes.
        EmergencyAlertsManager.getInstance(getApplicationContext()).setHolderLayout(null);
        // This timestamp is what checkAppIdleTime compares against on the next resume.
        Utils.saveLastAppIdleTime(this);

        MakoLogger.saveLogInPref(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityStateHandler.onActivityStoped(this);
        // Stats are sent on stop only when location reporting is off and this is not the first use
        // of the app.
        if (!Utils.isFirstTimeUsingApp(this) && !App.sReportLocation) {
            App.reportGatherStats(this);
        }
        App.stopRefreshLocation();
        AdsManager.handleOnPageStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the shared list in step with live activities; a restart clears it before these
        // callbacks arrive.
        activities.remove(this);
        ActivityStateHandler.onActivityDestroyed(this);
        Utils.clearRequestQueue();
    }

    /**
     * Order matters: setContentView must come first. The shadow and progress views are then added
     * on top of the layout at full size, and header views are looked up only afterwards.
     */
    protected void initUI(int layout, boolean showProgressWithActivity) {
        setContentView(layout);

        makoHeaderContainer = (FrameLayout) findViewById(R.id.makoHeaderContainer);

        //Add melted edge to the bottom
        menuShadow = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_shadow, null, false);
        // The loading layout is found by resource name, so a layout named loading_dialog must
        // exist.
        int loadingDialogId = Utils.getResourceId(this, "loading_dialog", "layout");

        // The progress view is inflated once per instance and kept so that start and dismiss of
        // the indicator always act on the same view.
        if (progressBar == null) {
            progressBar = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(loadingDialogId, null, false);
        }
        addContentView(menuShadow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mHeaderLogo = (ImageView) findViewById(R.id.headerLogo);
        if (mHeaderLogo != null) {
            Bitmap logoRaw = BitmapFactory.decodeResource(this.getResources(), R.drawable.ochel_tov_header_logo);
            // The logo bitmap is scaled to exactly 280 by 100 pixels without filtering, whatever
            // the screen density.
            BitmapDrawable ob = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(logoRaw, 280, 100, false));
            mHeaderLogo.setImageDrawable(ob);
            mHeaderLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onHeaderClicked();
                }
            });
        }

        mHeaderTitle = (CustomTextView) findViewById(R.id.headerTitle);
        mHeaderTitleContainer = (LinearLayout) findViewById(R.id.headerTitleContainer);
        if (mHeaderTitle != null) {
            // The title starts hidden; setHeaderTitleTextAndStyle sets its text and style but not
            // its visibility.
            mHeaderTitle.setVisibility(View.GONE);
        }
        mShareBtn = (ImageView) findViewById(R.id.shareBtn);
        mFavoriteBtn = (ImageView) findViewById(R.id.favoriteBtn);
        if (mFavoriteBtn != null) {
            mFavoriteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the content id of the page the button stands for (ArticleViewer sets it).
                    String id = (String) v.getTag();
                    // The favorite state is read before toggling and again after it. The button's
                    // selected state follows the list's actual state, while the toast text uses
                    // the state before the toggle: an article that was a favorite shows the remove
                    // text.
                    boolean favorite = ArticlesHandler.isArticleInFavoriteList(id);
                    if (favorite) {
                        ArticlesHandler.removeArticleFromFavoriteList(id);
                    } else {
                        ArticlesHandler.addArticleToFavoriteList(false, id, true, null);
                    }
                    v.setSelected(ArticlesHandler.isArticleInFavoriteList(id));
                    Toast.makeText(MMActivity.this, favorite ? App.sFavoritesProperties.getRemoveArticleFromFavoritesListText()
                            : App.sFavoritesProperties.getAddArticleToFavoritesListText(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        mBtnMenu = (ImageView) findViewById(R.id.btnMenu);
        if (mBtnMenu != null) {
            mBtnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A side menu that was never created counts as closed, so the first tap opens
                    // it.
                    boolean isOpen = false;
                    if (sideMenu != null) {
                        isOpen = sideMenu.isSideMenuOpened();
                    }
                    if (isOpen) {
                        closeSideMenu(true);
                    } else {
                        openSideMenu();
                    }
                }
            });
        }

        View searchBtn = (ImageView) findViewById(R.id.searchBtn);
        if (searchBtn != null) {
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null search string opens SearchActivity without a query.
                    performSearch(null);
                }
            });
            searchBtn.setVisibility(View.VISIBLE);
        }

    }

    /**
     * @param headerBgColor,     color of the header i.e. "#FFFFFF"
     * @param textColor,         color of the text in header i.e. "#FFFFFF"
     * @param menuIconColor,     color of the menu icon i.e. "#FFFFFF"
     */
    protected void setHeaderColors(String headerBgColor, String textColor, String menuIconColor) {

        // header background
        if (makoHeaderContainer == null) {
            // The header container is looked up lazily, so the colors can be set even if initUI
            // has not stored it.
            makoHeaderContainer = (FrameLayout) findViewById(R.id.makoHeaderContainer);
        }

        if ((headerBgColor != null) && makoHeaderContainer != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for strings it cannot parse.
            makoHeaderContainer.setBackgroundColor(Color.parseColor(headerBgColor));

            // On API 21 and above, the status bar takes the same colour as the header.
            // Translucency must be cleared and system bar drawing enabled before setStatusBarColor
            // has an effect.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(headerBgColor));

            }
            // A solid header colour replaces the transparent gradient overlay.
            View headerGradienet = findViewById(R.id.header_transparent_gradient);
            if (headerGradienet != null) {
                headerGradienet.setVisibility(View.GONE);
            }
        }

        // text color
        if (textColor != null && makoHeaderContainer != null) {
            if (mHeaderTitle == null) {
                mHeaderTitle = (CustomTextView) findViewById(R.id.headerTitle);
            }

            mHeaderTitle.setTextColor(Color.parseColor(textColor));
        }

        // icon colors
        if (menuIconColor != null && makoHeaderContainer != null) {
            // The same tint goes on the menu, share and search icons; each must exist in the
            // layout and have a drawable.
            ImageView menuBtn = (ImageView) findViewById(R.id.btnMenu);
            setColorMask(menuBtn, menuIconColor);

            ImageView shareBtn = (ImageView) findViewById(R.id.shareBtn);
            setColorMask(shareBtn, menuIconColor);

            ImageView searchBtn = (ImageView) findViewById(R.id.searchBtn);
            setColorMask(searchBtn, menuIconColor);
        }
    }

    /**
     * SRC_IN keeps each icon's shape and alpha but replaces its pixels with the given colour.
     * onResume removes this filter from the menu icon with a null filter.
     */
    private void setColorMask(ImageView imageView, String menuIconColor) {
        Drawable mutableDrawableMenu = imageView.getDrawable();
        mutableDrawableMenu.setColorFilter(Color.parseColor(menuIconColor), PorterDuff.Mode.SRC_IN);
        imageView.setImageDrawable(mutableDrawableMenu);
    }

    /**
     * Needs both the name and the ID that getData read from the response. An ID that starts with
     * "http" or "/" is passed to the external URL handler; any other ID is treated as a channel
     * guid and opens a LobbyActivity. For example, "/food/page" takes the external path.
     */
    private void onHeaderClicked() {
        if (mHeaderChannelName != null && mHeaderChannelID != null) {
            if (!mHeaderChannelID.startsWith("http") && !mHeaderChannelID.startsWith("/")) {
                boolean isChannelAlreadyInChanelsStack = false;
                // The top of the lobby stack is checked so that tapping the header of a lobby
                // already showing this channel does not open a duplicate.
                if (AppData.mLobbyStack != null && !AppData.mLobbyStack.empty()) {
                    LobbyActivity lastLobby = AppData.mLobbyStack.peek();
                    if (lastLobby != null && lastLobby.mCurrentChannel != null &&
                            lastLobby.mCurrentChannel.mGuid.equals(mHeaderChannelID)) {
                        isChannelAlreadyInChanelsStack = true;
                    }
                }
                if (!isChannelAlreadyInChanelsStack) {
                    Channel c = new Channel();
                    c.mName = mHeaderChannelName;
                    c.mGuid = mHeaderChannelID;

                    Intent filterIntent = new Intent(this, LobbyActivity.class);
                    filterIntent.putExtra("channel", c);
                    filterIntent.putExtra("partner", "Partner=ChannelHeader");
                    // The lobby is started with FLAG_ACTIVITY_NEW_TASK.
                    filterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(filterIntent);
                }

            } else {
                handleExternalAppUrlCalls(mHeaderChannelID, "Partner=ChannelHeader", null, false);
            }
        }
    }

    /**
     * A new handler is built on every open. The three frame layouts must exist in the layout,
     * because they are used without null checks. The close area is wired for taps and right swipes
     * before the menu is created and opened.
     */
    public void openSideMenu() {
        sideMenu = new SideMenuHandler();
        FrameLayout sideMenuLayout = (FrameLayout) findViewById(R.id.sideMenuLayout);
        FrameLayout mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
        FrameLayout closeMenuLayout = (FrameLayout) findViewById(R.id.closeMenuLayout);
        closeMenuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSideMenu(true);
            }
        });

        MakoGestures.addGesture(this, closeMenuLayout, new IMakoGestureListener() {

            @Override
            public void onSwipeRight() {
                closeSideMenu(true);
            }

            @Override
            public void onSwipeLeft() {

            }

            @Override
            public void onLongClick(MotionEvent e) {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onDoubleClick() {

            }

            @Override
            public void onDown(MotionEvent event) {

            }
        });

        sideMenu.createMenu(this, mainLayout, closeMenuLayout, sideMenuLayout);
        // While the menu is open, the refresh button is hidden and the alerts holder shown;
        // closeSideMenu reverses both.
        if (mRefreshDataButton != null) {
            mRefreshDataButton.setVisibility(View.GONE);
        }

        ViewGroup alertsHolderLayout = (ViewGroup) findViewById(R.id.alertsHolder);
        if (alertsHolderLayout != null) {
            alertsHolderLayout.setVisibility(View.VISIBLE);
        }

        sideMenu.openMenu();
    }

    /**
     * Does nothing if the menu was never opened. The refresh button reappears only when the server
     * reported new data.
     */
    public void closeSideMenu(boolean animated) {
        if (sideMenu != null) {
            sideMenu.dismissMenu(animated);

            if (mRefreshDataButton != null && mNewDataExistOnServer) {
                mRefreshDataButton.setVisibility(View.VISIBLE);
            }

            ViewGroup alertsHolderLayout = (ViewGroup) findViewById(R.id.alertsHolder);
            if (alertsHolderLayout != null) {
                alertsHolderLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Because ExpandableListView extends ListView, both list kinds pass the instanceof check and
     * take the first branch. Any other AbsListView reaches the ExpandableListView cast.
     */
    protected void createSearchHeader(AbsListView listView) {
        ListView list = null;
        ExpandableListView expandableListView = null;
        if (listView instanceof ListView) {
            list = (ListView) listView;
        } else {
            expandableListView = (ExpandableListView) listView;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // If a header was already built and the list already has headers, the existing search
        // header is kept and no listeners are rewired.
        if (mSearchHeader != null && (list != null ? list : expandableListView).getHeaderViewsCount() > 0) {
            return;
        }
        mSearchHeader = inflater.inflate(R.layout.search_header, null, false);
        if (list != null) {
            // A header is added only to a list that has none, so calling this again after a
            // recreated view does not stack search bars.
            if (list.getHeaderViewsCount() == 0) {
                list.addHeaderView(mSearchHeader);
            }
        } else {
            if (expandableListView.getHeaderViewsCount() == 0) {
                expandableListView.addHeaderView(mSearchHeader);
            }
        }
        mEditSearch = (EditText) mSearchHeader.findViewById(R.id.searchHeaderEdit);
        mEditSearch.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fbreformanarrow_regularRg.ttf"));
        mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search action with non-empty text hides the keyboard and opens the search
                // screen, consuming the event. Empty text, or any other action, returns false and
                // lets the default handling run.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (v.getText().length() > 0) {
                        Utils.hideKeybaord(MMActivity.this, v);
                        performSearch(v.getText().toString());
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });
        View searchBtn = mSearchHeader.findViewById(R.id.searchHeaderBtnSearch);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the keyboard action, the button searches even when the text is empty.
                performSearch(mEditSearch.getText().toString());
            }
        });
        final Button btnClear = (Button) mSearchHeader.findViewById(R.id.searchHeaderBtnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditSearch.setText("");
            }
        });
        mEditSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining or losing focus can only show the clear button; hiding it is left to the
                // text watcher.
                if (mEditSearch.getText().length() > 0) {
                    btnClear.setVisibility(View.VISIBLE);
                }
            }
        });

        mEditSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The clear button is visible exactly when the field holds text.
                if (s.length() > 0) {
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    btnClear.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    protected void performSearch(String searchString) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("search-string", searchString);
        intent.putExtra("ad-data", mAdData);
        this.startActivity(intent);
    }

    /**
     * Only the text is cleared; the list argument is not used.
     */
    protected void clearSearchHeader(AbsListView listView) {
        if (mSearchHeader != null) {
            EditText edit = (EditText) mSearchHeader.findViewById(R.id.searchHeaderEdit);
            edit.setText("");
        }
    }

    public Boolean hasSearchBar(){
        if(mSearchHeader != null){
            return true;
        }else{
            return false;
        }
    }

    public void scrollToSearchBar() {
    }

    private void setCursorVisibility(){
        if(mEditSearch != null){
           mEditSearch.requestFocus();
        }
    }

    /**
     * Hiding first makes the toggle that follows always show the keyboard, because toggleSoftInput
     * flips the current state.
     */
    private void openKeyboard(){
        hideKeyboard();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Does nothing until a search header exists, since the window token comes from its edit field.
     */
    public void hideKeyboard(){
        if(mEditSearch != null){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
            mEditSearch.clearFocus();
        }
    }

    /**
     * Adds a free-text row only when a title is set and the list is non-empty. The row marked
     * lobby_free_text goes at index 0. It goes at index 1 when the first item is named
     * GenericFiles, unless the channel service guid equals the fixed value checked here. Example:
     * [GenericFiles, a] becomes [GenericFiles, freeText, a].
     */
    protected void addFreeText(ArrayList<XmlHashtable> catChilds) {
        if (mLobbyFreeTextTitle != null && mLobbyFreeTextTitle.length() > 0) {
            XmlHashtable freeTextHashtable = new XmlHashtable();
            freeTextHashtable.put("title", mLobbyFreeTextTitle);
            if (mLobbyFreeTextSubtitle != null) {
                freeTextHashtable.put("subtitle", mLobbyFreeTextSubtitle);
            }
            if (mLobbyFreeTextColor != null) {
                freeTextHashtable.put("textColor", mLobbyFreeTextColor);
            }
            freeTextHashtable.put("lobby_free_text", 1);
            if (catChilds.size() > 0) {
                XmlHashtable firstItem = catChilds.get(0);
                if (!firstItem.containsKey("ItemName") || !firstItem.getString("ItemName").equalsIgnoreCase("GenericFiles") ||
                        mChannelServiceGuid.equalsIgnoreCase("5548ae900da58110VgnVCM100000290c10acRCRD")) {
                    catChilds.add(0, freeTextHashtable);
                } else {
                    catChilds.add(1, freeTextHashtable);
                }
            }
        }
    }

    /**
     * Fills the title and colour from the config override only when no title was set yet and the
     * override has a non-null entry for the language. The result goes into the fields; the method
     * itself returns null. JSON errors are logged.
     */
    protected String loadFreeTextFromConfig(String languageName) {
        try {
            if (mLobbyFreeTextTitle == null && App.sLobbyFreeTextParams != null && App.sLobbyFreeTextParams.getFreeTextOverride() != null &&
                    !App.sLobbyFreeTextParams.getFreeTextOverride().isNull(languageName)) {
                mLobbyFreeTextTitle = App.sLobbyFreeTextParams.getFreeTextOverride().getString(languageName);
                mLobbyFreeTextColor = App.sLobbyFreeTextParams.getFreeTextColor();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
        return null;

    }


    /**
     * INVISIBLE rather than GONE keeps the content's layout space, so the screen does not jump
     * when it is shown again.
     */
    protected void startBaseProgressIndicatorAndHideContentView(String title) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (hideableContentView != null) {
            hideableContentView.setVisibility(View.INVISIBLE);
        }
    }

    protected void dismissBaseProgressIndcitatorAndDisplayHideableContentView() {
        // Skipped while the activity is finishing, so late callbacks do not touch views of a
        // screen that is closing.
        if (!isFinishing()) {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (hideableContentView != null) {
                hideableContentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches the URL with config placeholder replacement. On success, header and free-text values
     * are read from fixed XPaths under makoMobile-HP, each with a fresh parser over the same
     * response. Then follow: the subclass parse, onDownloadTaskFinished, the next queued job, ad
     * data, the interstitial chain and the commercial dot.
     */
    private void getData(final String url) {
        Utils.getStringAsync(url, this, ConfigDataMakoMobile.replacePlaceholders,
                new AsyncHTTPStringResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        XmlHashtable item = new DataParser(response).getItemByXPath("//makoMobile-HP/FriendlyUrl");
                        if (item != null) {
                            mFriendlyUrl = item.getString("FriendlyUrl");

                            // Stores the friendly URL under the %FRIENDLY_URL% key so later
                            // dictionary replacements can use it.
                            DictionaryUtils.putValue("%FRIENDLY_URL%", mFriendlyUrl);
                        }
                        item = new DataParser(response).getItemByXPath("//makoMobile-HP/DisplayFirstComponentName");
                        if (item != null) {
                            // An empty value counts as "false". Boolean.parseBoolean is true only
                            // for "true" in any case, so "1" or "yes" also give false.
                            mDisplayChannelName = Boolean.parseBoolean(item.getString("DisplayFirstComponentName").length() > 0 ? item.getString("DisplayFirstComponentName") : "false");
                        }
                        // The channel name and ID for the header are read only when the first
                        // component's name is not displayed.
                        if (!mDisplayChannelName) {
                            item = new DataParser(response).getItemByXPath("//makoMobile-HP/ChannelName");
                            if (item != null) {
                                mHeaderChannelName = item.getString("ChannelName");
                                setHeaderTitleTextAndStyle(item.getString("ChannelName"));
                            }

                            item = new DataParser(response).getItemByXPath("//makoMobile-HP/ChannelVcmId");
                            if (item != null) {
                                mHeaderChannelID = item.getString("ChannelVcmId");
                            }
                        }

                        item = new DataParser(response).getItemByXPath("//makoMobile-HP/FreeTextTitle");
                        if (item != null) {
                            mLobbyFreeTextTitle = item.getString("FreeTextTitle");
                        }
                        item = new DataParser(response).getItemByXPath("//makoMobile-HP/FreeTextSubTitle");
                        if (item != null) {
                            mLobbyFreeTextSubtitle = item.getString("FreeTextSubTitle");
                        }
                        item = new DataParser(response).getItemByXPath("//makoMobile-HP/FreeTextBgColor");
                        if (item != null) {
                            mLobbyFreeTextColor = item.getString("FreeTextBgColor");
                        } else {
                            // When the response has no background colour, the free-text colour
                            // comes from the app config.
                            mLobbyFreeTextColor = App.sLobbyFreeTextParams.getFreeTextColor();
                        }

                        final Object response1 = parseResponse(response);
                        onDownloadTaskFinished(response1);
                        // Called after onDownloadTaskFinished, so the subclass handles each result
                        // before the next request starts or onLoadDataDone runs.
                        queuedDownload();

                        // Ad data comes from the first response only; later responses keep it.
                        if (mAdData == null) {
                            initAdData(response);
                        }

                        loadMaavaron();

                        if (!MMActivity.this.getClass().equals(ArticleViewer.class)) {
                            // 50 dp is used as the action bar height. For example, at a density of
                            // 2.0 this gives 100 px for the dot's offset.
                            int actionBarHeight = Utils.convertDipToPixels(MMActivity.this, 50);
                            mCommercialDotHandler.drawCommercialDotOnPage(getADUnitId(), mRootContainer, actionBarHeight);
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        // Clearing the queue drops the remaining jobs; onLoadDataDone is not
                        // called for this batch, and failedToGetData runs instead.
                        if (qDownloadJobs != null) {
                            qDownloadJobs.clear();
                        }
                        failedToGetData();
                    }
                });
    }

    /**
     * Requires mHeaderTitle to exist with LinearLayout params. Text containing Hebrew characters
     * gets the Hebrew font and keeps its size; other text gets OpenSansLight at 29sp. Both cases
     * use a 3 px bottom margin.
     */
    protected void setHeaderTitleTextAndStyle(String string) {
        mHeaderTitle.setText(string);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderTitle.getLayoutParams();
        if (Utils.hasHebChars(mHeaderTitle.getText())) {
            mHeaderTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fbreformanarrow_regularRg.ttf"));
            params.setMargins(0, 0, 0, 3);
        } else {
            mHeaderTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSansLight.ttf"));
            mHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 29);
            params.setMargins(0, 0, 0, 3);
        }
        mHeaderTitle.setLayoutParams(params);
    }

    protected void reportMetrics() {
        // All metrics work is posted to the UI thread, so this can be called from a download
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> url = App.sMetricsWebviewHandler.getMetricsPageUrl(DictionaryUtils.getValue("%GUID%"));
                if (url != null) {
                    for (int i = 0; i < url.size(); i++) {
                        String realUrl = url.get(i);
                        String pushId = Utils.getPushIdForLobbyReporting(MMActivity.this);
                        // The push ID is used once. It is reset to "0" on first use, so only the
                        // first URL of the list carries it. For example, "page?x=1" with push ID
                        // 42 becomes "page?x=1&pushId=42", using the configured parameter name or
                        // "pushId" by default.
                        if (pushId != null && pushId.length() > 0 && !pushId.equals("0")) {
                            Utils.savePushIdForLobbyReporting(MMActivity.this, "0");
                            // A trailing ":" is dropped before the parameter is appended.
                            if (realUrl.endsWith(":")) {
                                realUrl = realUrl.substring(0, realUrl.length() - 1);
                            }
                            String join;
                            if (realUrl.contains("?")) {
                                join = "&";
                            } else {
                                join = "?";
                            }
                            String urlParameterName = ConfigDataMakoMobile.getTagInGroup("defaults", "push_id_url_parameter");
                            if (null == urlParameterName || urlParameterName.length() == 0) {
                                urlParameterName = "pushId";
                            }
                            realUrl = realUrl + join + urlParameterName + "=" + pushId;
                        }

                        HiddenWebviewHandler handler = new HiddenWebviewHandler(MMActivity.this, null);
                        try {
                            realUrl = DictionaryUtils.replaceDictionaryValues(realUrl);
                            Hashtable<String, String> urlParts = Utils.getQueryParameterNames(realUrl);
                            Enumeration<String> keys = urlParts.keys();

                            while (keys.hasMoreElements()) {
                                String key = keys.nextElement();

                                String val = urlParts.get(key);
                                // A query value containing "%" is treated as the placeholder
                                // "%name%", where name is the parameter name. If the reordering
                                // parameters lack that name, getString throws; the exception is
                                // caught and this URL is not loaded.
                                if (val.contains("%")) {
                                    if (mReOrderingReportingParameters != null) {
                                        val = mReOrderingReportingParameters.getString(key);
                                        realUrl = realUrl.replace("%" + key + "%", val);
                                    } else {
                                        realUrl = realUrl.replace("%" + key + "%", "");
                                    }
                                }
                            }

                            if (mMetricsPageHeaders == null) {
                                mMetricsPageHeaders = new HashMap<String, String>();
                                mMetricsPageHeaders.put("Referer", ConfigDataMakoMobile.getTagInGroup("defaults", "metrics_referrer"));
                            }
                            handler.prepareAndLoadWebView(realUrl, mMetricsPageHeaders);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            MakoLogger.error("ERROR", e.getMessage());
                        }
                    }
                }
            }
        });
    }

    /**
     * The value comes from the XML makoCatDFP item, or from the default ad config when it is
     * missing. The homepage also caches it when caching is enabled.
     */
    protected void initAdData(String response) {
        DataParser dataParser = new DataParser(response);
        XmlHashtable item = dataParser.getItemByXPath("//makoMobile-HP/makoCatDFP");
        if (item != null && item.getString("makoCatDFP") != null) {
            mAdData = item.getString("makoCatDFP");
        } else {
            mAdData = AdsConfiguration.getConfigValue("defaultMakoCatDFP");
        }

        if (mIsHomepage && App.sEnableMakoCatDFPCashe) {
            Utils.saveHpMakoCatDFP(this, mAdData);
        }
    }

    /**
     * JSON variant of the same lookup under makoMobile.makoCatDFP; it never writes to the homepage
     * cache.
     */
    protected void initAdData(JSONObject jsonData) {
        JSONObject mako_mobile = jsonData.optJSONObject("makoMobile");
        if ((mako_mobile != null) && (!mako_mobile.isNull("makoCatDFP"))) {
            mAdData = mako_mobile.optString("makoCatDFP");
        } else {
            mAdData = AdsConfiguration.getConfigValue("defaultMakoCatDFP");
        }
    }

    /**
     * mAdData holds a JSON string; its "iu" value is the ad unit ID. A missing key, a parse
     * failure or absent ad data all give null.
     */
    protected String getADUnitId() {
        if (mAdData != null) {
            try {
                JSONObject adData = new JSONObject(mAdData);
                if (!adData.isNull("iu")) {
                    return adData.getString("iu");
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
                MakoLogger.error("ERROR", ex.getMessage());
            }
        }
        return null;
    }

    protected void initAlerts() {
        ViewGroup alertsLayout = (ViewGroup) findViewById(R.id.alertsHolder);
        if (alertsLayout != null) {
            EmergencyAlertsManager alertsManager = EmergencyAlertsManager.getInstance(getApplicationContext());
            alertsManager.setHolderLayout(alertsLayout);
        }
    }

    /**
     * Clears the flag before loading, so a second onMaavaronFinished in the same resume does not
     * request the banner again.
     */
    protected void loadOnceAfterResume() {
        loadOnceAfterResumeDone = false;
        loadBottomAd();
    }

    /**
     * Replaces any existing queue. With no jobs, queuedDownload calls onLoadDataDone straight
     * away.
     */
    protected void startDownloadQueue(DownloadJob... queue) {
        qDownloadJobs = new LinkedList<DownloadJob>();
        for (DownloadJob download : queue) {
            qDownloadJobs.add(download);
        }

        queuedDownload();
    }

    /**
     * Each call removes the head job and requests its URL, read from the job's second element as a
     * String. getData's success handler calls this again, so jobs run strictly one after another
     * until the empty queue triggers onLoadDataDone.
     */
    private void queuedDownload() {
        if (qDownloadJobs == null) {
            return;
        }

        if (qDownloadJobs.isEmpty()) {
            onLoadDataDone();

        } else {
            currentJob = qDownloadJobs.poll();
            String url = (String) currentJob.second;
            callService(url);
        }
    }

    protected void onDownloadTaskFinished(final Object response) {
    }

    protected void onLoadDataDone() {
    }

    protected void callService(String url) {
        getData(url);
    }

    /**
     * The job in flight has already been removed from the queue. So while the last request is
     * pending, this returns false.
     */
    protected boolean isLoading() {
        if (qDownloadJobs != null && !qDownloadJobs.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Get the initial response as string and need to return the parsed corresponding object
     *
     * @param response xml string response
     * @return corresponding handler object
     */
    protected Object parseResponse(String response) {
        return null;
    }

    protected void failedToGetData() {

    }

    /**
     * Fetches the live-status URL from the news-video config group and sets the app's live flag
     * from the //is-live value.
     */
    private void checkLiveBroadcast() {
        /* Check whether a live broadcast is currently on */
        String is_live_url = ConfigDataMakoMobile.getTagInGroup("news-video", "is-live-url");
        Utils.getStringAsync(is_live_url, this, ConfigDataMakoMobile.replacePlaceholders, new AsyncHTTPStringResponseHandler() {

            @Override
            public void onSuccess(String response) {
                XmlParser parser = new XmlParser();
                if (parser.parseXML((new String(response)))) {
                    String is_live = null;
                    try {
                        is_live = parser.getStringByXPath(null, "//is-live");
                    } catch (Exception ex) {
                        MakoLogger.error("ERROR", ex.getMessage());
                        is_live = "0";
                    }

                    if (is_live != null && is_live.length() > 0) {
                        // A value starting with a digit is live unless it is exactly "0"; for
                        // example, "1" and "01" are live. Otherwise only the single letters t or
                        // y, in any case, count as live. Missing values, parse failures and
                        // network errors all mean not live.
                        if (Character.isDigit(is_live.charAt(0))) { // there are 2 responses is live, 0,1 or yes, no
                            if (is_live.equals("0")) {
                                App.setLiveBroadcast(false);
                            } else {
                                App.setLiveBroadcast(true);
                            }
                        } else {
                            if (is_live.equalsIgnoreCase("t") || is_live.equalsIgnoreCase("y")) {
                                App.setLiveBroadcast(true);
                            } else {
                                App.setLiveBroadcast(false);
                            }
                        }
                    } else {
                        App.setLiveBroadcast(false);
                    }
                } else {
                    App.setLiveBroadcast(false);
                }
            }

            @Override
            public void onFailure(String msg) { // In case of connection error
                App.setLiveBroadcast(false);
            }
        });

    }

    /**
     * Every path ends in onMaavaronFinished. Without ad data, or when the chain already started on
     * an earlier fetch, it finishes at once. Otherwise, when DFP is enabled, the DFP interstitial
     * loads first and the mako interstitial loads once the DFP one opens or is absent.
     * onMaavaronFinished can therefore run more than once per chain.
     */
    public void loadMaavaron() {
        if (mAdData != null) {

            if (!startedLoadingInterstitials) {
                finishedBothIntestitials = false;
                startedLoadingInterstitials = true;

                displayingInterstitial = false;
                if (App.sDisplayDfp) {
                    AdsManager.loadMaavaron(webUrl, mAdData, new ILoadingMaavaronListener() {
                        @Override
                        public void doneLoadingMaavaron(boolean hasMaavaron) {
                            if (activityLostFocus) {
                                onMaavaronFinished();
                            } else if (hasMaavaron) {
                                displayingInterstitial = true;
                                AdsManager.displayMaavaron(MMActivity.this, new IDisplayMaavaronListener() {
                                    @Override
                                    public void MaavaronAsFinished() {
                                        MMActivity.this.onMaavaronFinished();
                                    }

                                    @Override
                                    public void MaavaronAsOpened() {
                                        loadMakoInterstitial();
                                    }
                                });
                            } else {
                                loadMakoInterstitial();
                            }
                        }
                    });
                } else {
                    loadMakoInterstitial();
                }
            } else {
                // in case we came back from another activity, and we have already loaded the interstitial ad
                onMaavaronFinished();
            }
        } else {
            onMaavaronFinished();
        }
    }

    /**
     * The app-wide mako flag is cleared before loading, so this interstitial is requested at most
     * once while the flag stays false. Lost focus, a disabled flag or no ad all end the chain at
     * once.
     */
    public void loadMakoInterstitial() {
        displayingInterstitial = false;
        if (activityLostFocus) {
            onMaavaronFinished();
        } else if(App.sDisplayMakoMaavaron){
            App.sDisplayMakoMaavaron = false;
            AdsManager.loadMakoInterstitial(mAdData, new ILoadingMaavaronListener() {
                @Override
                public void doneLoadingMaavaron(boolean hasMakoMaavaron) {
                    if (activityLostFocus) {
                        onMaavaronFinished();
                    } else if (hasMakoMaavaron) {
                        displayingInterstitial = true;
                        AdsManager.displayMakoInterstitial(mAdData, MMActivity.this, new IDisplayMaavaronListener() {
                            @Override
                            public void MaavaronAsOpened() {

                            }

                            @Override
                            public void MaavaronAsFinished() {
                                MMActivity.this.onMaavaronFinished();
                            }
                        });
                    } else {
                        onMaavaronFinished();
                    }
                }
            });
        }else{
            onMaavaronFinished();
        }
    }

    /**
     * Ends the ad chain: it shows the content, re-attaches alerts and, once per resume, loads the
     * bottom banner. Repeated calls only repeat these idempotent view updates.
     */
    protected void onMaavaronFinished() {
        dismissBaseProgressIndcitatorAndDisplayHideableContentView();
        maavaronHasLoaded = true;
        displayingInterstitial = false;
        finishedBothIntestitials = true;
        initAlerts();
        if (loadOnceAfterResumeDone){
            loadOnceAfterResume();
        }
    }

    protected MakoAdView loadTeezerAd(String teezerUIUID, String render, Runnable succsess, Runnable fail) {
        return AdsManager.loadBannerAd(webUrl, teezerUIUID, render, succsess, fail);
    }

    /**
     * A screen presenting an article never requests the bottom banner. Otherwise the banner loads
     * only when there is no GDPR state or its views list is empty. Either way, the flag is set so
     * the banner is not requested again until clearAds.
     */
    @Override
    protected void loadBottomAd() {
        if (mPresentationArticle != null) {
            banners_loaded = true;
        }
        if (!banners_loaded) {
            if (gdpr == null || GDPR.viewsArray == null || GDPR.viewsArray.size() <= 0) {
                AdsManager.loadBanner(webUrl, mAdData, "bottom", (ViewGroup) findViewById(R.id.ad));
            }
        }

        banners_loaded = true;
    }

    @Override
    protected void clearAds() {
        AdsManager.clearBannerAds();

        // Resetting both flags lets the next onMaavaronFinished load the bottom banner again.
        banners_loaded = false;
        loadOnceAfterResumeDone = true;
    }

    /**
     * Each type selects a popup layout in displayPopup; only NO_BUTTONS_POPUP can close on a
     * timer.
     */
    public enum POPUP_TYPE {
        FIRST_TIME_RECEPIE_ADDED_POPUP,
        PUSH_NOTIFICATION_POPUP,
        YES_NO_POPUP,
        NO_BUTTONS_POPUP
    }

    /**
     * The popup is sized from the params of popupContainer, whose parent must be a LinearLayout.
     * Tapping the popup body dismisses it. Buttons that are found are hidden or wired according to
     * the flags, and the listener may be null. The window is shown in a post on the content view,
     * so showing waits until the view is attached.
     */
    public void displayPopup(String text, POPUP_TYPE type, boolean showOkButton, boolean showCancelButton, final IPopupListener listener) {
        final View popupView;
        switch (type) {
            case NO_BUTTONS_POPUP:
                popupView = getLayoutInflater().inflate(R.layout.popup_layout, null);
                break;
            case FIRST_TIME_RECEPIE_ADDED_POPUP:
                popupView = getLayoutInflater().inflate(R.layout.favorites_first_time_added, null);
                break;
            case PUSH_NOTIFICATION_POPUP:
                popupView = getLayoutInflater().inflate(R.layout.popup_push_notification_layout, null);
                break;

            case YES_NO_POPUP:
                popupView = getLayoutInflater().inflate(R.layout.popup_yes_no_layout, null);
                break;
            default:
                popupView = getLayoutInflater().inflate(R.layout.popup_layout, null);
                break;
        }

        FrameLayout popupContainer = (FrameLayout) popupView.findViewById(R.id.popupContainer);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) popupContainer.getLayoutParams();
        popupWindow = new PopupWindow(popupView, params.width, params.height);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/fbreformanarrowlight.ttf");

        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        CustomTextView cancel = (CustomTextView) popupView.findViewById(R.id.popupCancelBtn);
        if (cancel != null) {
            cancel.setTypeface(tf);

            if (!showCancelButton) {
                cancel.setVisibility(View.GONE);
            } else {
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        if (listener != null) {
                            listener.onCancelButtonClicked();
                        }
                    }
                });
            }
        }


        CustomTextView ok = (CustomTextView) popupView.findViewById(R.id.popupOkBtn);
        if (ok != null) {
            ok.setTypeface(tf);

            if (!showOkButton) {
                ok.setVisibility(View.GONE);
            } else {
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();

                        if (listener != null) {
                            listener.onOKButtonClicked();
                        }
                    }
                });
            }
        }

        CustomTextView txt = (CustomTextView) popupView.findViewById(R.id.popupText);
        if (txt != null) {
            txt.setText(text);
            txt.setTypeface(tf);
        }

        // Closes the popup window when touch outside of it - when looses focus
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            }
        });

        // Only a buttonless NO_BUTTONS_POPUP closes itself, after 3000 ms. It uses a captured
        // reference, so a newer popup stored in the field is not the one closed.
        if (showOkButton == false && showCancelButton == false && type == POPUP_TYPE.NO_BUTTONS_POPUP) {
            final PopupWindow timedPopup = popupWindow;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    timedPopup.dismiss();
                }
            }, 3000);
        }
    }

    /**
     * A full-screen popup that does not close on outside touches, so it is left through its OK or
     * cancel button. All four text views must exist in notification_dialog, because they are used
     * without null checks.
     */
    public void displayPushNotificationPopup(final IPopupListener listener) {
        final View popupView = getLayoutInflater().inflate(R.layout.notification_dialog, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        CustomTextView header = (CustomTextView) popupView.findViewById(R.id.header);
        header.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fbreformanarrowmedium.ttf"));

        CustomTextView title = (CustomTextView) popupView.findViewById(com.facebook.R.id.title);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fbreformanarrowmedium.ttf"));

        CustomTextView okBtn = (CustomTextView) popupView.findViewById(R.id.okBtn);
        okBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fbreformanarrowmedium.ttf"));
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (listener != null) {
                    listener.onOKButtonClicked();
                }
            }
        });

        CustomTextView cancelBtn = (CustomTextView) popupView.findViewById(R.id.cancelBtn);
        cancelBtn.setHebText(getString(R.string.push_notification_cancel_btn_text), "fonts/fbreformanarrowmedium.ttf");
        // Adds the underline flag to whatever paint flags the cancel text already has.
        cancelBtn.setPaintFlags(cancelBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (listener != null) {
                    listener.onCancelButtonClicked();
                }
            }
        });

        CustomTextView subTitle = (CustomTextView) popupView.findViewById(R.id.subtitle);
        subTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/fbreformanarrow_regularRg.ttf"));

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);

        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);


            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Opens the side menu instead of an options menu; returning false keeps the system from
        // showing a menu.
        if (mBtnMenu != null) {
            openSideMenu();
        }
        return false;
    }


    public void onSearchMenuItemClicked() {
        // The keyboard is opened before focus moves to the search field; the field gets focus only
        // if a search header exists.
        scrollToSearchBar();
        openKeyboard();
        setCursorVisibility();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These five values go into the bundle under their field names, and restoreFromBundle
        // reads the same keys back.
        super.onSaveInstanceState(outState);
        outState.putBoolean("mRestartApp", mRestartApp);
        outState.putBoolean("mShouldLoadData", mShouldLoadData);
        outState.putBoolean("finishedBothIntestitials", finishedBothIntestitials);
        outState.putBoolean("dismissProgressInLoadDataDone", dismissProgressInLoadDataDone);
        outState.putString("mAdData", mAdData);
    }

    /**
     * Needs a non-null bundle. Keys that were never saved come back as false or null.
     */
    protected void restoreFromBundle(Bundle savedInstanceState) {
        mRestartApp = savedInstanceState.getBoolean("mRestartApp");
        mShouldLoadData = savedInstanceState.getBoolean("mShouldLoadData");
        dismissProgressInLoadDataDone = savedInstanceState.getBoolean("dismissProgressInLoadDataDone");
        finishedBothIntestitials = savedInstanceState.getBoolean("finishedBothIntestitials");
        mAdData = savedInstanceState.getString("mAdData");
    }

    protected boolean checkApplication() {
        // A missing App instance or empty config data means the process lost its static state. The
        // app is restarted, and false tells the caller to stop.
        if (App.getInstance() == null || ConfigDataMakoMobile.mConfigData == null ||
                ConfigDataMakoMobile.mConfigData.size() == 0) {
            MakoLogger.debug("Data", "System killed this mako mobile process");
            restartApplication();
            return false;
        } else {
            return true;
        }
    }

    protected void destroyTransparentWebviews() {
    }

    /**
     * Example: a saved time of T with an idle time of 30 minutes gives a limit of T + 1,800,000
     * ms; any time after that counts as idle.
     */
    public boolean checkAppIdleTime() {
        if (Utils.getLastAppIdleTime(this) +
                Utils.convertMinuetsToMillisecond(ConfigDataMakoMobile.sAppIdleTime) < System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The menu key is always consumed, and opens the side menu only on screens with a menu
            // button.
            case KeyEvent.KEYCODE_MENU:
                if (mBtnMenu != null) {
                    openSideMenu();
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                // The idle time is saved on every back press, before deciding what the press does.
                Utils.saveLastAppIdleTime(this);
                if (mBtnMenu != null) {
                    // An open side menu is closed without animation and consumes the press.
                    if (sideMenu != null && sideMenu.isSideMenuOpened()) {
                        closeSideMenu(false);
                        return true;
                    }
                }
                mBackKeyPressedRetrunToHP = true;
                // An open commercial dot menu is closed and consumes the press. Any other back
                // press goes to the default handling.
                if (mCommercialDotHandler != null && mCommercialDotHandler.isMenuOpen()) {
                    if (mCommercialDotHandler.isMenuOpen()) {
                        mCommercialDotHandler.closeChildViewMenu();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Default hook that reports success without scrolling.
     */
    protected boolean scrollToTop() {
        return true;
    }

}
