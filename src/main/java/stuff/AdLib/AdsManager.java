/*
 * Holds one AdsManager in the static inst, built by initInstance from an ad configuration fetched
 * from a URL or parsed from offline JSON, and serves banner and interstitial requests against it.
 * Banner calls turn ad data into an ad unit path plus targeting, find the banner's settings by
 * walking up the area path in the configuration, and hand both to an AdLoader that stays in
 * bannerAds until clearBannerAds stops it. Two interstitial flows, one through
 * PublisherInterstitialAd and one through MakoAdView shown by MaavaronActivity, share the static
 * mCanLoadMaavaron guard and mMaavaronInfo. Each flow pairs a one-shot finished flag with a
 * main-thread timeout, so its loading listener hears one outcome per load. initInstance must run
 * before any load, and a load must run before its matching display call.
 */
package stuff.AdLib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;

import base.MakoLogger;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.jalnovan.makocore.R;
import com.welredor.android.Welredor;
import com.welredor.android.ads.PublisherAdRequestUtils;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.IMA_SDK.IMAHelper;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

public class AdsManager {

    public static final String EXTRA_KEY_APP_PACKAGE_NAME = "app_package_name";
    public static final String EXTRA_KEY_CATEGORY         = "category";
    public static final String EXTRA_KEY_AD_AREA          = "ad-area";

    public static final String TAG_MAAVARON           = "maavaron";
    public static final String TAG_MAKO_INTERSTITIAL  = "mako_interstitial";
    public static final String TAG_PREROLL            = "preroll";
    public static final String TAG_RELATIVE           = "relative";

    private IMAHelper imaHelper;
    private ArrayList<AdLoader> bannerAds;
    /**
     * Singleton set by initInstance; the static load and notify methods read it, mostly without a
     * null check. destroy leaves it assigned but nulls its configuration and context.
     */
    public static AdsManager inst;
    public Context mContext;
    /**
     * Stays null when the offline ad data fails to parse; several entry points test it, together
     * with isReady, before looking up areas.
     */
    private AdsConfiguration mAdConfiguration;
    private static ILoadingMaavaronListener mDFPInterstitialListener;
    private static IDisplayMaavaronListener mDFPDisplayListener;
    private static ILoadingMaavaronListener mMakoInterstitialListener;
    private static IDisplayMaavaronListener mDisplayInterstitialListener;
    public Runnable mOnMaavaronDone;
    /**
     * Created by loadMakoInterstitial and kept in a static field so it outlives the call; it
     * receives the Handler whose messages 0 and 1 settle the load.
     */
    public static MakoAdView mMaavaronAdView;
    /**
     * Passed unchanged to each MakoAdView built for the interstitial.
     */
    public static int mNumerator;
    /**
     * Guard shared by both interstitial flows. A load clears it when it starts. Every loaded,
     * failed, opened and closed notification sets it again, so only one interstitial load runs at
     * a time.
     */
    private static boolean mCanLoadMaavaron = true;
    private static PublisherInterstitialAd interstitialAd = null;
    /**
     * Settings of the interstitial being loaded. Each DFP or Mako interstitial load overwrites it,
     * and loadDFPInterstitial reads name, timeout and force_replace_iu from it.
     */
    private static JSONObject mMaavaronInfo;
    private Uri webUrl;
    /**
     * Each timeout handler is replaced by a new one for every timer; the release methods cancel
     * whatever is still posted on the current one.
     */
    private static Handler timeoutHandler;
    private static Handler makoTimeoutHandler;
    /**
     * One-shot flags for the current load cycle. The first loaded or failed notification sets the
     * flag and later ones return early, so the loading listener is told only once.
     */
    private static boolean dfpInterstitialFinished;
    private static boolean makoInterstitialFinished;
    /**
     * When non-null, replaces the segment right after the network code in banner and DFP
     * interstitial ad unit paths.
     */
    public static String treeName;
    /**
     * Epoch milliseconds of the last close, used for the grace period. Both start at zero, so the
     * first request is never held back by it.
     */
    private static long lastMaavaronTime;
    private static long lastMakoInterstitialTime;
    private Welredor mWelredor;

    /**
     * nIndexlDEV indexes Utils.DeveloperMode.values(), so an out-of-range index throws. Returns
     * true only if the configuration exists and reports ready when the constructor returns;
     * banners of a previous inst are not stopped here.
     */
    public static boolean initInstance(int nIndexlDEV, Context context, URL adDataUrl, Welredor welredor, ILoadingAdConfigListener callback) {
        inst = new AdsManager(Utils.DeveloperMode.values()[nIndexlDEV], context, adDataUrl, welredor, callback);
        return ((inst.mAdConfiguration != null) && (inst.mAdConfiguration.isReady()));
    }

    /**
     * Offline variant: if the JSON string fails to parse, the configuration stays null and this
     * returns false.
     */
    public static boolean initInstance(int nIndexlDEV, Context context, String offlineAdData, Welredor welredor) {
        inst = new AdsManager(Utils.DeveloperMode.values()[nIndexlDEV], context, offlineAdData, welredor);
        return ((inst.mAdConfiguration != null) && (inst.mAdConfiguration.isReady()));
    }

    private AdsManager(Utils.DeveloperMode devMode, Context context, URL adUrl, Welredor welredor, ILoadingAdConfigListener callback) {
        mContext = context;
        // The configuration is built from the URL and gets the caller's callback; the banner list
        // and IMA helper are set up after it.
        this.mAdConfiguration = new AdsConfiguration(adUrl, context, callback);
        this.bannerAds = new ArrayList<AdLoader>();
        imaHelper = new IMAHelper(mContext);
        this.mWelredor = welredor;
    }

    private AdsManager(Utils.DeveloperMode devMode, Context context, String offlineAdData, Welredor welredor) {
        mContext = context;
        try {
            JSONObject json = new JSONObject(offlineAdData);
            this.mAdConfiguration = new AdsConfiguration(json, context);
        } catch (JSONException e) {
            // A parse error is only logged. mAdConfiguration stays null while the rest of the
            // instance is still set up, so banner loads later run their success callback and
            // return null instead of throwing.
            MakoLogger.error("ERROR", e.getMessage());
        }
        this.bannerAds = new ArrayList<AdLoader>();
        imaHelper = new IMAHelper(mContext);
        this.mWelredor = welredor;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Stops and clears all banners
/////// Input:        -
/////// Output:       Void
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void clearBannerAds() {

        // Any exception is logged and swallowed; if a stopAd throws, the remaining loaders are not
        // stopped and the list is not cleared.
        try {
            if (inst != null && inst.bannerAds != null)
            {
                for(AdLoader b : inst.bannerAds)
                {
                    if(b!=null)
                        b.stopAd();
                }

                inst.bannerAds.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }

    }

    public static int convertDipToPixels(Context context, int dips) {
        // Adds 0.5 before truncating, which rounds to the nearest pixel: 10 dips at density 2.75
        // give 27.5 + 0.5 = 28.0, hence 28.
        return (int)(dips*context.getResources().getDisplayMetrics().density + 0.5f);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Load Banner
/////// Input:        offlineAdData: JSON with "iu" and "cust_params"
/////// devPath:       banner id in the area configuration
/////// layout:        view group that the banner is appended to
/////// Output:       MakoAdView
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static MakoAdView loadBanner(Uri pageURL, String offlineAdData, String devPath, ViewGroup layout) {

        return loadBanner(pageURL, offlineAdData, devPath, layout, null);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Load Banner
/////// Input:        offlineAdData: JSON with "iu" and "cust_params"
/////// devPath:       banner id in the area configuration
/////// layout:        view group that the banner is appended to
/////// mCloseButton:  optional close button
/////// Output:       MakoAdView
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static MakoAdView loadBanner(Uri pageURL, String offlineAdData, String devPath, ViewGroup layout, Button mCloseButton) {
        // Both callbacks are empty runnables, so this overload reports nothing back to its caller.
        return loadBannerAd(pageURL, devPath, layout, new Runnable() {
            @Override
            public void run() {

            }
        }, new Runnable() {
            @Override
            public void run() {

            }
        }, offlineAdData, mCloseButton);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Load Banner from a url
/////// Input:        url: url of the banner
/////// id:            name and id of the banner
/////// callbackSuccess, callbackFail: passed on to the loader
/////// Output:       MakoAdView
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static MakoAdView loadBannerAd(Uri pageURL, String url, String id, Runnable callbackSuccess, Runnable callbackFail) {

        // Builds the settings object the AdLoader reads: name and id are both the given id, and
        // the request timeout is five, stored as a string.
        JSONObject bannerInfo = new JSONObject();
        try {
            bannerInfo.put("url", url);
            bannerInfo.put("name", id);
            bannerInfo.put("requestTimeout", "5");
            bannerInfo.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
        // Reads inst without a null check, so initInstance must have run first.
        AdLoader a = new AdLoader(pageURL, inst.mContext, null, inst.mWelredor, bannerInfo, callbackSuccess, callbackFail);

        // Registered before loading so clearBannerAds can stop it even while its load is still in
        // progress.
        inst.bannerAds.add(a);
        a.loadAd();

        return a.mAdView;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Load Banner
/////// Input:        path: banner id in the area configuration
/////// layout:        view group that the banner is appended to
/////// callbackSuccess, callbackFail: passed on to the loader
/////// offlineAdData: JSON with "iu" and "cust_params"
/////// Output:       MakoAdView
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static MakoAdView loadBannerAd(Uri pageURL, String path, ViewGroup layout, Runnable callbackSuccess, Runnable callbackFail, String offlineAdData) {

        return loadBannerAd(pageURL, path, layout, callbackSuccess, callbackFail, offlineAdData, null);

    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Load Banner
/////// Input:        path: banner id in the area configuration
/////// layout:        view group that the banner is appended to
/////// callbackSuccess, callbackFail: passed on to the loader
/////// offlineAdData: JSON with "iu" and "cust_params"
/////// mCloseButton:  optional close button
/////// Output:       MakoAdView, or null if the ad data can't be parsed
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static MakoAdView loadBannerAd(Uri pageURL, String path, ViewGroup layout, Runnable callbackSuccess, Runnable callbackFail, String offlineAdData, Button mCloseButton) {

        // parseAdData fills targeting from cust_params and returns the ad unit path with a
        // trailing slash, or null when the data cannot be parsed.
        Bundle targeting = new Bundle();
        String offlineAdData2 = parseAdData(offlineAdData, targeting, true);
        if(offlineAdData2!=null)
            return loadBannerAd(pageURL, offlineAdData2, targeting , path, layout, callbackSuccess, callbackFail, mCloseButton);
        else
            return null;
    }

    public static MakoAdView loadBannerAd(Uri pageURL, String url, Bundle targeting, String path, ViewGroup layout, Runnable callbackSuccess, Runnable callbackFail, Button mCloseButton) {


        // The area is taken from the ad unit path; for "/123/news/sports/" it is "news/sports".
        String area = (AdsManager.getAreaFromAdData(url, targeting));
        // When the manager is missing or not ready, the success callback runs, not the failure
        // one, and no loader is created.
        if (AdsManager.inst == null || AdsManager.inst.mAdConfiguration == null || (!AdsManager.inst.mAdConfiguration.isReady()))
        {
            if (callbackSuccess != null) {
                callbackSuccess.run();
            }
            return null;
        }

        // Null means neither the area chain nor the mako_mobile fallback has this banner id; the
        // same success-callback-and-null exit follows.
        JSONObject bannerConfiguration = getBannerInfo(area , path);

        if (bannerConfiguration == null) {
            if (callbackSuccess != null) {
                callbackSuccess.run();
            }
            return null;
        }

        if(AdsManager.treeName != null)
        {
            // replace the tree segment of the ad unit path
            String[] chunks = url.split("/");
            // Splitting keeps a leading empty chunk and drops trailing ones, so index 2 is the
            // first segment after the network code: "/123/news/sports/" becomes
            // "/123/TREE/sports/". A path with fewer than three chunks throws here, outside any
            // catch.
            chunks[2] = AdsManager.treeName;
            url = "";
            for(String chunk:chunks)
                url += chunk+"/";
        }

        try {
            // Runs after the tree replacement, so a configured force_replace_iu replaces the whole
            // path and wins over treeName.
            if(!bannerConfiguration.isNull("force_replace_iu"))
            {
                url = bannerConfiguration.getString("force_replace_iu");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }

        AdLoader a = new AdLoader(pageURL, url, targeting, inst.mContext, layout, inst.mWelredor, bannerConfiguration, callbackSuccess, callbackFail, mCloseButton);

        // Kept in bannerAds so clearBannerAds and destroy can stop it; the caller gets the
        // loader's mAdView.
        inst.bannerAds.add(a);
        a.loadAd();

        return a.mAdView;
    }

    /**
     * Returns the banner's settings for the nearest configured area, or null. Any exception along
     * the way, including one from a null inst, is logged and yields null.
     */
    public static JSONObject getBannerInfo(String area, String bannerId)
    {
        try {
            if (inst.mAdConfiguration.hBannerAreas == null) {
                return null;
            }
            if (area == null)
                return null;
            // The "/exact" suffix makes the first lookup an exact-area entry, tried before the
            // area itself and its parents.
            area += "/exact";

            // walk up the area path until a configured area is found
            String[] areas = area.split("/");
            // Example: area "news/sports" tries "news/sports/exact", then "news/sports", then
            // "news", trimming one segment per miss; the last segment is never trimmed away.
            for (int i = 0; i < areas.length; i++ ) {
                Map<String, JSONObject> areaBanners = inst.mAdConfiguration.hBannerAreas.get(area);
                // The first area present in the configuration ends the search even if it lacks
                // this banner id, so null is returned instead of falling back.
                if (areaBanners != null) {
                    JSONObject areaObj = areaBanners.get("area_data");
                    JSONObject bannerInfo = areaBanners.get(bannerId);
                    if(bannerInfo!=null && !areaObj.isNull("force_replace_iu"))
                    {
                        // Writes the area-level force_replace_iu into the stored banner settings
                        // object itself, so later lookups of this banner also carry it.
                        bannerInfo.put("force_replace_iu", areaObj.getString("force_replace_iu"));
                    }
                    return bannerInfo;
                }
                if (i < areas.length - 1) {
                    area = area.substring(0, area.lastIndexOf("/"));
                }
            }

            // Reached only when no area in the chain is configured; falls back to the mako_mobile
            // area.
            return inst.mAdConfiguration.hBannerAreas.get("mako_mobile").get(bannerId);
        } catch (Exception e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
            return null;
        }

    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Clears all banners and releases the configuration and context
/////// Input:        -
/////// Output:       Void
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void destroy() {
        // Requires initInstance to have run. inst stays assigned, so later calls find a null
        // configuration and context rather than a null instance.
        clearBannerAds();
        inst.mAdConfiguration = null;
        inst.mContext = null;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Load Maavaron with the default ad unit path
/////// Input:        offlineAdData, mDFPPath: not used
/////// callback:      Will be activated when the load is finished
/////// Output:       boolean indication if the load was initialized
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean loadMaavaron(Uri pageURL, String offlineAdData, String mDFPPath, ILoadingMaavaronListener callback) {
        // The incoming path is overwritten with a fixed ad unit path, and offlineAdData is not
        // read, so this overload sends no targeting.
        mDFPPath = "/YOUR_NETWORK_CODE/mako_mobile/"; // ignore default
        return loadDFPInterstitial(pageURL, mDFPPath, (Bundle) null, callback);
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Return area from Ad Data String
/////// Input:        mDFPPath: ad unit path that contains the Ad Area
/////// Output:       String Area
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getAreaFromAdData(String mDFPPath, Bundle cust_params) {
        String area = "";
        if (mDFPPath == null) {
            return "";
        }
        // indexOf from position 1 skips the leading slash and finds the slash after the network
        // code: for "/123/news/sports/" that is index 4, leaving "news/sports/". Without a second
        // slash indexOf returns -1 and the whole string is kept.
        area = mDFPPath.substring(mDFPPath.indexOf("/", 1) + 1);
        // Trimming one trailing slash gives "news/sports", the form getBannerInfo walks.
        if (area.endsWith("/")) {
            area = area.substring(0, area.length() - 1);
        }

        return area;
    }

    public static boolean loadMaavaron(Uri pageURL, String offlineAdData, ILoadingMaavaronListener callback) {
        // Stored before parsing because the failure path below calls the stored listener, not the
        // callback argument.
        mDFPInterstitialListener = callback;
        Bundle targeting = new Bundle();
        String mMaavaronAdData = parseAdData(offlineAdData, targeting, true);
        if(mMaavaronAdData != null) {
            return loadDFPInterstitial(pageURL, mMaavaronAdData, targeting, callback);
        }
        else   {
            notifyDFPInterstitialFailedToLoad();
            return false;
        }
    }

    public static String parseAdData(String offlineData, Bundle targeting, boolean isMaavaron)
    {
        try
        {
            // Null data falls back to the configured defaultMakoCatDFP string.
            if(offlineData == null)
                offlineData = AdsConfiguration.getConfigValue("defaultMakoCatDFP");

            offlineData = DictionaryUtils.replaceDictionaryValues(offlineData);

            // The placeholder is replaced in the raw text before parsing: false when isMaavaron is
            // set, true otherwise.
            if(isMaavaron)
                offlineData = offlineData.replace("%VIDEO_FROM_TIME%", "false");
            else
                offlineData = offlineData.replace("%VIDEO_FROM_TIME%", "true");

            JSONObject jOfflineData = new JSONObject(offlineData);
            // A missing iu or cust_params throws and is caught below, giving null.
            String adUrl = jOfflineData.getString("iu");
            JSONObject custParams = jOfflineData.getJSONObject("cust_params");

            JSONArray jKeys = custParams.names();
            // Only the targeting comes from the defaults; adUrl keeps the iu read from the
            // original data.
            if (jKeys == null || jKeys.length() == 0) {
                // fall back to the default targeting parameters
                offlineData = DictionaryUtils.replaceDictionaryValues(AdsConfiguration.getConfigValue("defaultMakoCatDFP"));
                jOfflineData = new JSONObject(offlineData);
                custParams = jOfflineData.getJSONObject("cust_params");
                jKeys = custParams.names();
            }
            if (jKeys != null) {
                for (int i = 0; i < jKeys.length(); i++) {
                    String key = jKeys.getString(i);
                    String value = custParams.getString(key);
                    if (value != null && value.length() > 0) {
                        // makoHN is split on commas into a string array, so "a,b" becomes
                        // {"a","b"}; every other key stays a single string, and empty values are
                        // skipped.
                        if (key.equals("makoHN")) {
                            String[] values = value.split(",");
                            targeting.putStringArray(key, values);
                        } else {
                            targeting.putString(key, value);
                        }
                    }
                }
            }
            // A trailing slash lets callers append a name, as loadDFPInterstitial does for the ad
            // unit id. Example: {"iu":"/1/news","cust_params":{"cat":"x","tag":""}} puts cat=x
            // into targeting, skips tag and returns "/1/news/".
            if(!adUrl.endsWith("/"))
                adUrl += "/";

            return adUrl;
        }
        catch (Exception e)
        {
            // Any failure returns null; targeting may already hold entries added before the
            // failure.
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
            return null;
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Load DFP Maavaron
/////// Input:        mDFPPath: ad unit path that contains the Ad Area
/////// cust_params:   targeting parameters
/////// callback:      Will be activated when the load is finished
/////// Output:       boolean indication if the load was initialized
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean loadDFPInterstitial(Uri pageURL, String mDFPPath, Bundle cust_params, ILoadingMaavaronListener callback) {
        // A request already in flight keeps its listener, timer and guard; this one is refused.
        if (!mCanLoadMaavaron) {
            callback.doneLoadingMaavaron(false);
            return false;
        }
        // Resets the one-shot flag so this request's notifications get through.
        dfpInterstitialFinished = false;
        mDFPInterstitialListener = callback;

        // A missing grace period setting counts as a failed load.
        String maavaronGraceTime = AdsConfiguration.getConfigValue("interstitial_grace_period_seconds");
        if(maavaronGraceTime == null){
            notifyDFPInterstitialFailedToLoad();
            return false;
        }
        int timeBetweenInterstitials = Integer.parseInt(maavaronGraceTime);

        if (timeBetweenInterstitials > 0) {
            // Example: a grace of 30 s is 30000 ms; if the last close was 12000 ms ago, 12000 <
            // 30000 and the request fails before any ad is created.
            if (new Date().getTime() - lastMaavaronTime < timeBetweenInterstitials*1000) {
                notifyDFPInterstitialFailedToLoad();
                return false;
            }
        }

        String area = AdsManager.getAreaFromAdData(mDFPPath, cust_params);

        if (mCanLoadMaavaron) {
            // Without a maavaron entry for the area there is nothing to request.
            mMaavaronInfo = getBannerInfo(area, TAG_MAAVARON);
            if (mMaavaronInfo == null) {
                notifyDFPInterstitialFailedToLoad();
                return false;
            }

            // Cleared only after the settings are found. Every failure exit below runs the failure
            // notification, which reopens it.
            mCanLoadMaavaron = false;

            try {
                if(AdsManager.treeName != null)
                {
                    // replace the tree segment of the ad unit path
                    String[] chunks = mDFPPath.split("/");
                    // Same tree replacement as for banners; a path too short for index 2 throws
                    // into the outer catch and is reported as a failure.
                    chunks[2] = AdsManager.treeName;
                    mDFPPath = "";
                    for(String chunk:chunks)
                        mDFPPath += chunk+"/";
                }

                if(!mMaavaronInfo.isNull("force_replace_iu"))
                {
                    // force_replace_iu wins over both the given path and treeName.
                    mDFPPath = mMaavaronInfo.getString("force_replace_iu");
                }

                interstitialAd = new PublisherInterstitialAd(inst.mContext);
                // The ad unit id is the path plus the settings' name, which relies on the trailing
                // slash: "/123/news/" plus "inter" gives "/123/news/inter".
                interstitialAd.setAdUnitId(mDFPPath + mMaavaronInfo.getString("name"));

                // Captured by the listener below, so each event is tracked against this request's
                // area.
                AnalyticsAPI analytics = AnalyticsAPI.getInstance(inst.mContext.getApplicationContext());

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                        analytics.trackEvent("interstitial", "interstitial_closed", area, false);
                        // Only a real close restarts the grace period; leaving the application
                        // reports closed without recording the time.
                        lastMaavaronTime = new Date().getTime();
                        notifyDFPIntersitialClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        analytics.trackEvent("interstitial", "interstitial_failed_to_load", area, false);
                        notifyDFPInterstitialFailedToLoad();
                        // The failure notification reopens the guard only if it has not returned
                        // early; setting it here also covers a failure that arrives after the
                        // timeout already finished the cycle.
                        mCanLoadMaavaron = true;
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        notifyDFPIntersitialClosed();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        analytics.trackEvent("interstitial", "interstitial_loaded", area, false);
                        notifyDFPInterstitialLoaded();
                        mCanLoadMaavaron = true;
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        analytics.trackEvent("interstitial", "interstitial_ad_opened", area, false);
                        notifyDFPIntersitialOpened();

                    }
                });

                // A missing timeout throws into the outer catch. The value is in seconds, and the
                // timer starts before the request is built, so it covers both building and
                // loading.
                int timeout = mMaavaronInfo.getInt("timeout");
                handleDFPTimeout(timeout);


                PublisherAdRequest.Builder publisherAdRequestBuilder;
                PublisherAdRequest adRequest = null;
                try {

                    if (pageURL == null) {
                        // A fixed default page is used as the content URL when none is given.
                        pageURL = Uri.parse("https://www.news-portal.example");
                    }
                    Log.i("contecturl", pageURL.toString());
                    publisherAdRequestBuilder = new PublisherAdRequest.Builder();
                    publisherAdRequestBuilder.setContentUrl(pageURL.toString());
                    Utils.setDfpCustParams(publisherAdRequestBuilder, cust_params);

                    // The flag comes from the defaults config group under a key taken from app
                    // resources; a missing value makes requireNonNull throw, and the catch below
                    // reports a failure.
                    String tag = ConfigDataMakoMobile.getTagInGroup("defaults",
                            inst.mContext.getResources().getString(R.string.idx_enable));
                    Objects.requireNonNull(tag);

                    // When the flag parses as true the request carries Welredor targeting; any
                    // other text builds a plain request.
                    if(Boolean.parseBoolean(tag))
                        adRequest = PublisherAdRequestUtils.buildWithWelredorTargeting(publisherAdRequestBuilder, inst.mWelredor);
                    else
                        adRequest = publisherAdRequestBuilder.build();

                    interstitialAd.loadAd(adRequest);

                    // True means only that the request was sent; the outcome arrives through the
                    // listener or the timeout.
                    return true;
                } catch (Exception e) {
                    notifyDFPInterstitialFailedToLoad();
                    MakoLogger.error("ERROR", e.getMessage());
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
                notifyDFPInterstitialFailedToLoad();
                return false;
            }
        } else {
            notifyDFPInterstitialFailedToLoad();
            return false;
        }
    }

    private static void handleDFPTimeout(int timeout) {
        // The flag is reset and any earlier timer cancelled first, so only this request's timer
        // can fire.
        dfpInterstitialFinished = false;
        releaseDFPInterstitialTimer();


        // Posting on the main looper runs the timeout on the UI thread, whichever thread started
        // the load; the delay is the timeout in seconds times 1000.
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutHandler.postDelayed(new Runnable() {
            public void run() {
                Log.i("maavaronLifeCycle", "maavaron timeOut");

                // The failure notification reports close itself unless the load already finished.
                boolean alreadyFinished = dfpInterstitialFinished;
                // The flag is read before this call because the call sets it; in both branches
                // closed is reported exactly once.
                notifyDFPInterstitialFailedToLoad();
                if (alreadyFinished)
                    notifyDFPIntersitialClosed();
            }
        }, timeout * 1000);
    }

    private static void releaseDFPInterstitialTimer() {
        if (timeoutHandler != null) {
            // A null token removes everything posted on this handler, which here is only the
            // pending timeout.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }



    private static void handleMakoInterstitialTimeout(int timeout) {
        makoInterstitialFinished = false;
        releaseMakoInterstitialTimer();

        makoTimeoutHandler = new Handler(Looper.getMainLooper());
        makoTimeoutHandler.postDelayed(new Runnable() {
            public void run() {
                Log.i("maavaronLifeCycle", "interstitial timeOut");

                // Unlike the DFP timer, this one always reports closed after the failure. Closing
                // records lastMakoInterstitialTime, so a timeout also starts the grace period.
                notifyMakoInterstitialFailedToLoad();
                notifyMakoInterstitialClosed();
            }
        }, timeout * 1000);
    }

    private static void releaseMakoInterstitialTimer() {
        if (makoTimeoutHandler != null) {
            makoTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Used to display the current Maavaron, make sure you called the Load func at least once
/////// Input:        activity: Activity
/////// listener:      Will be activated when the user finishes viewing maavaron
/////// Output:       -
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void displayMaavaron(final Activity activity, IDisplayMaavaronListener listener) {
        // Needs interstitialAd created by an earlier loadDFPInterstitial, since it is null until
        // then.
        mDFPDisplayListener = listener;

        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // An ad that is not loaded yet is reported as closed at once, so the display listener
            // still gets its finished call.
            notifyDFPIntersitialClosed();
        }
    }

    public static boolean loadMakoInterstitial(String offlineAdData, ILoadingMaavaronListener callback) {

        // Listener and flag are set before any check, so the failure notifications below reach
        // this caller.
        mMakoInterstitialListener = callback;
        makoInterstitialFinished = false;
        String interstitialGraceTimeStr = AdsConfiguration.getConfigValue("interstitial_grace_period_seconds");
        if(interstitialGraceTimeStr == null){
            notifyMakoInterstitialFailedToLoad();
            return false;
        }
        // Same grace rule as the DFP flow, measured from lastMakoInterstitialTime.
        int timeBetweenInterstitials = Integer.parseInt(interstitialGraceTimeStr);

        if (timeBetweenInterstitials > 0) {
            if (new Date().getTime() - lastMakoInterstitialTime < timeBetweenInterstitials*1000) {
                notifyMakoInterstitialFailedToLoad();
                return false;
            }
        }

        // Parsing here only yields the area; the targeting bundles are discarded. Unparseable data
        // gives a null path and an empty area, and getBannerInfo then falls back to mako_mobile.
        String adData = parseAdData(offlineAdData, new Bundle(), true);
        String area = AdsManager.getAreaFromAdData(adData, new Bundle());

        // Shares the guard with the DFP flow, so a DFP load in progress makes this fail at once.
        if (mCanLoadMaavaron) {
            mMaavaronInfo = getBannerInfo(area, TAG_MAKO_INTERSTITIAL);

            // A fixed 5-second timer starts before the settings check; when the settings are
            // missing, the failure notification cancels it.
            handleMakoInterstitialTimeout(5);

            if (mMaavaronInfo == null) {
                notifyMakoInterstitialFailedToLoad();
                return false;
            }

            mCanLoadMaavaron = false;

            // new Handler() binds to the calling thread's looper, so this method must run on a
            // thread that has one.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Message 1 means loaded and 0 means failed; any other code is also treated as
                    // a failure.
                    switch (msg.what) {
                        case 0:
                            notifyMakoInterstitialFailedToLoad();
                            mCanLoadMaavaron = true;
                            break;
                        case 1:
                            notifyMakoInterstitialLoaded();
                            mCanLoadMaavaron = true;
                            break;
                        default:
                            notifyMakoInterstitialFailedToLoad();
                            break;
                    }
                }
            };

            // The MakoAdView gets this handler; true means only that it was created, and the
            // outcome comes through the handler or the timer.
            mMaavaronAdView = new MakoAdView(mMaavaronInfo, inst.mContext, handler, false, AdsManager.mNumerator);

            return true;
        } else {
            notifyMakoInterstitialFailedToLoad();
            return false;
        }
    }

    public static void displayMakoInterstitial(String offlineAdData, final Activity activity, IDisplayMaavaronListener listener)
    {

        mDisplayInterstitialListener = listener;
        // The area is derived the same way as in loadMakoInterstitial and sent to MaavaronActivity
        // as the area extra.
        String area = AdsManager.getAreaFromAdData(parseAdData(offlineAdData, new Bundle(), true), new Bundle());

        Intent i = new Intent(activity, MaavaronActivity.class);
        // setFlags replaces all flags, so it must come before addFlags; in the other order
        // FLAG_ACTIVITY_NEW_TASK would be lost.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("area", area);
        // Always sent as true, whatever the load result was.
        i.putExtra("is-maavaron-loaded", true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);

    }

    public static void notifyDFPInterstitialLoaded() {
        // Whichever of loaded, failed or timeout arrives first is reported; the rest return here.
        if (dfpInterstitialFinished) {
            return;
        }
        dfpInterstitialFinished = true;

        mCanLoadMaavaron = true;
        Log.i("maavaronLifeCycle", "maavaron - doneLoadingMaavaron true");
        // Called without a null check, so a load call must have stored the listener first.
        mDFPInterstitialListener.doneLoadingMaavaron(true);
        releaseDFPInterstitialTimer();
    }

    public static void notifyDFPInterstitialFailedToLoad() {
        if (dfpInterstitialFinished) {
            return;
        }
        dfpInterstitialFinished = true;

        mCanLoadMaavaron = true;
        Log.i("maavaronLifeCycle", "maavaron - doneLoadingMaavaron false");
        mDFPInterstitialListener.doneLoadingMaavaron(false);
        // A failure also counts as closed, so the display listener hears finished and the timer is
        // cancelled.
        notifyDFPIntersitialClosed();
    }

    public static void notifyDFPIntersitialClosed() {
        // Not guarded by the finished flag: each call reaches the display listener, so onAdClosed
        // and onAdLeftApplication can both report a finish.
        mCanLoadMaavaron = true;
        if (mDFPDisplayListener != null) {
            Log.i("maavaronLifeCycle", "maavaron - closed");
            mDFPDisplayListener.MaavaronAsFinished();
        }
        releaseDFPInterstitialTimer();
    }

    public static void notifyDFPIntersitialOpened() {
        // Opening reopens the guard, so a new interstitial can be loaded while this one is on
        // screen.
        mCanLoadMaavaron = true;
        if (mDFPDisplayListener != null) {
            Log.i("maavaronLifeCycle", "maavaron - opened");
            mDFPDisplayListener.MaavaronAsOpened();
        }
    }

    public static void notifyMakoInterstitialLoaded() {
        // Sets the finished flag after checking it, so a timeout arriving after this is ignored,
        // and a load arriving after a timeout is ignored too.
        if (makoInterstitialFinished) {
            return;
        }
        makoInterstitialFinished = true;
        mCanLoadMaavaron = true;
        Log.i("maavaronLifeCycle", "interstitial - doneLoadingMaavaron true");
        mMakoInterstitialListener.doneLoadingMaavaron(true);
        releaseMakoInterstitialTimer();
    }

    public static void notifyMakoInterstitialFailedToLoad() {
        if (makoInterstitialFinished) {
            return;
        }
        makoInterstitialFinished = true;
        mCanLoadMaavaron = true;
        // Unlike the loaded path, the listener is null-checked before use.
        if (mMakoInterstitialListener != null) {
            Log.i("maavaronLifeCycle", "interstitial - doneLoadingMaavaron false");
            mMakoInterstitialListener.doneLoadingMaavaron(false);
        }

        releaseMakoInterstitialTimer();
    }

    public static void notifyMakoInterstitialClosed() {
        // Marks the cycle finished so a late load or failure message is ignored, and stamps the
        // close time that starts the Mako grace period.
        makoInterstitialFinished = true;
        lastMakoInterstitialTime = new Date().getTime();
        mCanLoadMaavaron = true;
        if (mDisplayInterstitialListener != null) {
            Log.i("maavaronLifeCycle", "interstitial - closed");
            mDisplayInterstitialListener.MaavaronAsFinished();
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
/////// Summary:      Forwards the page load to all server variable pollers
/////// Input:        -
/////// Output:       -
///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void handlePageLoad() {
        // Does nothing before initInstance or after destroy; otherwise each poller of the
        // configuration gets the event.
        if (inst != null && inst.mAdConfiguration != null) {
            for (final ServerVariablesPoller serverVarsPoller : inst.mAdConfiguration.serverVarsPollers) {
                serverVarsPoller.handlePageLoad();
            }
        }
    }

    public static void handleOnPageStop() {
        // Same guard as handlePageLoad, forwarding the stop event instead.
        if (inst != null && inst.mAdConfiguration != null) {
            for (final ServerVariablesPoller serverVarsPoller : inst.mAdConfiguration.serverVarsPollers) {
                serverVarsPoller.handleOnPageStop();
            }
        }
    }

    public static IMAHelper getImaInstance() {
        if (inst != null) {
            // Null before initInstance; after destroy the helper is still returned.
            return inst.imaHelper;
        }

        return null;
    }

    public static boolean checkApplication() {
        // True only when at least one banner area is configured.
        if (inst == null || inst.mAdConfiguration == null || inst.mAdConfiguration.hBannerAreas == null || inst.mAdConfiguration.hBannerAreas.size() == 0) {
            return false;
        } else {
            return true;
        }
    }
}
