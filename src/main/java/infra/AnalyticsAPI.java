/*
 * Sends app analytics to three places: Google Analytics trackers, the Tag Manager data layer, and
 * a JavaScript-enabled WebView page loaded from a configured URL. A single shared instance comes
 * from getInstance. initializeTrackers must run before Google Analytics hits can go out, because
 * until then the default tracker is null and those hits are skipped. Data-layer pushes and WebView
 * events still happen before that point. Most tracking methods build one hit for the tracker, push
 * an event to the data layer, and hand the same parameters to sendToMakoTagManager, which holds
 * them in a queue until the WebView reports that its page has finished. The video hooks inherited
 * from VideoTracker also send stats through a configured statistics URL and ReportGatherVODStat.
 */
package infra;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import base.App;
import base.MakoLogger;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.Analytics.ReportGatherVODStat;
import stuff.Analytics.VideoTracker;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;
import stuff.Video.VideoDetails;

/**
 * Overrides the VideoTracker video hooks, so a VideoTracker reference used by the player sends its
 * play, ad, view and playback-stat events through the same three channels as the screen and event
 * methods.
 */
public class AnalyticsAPI extends VideoTracker
{
    public static final String STAT_PLAY_LABEL = "android|mako-mobile|";
    public static boolean mReportToAnalytics;

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static AnalyticsAPI sInstance = null;
    /**
     * Default tracker, set only by initializeTrackers when the config holds an analytics key.
     * Every use checks it for null.
     */
    private Tracker mGoogleAnalyticsTracker;
    private String mGoogleKey;
    private Context mContext;
    /**
     * Hidden WebView whose loaded page receives tag-manager events. It is never attached to a
     * layout, and it stays null when the config has no tag-manager source.
     */
    private WebView makoTagManagerWebview;
    /**
     * Set by the WebView client once a page finishes loading. Until then, sendToMakoTagManager
     * queues events instead of passing them on.
     */
    boolean makoTagManagerWebviewLoaded;
    /**
     * Pending events, each stored as {"type": eventName, "parameters": {...}}, in arrival order,
     * and replayed in that order after the page loads.
     */
    ArrayList<JSONObject> makoTagManagerQueue = new ArrayList();
    /**
     * Set while the queue is being replayed, so a replay in progress is not started a second time.
     */
    boolean workingOnMakoTagManagerQueue;

    private AnalyticsAPI(Context applicationContext)
    {
        // Whatever context the first getInstance call passes is kept. Keeping an application
        // context avoids holding on to an Activity.
        mContext = applicationContext;
    }

    public static AnalyticsAPI getInstance(Context context)
    {
        // Only the first call builds the instance, so the context given to any later call is
        // ignored.
        if (sInstance == null)
        {
            sInstance = new AnalyticsAPI(context);
        }

        return sInstance;
    }

    //region Tracker Methods

    // Trackers by tracking id
    private Map<String, Tracker> trackers = new HashMap<String, Tracker>();

    public void initializeTrackers(Activity launchActivity)
    {
        // Any failure below is logged and then swallowed, which can leave the default tracker set
        // while the WebView is not.
        try
        {
            // Get default analytics tracker
            mGoogleKey = ConfigDataMakoMobile.getTagInGroup("defaults", "app-analytics-key");
            // Without this key there is no default tracker, and every hit sent through
            // mGoogleAnalyticsTracker is skipped from then on.
            if (mGoogleKey != null)
            {
                mGoogleAnalyticsTracker = GoogleAnalytics.getInstance(mContext).newTracker(mGoogleKey);
                // The library's advertising-id collection and exception reporting are switched on
                // only for this default tracker.
                mGoogleAnalyticsTracker.enableAdvertisingIdCollection(true);
                mGoogleAnalyticsTracker.enableExceptionReporting(true);

                // Register default tracker
                trackers.put(mGoogleKey, mGoogleAnalyticsTracker);

                // Dry run off means hits are really dispatched, not just processed locally.
                GoogleAnalytics.getInstance(mContext).setDryRun(false);

                // Chains onto the existing default handler, so an uncaught exception is reported
                // through the tracker and then still reaches the previous handler.
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
                        mGoogleAnalyticsTracker, // Currently used Tracker.
                        Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
                        mContext)); // Context of the application.
            }

            // mako tag manager
            String makoTagManagerURL = ConfigDataMakoMobile.getTagInGroup("sources", "mako-tag-manager");
            // A missing tag-manager source leaves the WebView null, so every event sent to it
            // stays queued.
            if (makoTagManagerURL != null)
            {
                makoTagManagerWebview = new WebView(mContext);
                // onPageFinished is the only place the loaded flag is set. Queued events wait for
                // this callback.
                makoTagManagerWebview.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        makoTagManagerWebviewLoaded = true;
                    }
                });
                makoTagManagerWebview.getSettings().setJavaScriptEnabled(true);
                // WebView.setWebContentsDebuggingEnabled exists only from KitKat, and here it is
                // also limited to debuggable builds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                {
                    WebView.setWebContentsDebuggingEnabled(true);
                }
                makoTagManagerWebview.setWebChromeClient(new WebChromeClient());
                makoTagManagerWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                makoTagManagerWebview.getSettings().setAllowFileAccess(true);
                makoTagManagerWebview.getSettings().setDomStorageEnabled(true);
                // Placeholders in the configured URL are replaced before loading.
                makoTagManagerURL = DictionaryUtils.replaceDictionaryValues(makoTagManagerURL);
                makoTagManagerWebview.loadUrl(makoTagManagerURL);
            }
        }
        catch (Exception ex)
        {
            MakoLogger.error("ERROR", ex.getMessage());
        }
    }

    /**
     * The event goes to the tracker for trackingId. A null or empty id uses the default tracker.
     * An id not seen before gets a new tracker, which is cached in trackers for later calls.
     */
    public void reportEvent(String category, String action, String label, String value, String price, String trackingId)
    {
        Tracker tracker = mGoogleAnalyticsTracker;
        if (trackingId != null && trackingId.length() > 0)
        {
            if (trackers.containsKey(trackingId))
            {
                tracker = trackers.get(trackingId);
            }
            else
            {
                tracker = GoogleAnalytics.getInstance(mContext).newTracker(trackingId);
                trackers.put(trackingId, tracker);
            }
        }

        // Null arguments become fixed defaults, so the builder never gets null text.
        if (category == null)
            category = "category";

        if (action == null)
            action = "action";

        if (label == null)
            label = "label";

        if (value == null)
            value = "0";

        if (price == null)
            price = "0";


        // value must be an integer string. Text such as "1.5" makes Long.parseLong throw
        // NumberFormatException, which is not caught here.
        Long valueAsLong = Long.parseLong(value);
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(valueAsLong);


        // Only the exact string "0" (including a null price) skips the purchase data. For example,
        // price "0.25" with category "interstitial", action "show" and label "top" adds a product
        // "interstitial show top" at 0.25, quantity 1, with product category "interstitial".
        if (!price.equals("0"))
        {
            // FOR eCommerce ITEMS
            Product product = new Product()
                    .setId(category + " " + action + " " + label)
                    .setName(category + " " + action + " " + label)
                    .setPrice(Double.parseDouble(price))
                    .setQuantity(1);

            // Only these five categories set a product category, and "video_play_ad" maps to
            // "video". Any other category leaves it unset.
            if (category.equals("video_play_ad"))
                product.setCategory("video");

            if (category.equals("interstitial"))
                product.setCategory("interstitial");

            if (category.equals("LiveBox"))
                product.setCategory("LiveBox");

            if (category.equals("FeedRoll"))
                product.setCategory("FeedRoll");

            if (category.equals("articleAds"))
                product.setCategory("articleAds");

            // A fresh random transaction id on every call makes each priced event count as a
            // separate purchase, with revenue equal to the single item's price.
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                    .setTransactionId(UUID.randomUUID().toString())
                    .setTransactionRevenue(Double.parseDouble(price));

            eventBuilder.addProduct(product)
                    .setProductAction(productAction);
        }

        // The builder is complete even without a tracker. When neither a matching nor a default
        // tracker exists, the hit is simply dropped.
        if (tracker != null)
            tracker.send(eventBuilder.build());
    }

    // Until the tag manager page has loaded, the event is stored in the queue instead of being sent
    private void sendToMakoTagManager(String eventName, Map<String, Object> parameters)
    {
        // first, let's generate JSON string from parameters
        JSONObject params = new JSONObject();
        // Only String values are kept. An Integer "value" from the int trackEvent overload, or a
        // null, is left out of the forwarded parameters.
        for (Map.Entry<String, Object> entry : parameters.entrySet())
        {
            if (entry.getValue() instanceof String)
            {
                try
                {
                    params.putOpt(entry.getKey(), entry.getValue());
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                    MakoLogger.error("ERROR", ex.getMessage());
                }
            }
        }
        // Once the page has loaded, earlier queued events are replayed before the current one, so
        // order of arrival is kept.
        if (makoTagManagerWebviewLoaded)
        {
            if (makoTagManagerQueue != null && makoTagManagerQueue.size() > 0 && !workingOnMakoTagManagerQueue)
            {
                workingOnMakoTagManagerQueue = true;
                for (JSONObject eventParams : makoTagManagerQueue)
                {
                    // Queued entries always have "type" and "parameters" because they are built
                    // that way below. The defaults only guard against malformed entries.
                    String eventNameFromQueue = eventParams.optString("type", "Event");
                    JSONObject parametersFromQueue = eventParams.optJSONObject("parameters");
                    if (parametersFromQueue == null)
                        parametersFromQueue = new JSONObject();
                    callFunctionOnMakoTagManagerWebview(eventNameFromQueue, parametersFromQueue);
                }
                // Clearing after the loop keeps replayed events from being sent again on the next
                // call.
                makoTagManagerQueue.clear();
            }
            // The current event is passed on after any replay, or straight away when the queue is
            // empty.
            callFunctionOnMakoTagManagerWebview(eventName, params);
        }
        else
        {
            // The queue is rebuilt here if it was ever set to null, so queuing cannot fail on a
            // null list.
            if (makoTagManagerQueue == null)
                makoTagManagerQueue = new ArrayList();
            // A null name is stored as "Event", matching the default used when replaying.
            if (eventName == null)
                eventName = "Event";

            JSONObject eventParams = new JSONObject();
            try
            {
                eventParams.putOpt("type", eventName);
                eventParams.putOpt("parameters", params);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
                MakoLogger.error("ERROR", ex.getMessage());
            }
            // If building the entry failed, the entry is still added, possibly without a type or
            // parameters. The replay defaults cover that case.
            makoTagManagerQueue.add(eventParams);
        }
    }

    private void callFunctionOnMakoTagManagerWebview(String eventName, JSONObject jsParameters)
    {
        // Turns the parameters into JSON text and URL-encodes it as UTF-8. For example, {"a":"b
        // c"} becomes %7B%22a%22%3A%22b+c%22%7D. If encoding fails, the raw JSON text is kept and
        // the error is logged.
        String jsonAsStringEncoded = jsParameters.toString();
        try
        {
            jsonAsStringEncoded = URLEncoder.encode(jsonAsStringEncoded, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }

    public void trackEvent(String category, String action, String value)
    {
        // The third argument becomes the event label, with value 0, and the hit goes to Google
        // Analytics.
        trackEvent(category, action, value, true);
    }

    public void trackEvent(String category, String action, String value, boolean sendToAnayltics)
    {
        // Numeric event value fixed at 0.
        trackEvent(category, action, value, 0, sendToAnayltics);
    }

    /**
     * track general event
     *
     * @param category - category of event
     * @param action   - action
     * @param label    - label
     * @param value    - value (optional)
     */
    public void trackEvent(String category, String action, String label, int value, boolean sendToAnalytics)
    {
        // Any exception from the tracker or data layer is logged and swallowed, so analytics
        // failures never reach the caller.
        try
        {
            // sendToAnalytics controls only the Google Analytics hit. The data-layer push and the
            // tag-manager event below still happen when it is false.
            if (sendToAnalytics && mGoogleAnalyticsTracker != null)
            {
                MakoLogger.info("Analytics", "track event: Category= " + category + ", Action= " + action + ", Label= " + label);
                // Custom dimension 1 tags every hit from this overload with the session's PZ
                // state, read from App.isPZSession when the hit is sent.
                mGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .setCustomDimension(1, App.isPZSession ? "PZ_Enabled" : "PZ_Disabled")
                        .build());
            }
            DataLayer dataLayer = TagManager.getInstance(mContext).getDataLayer();
            // Category, action and label form the shared parameter set for the data layer and the
            // tag-manager WebView.
            Map<String, Object> parameters = DataLayer.mapOf("category", category, "action", action, "label", label);
            dataLayer.pushEvent("analyticsEvent", parameters);
            sendToMakoTagManager("analyticsEvent", parameters);
        }
        catch (Exception ex)
        {
            MakoLogger.error("ERROR", ex.getMessage());
        }

    }

    public void trackEvent(String category, String action, String label, HashMap<String, String> properties)
    {
        try
        {
            // The extra properties are not part of this Google Analytics hit. They go only into
            // the data-layer and WebView parameters.
            if (mGoogleAnalyticsTracker != null)
            {
                mGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            }
            DataLayer dataLayer = TagManager.getInstance(mContext).getDataLayer();


            Map<String, Object> parameters = DataLayer.mapOf("category", category, "action", action, "label", label);
            if (properties != null)
            {
                try
                {
                    // Properties are merged on top of the base keys, so a property named "label"
                    // replaces the label. A null key throws inside the inner try, which stops the
                    // merge, but the event below is still pushed.
                    for (Map.Entry entryInMap : properties.entrySet())
                    {
                        Object key = entryInMap.getKey();
                        parameters.put(key.toString(), entryInMap.getValue());
                    }
                }
                catch (Exception e)
                {
                    MakoLogger.error("ERROR", e.getMessage());
                }

            }
            dataLayer.pushEvent("analyticsEvent", parameters);
            sendToMakoTagManager("analyticsEvent", parameters);

        }
        catch (Exception ex)
        {
            MakoLogger.error("ERROR", ex.getMessage());
        }
    }

    public void trackEvent(String category, String action, String label, int value)
    {
        try
        {
            if (mGoogleAnalyticsTracker != null)
            {
                mGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .setValue(value)
                        .build());
            }

            DataLayer dataLayer = TagManager.getInstance(mContext).getDataLayer();
            // Only this overload puts "value" in the data layer. sendToMakoTagManager drops it
            // because it is an Integer and not a String.
            Map<String, Object> parameters = DataLayer.mapOf("category", category, "action", action, "label", label, "value", value);
            dataLayer.pushEvent("analyticsEvent", parameters);
            sendToMakoTagManager("analyticsEvent", parameters);

        }
        catch (Exception ex)
        {
            MakoLogger.error("ERROR", ex.getMessage());
        }
    }

    /**
     * track screen by vcm_id
     *
     * @param vcmId      - vcm id of page
     * @param screenName - screen name
     * @param section    - section of apge
     * @param partner    - partner of page
     */
    public void trackScreenByVcmId(String vcmId, String screenName, String section, String partner)
    {
        // Screens whose vcm id has no analytics config are not reported anywhere, not even to the
        // data layer.
        JSONObject analyticsJsonForLobby = ConfigDataMakoMobile.getAnalyticsConfigForLobby(vcmId);
        if (analyticsJsonForLobby == null)
            return; // no analytics
        try
        {
            // The config's "account" field picks the tracker. A missing field throws
            // JSONException, which is logged, and the screen is not tracked.
            String accountCode = analyticsJsonForLobby.getString("account");
            Tracker tracker = trackers.get(accountCode);
            // A tracker created here gets advertising-id collection and exception reporting, but
            // it is not added to trackers.
            if (tracker == null)
            {
                tracker = GoogleAnalytics.getInstance(mContext).newTracker(accountCode);
                tracker.enableAdvertisingIdCollection(true);
                tracker.enableExceptionReporting(true);
            }

            this.trackScreen(mContext, screenName, section, partner, tracker);

        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
            MakoLogger.error("ERROR", ex.getMessage());
        }
    }

    /**
     * track screen
     *
     * @param screenName - screen name
     * @param section    - section url. like /qEPJ/SD/
     * @param partner    - partner name;
     */
    public void trackScreen(Context context, String screenName, String section, String partner)
    {
        // Uses the default tracker. If initializeTrackers found no key, only the data layer and
        // WebView receive the screen.
        trackScreen(context, screenName, section, partner, mGoogleAnalyticsTracker);
    }

    public void trackScreen(Context context, String screenName, String section, String partner, Tracker tracker)
    {
        // Adds a leading slash where missing and joins screen, section and partner. For example,
        // "Home", "news/?id=1" and "Partner=X" give "/Home/news/?id=1&Partner=X". An empty section
        // with the same partner gives "/Home?Partner=X".
        if (section == null || section.length() <= 0)
            section = "";
        else
        {
            if (section.charAt(0) != '/')
                section = "/" + section;
        }

        // screenName must not be null. Its length is read with no null check, so a null throws
        // NullPointerException here.
        if (screenName.length() > 0)
        {
            if (screenName.charAt(0) != '/')
                screenName = "/" + screenName;
        }

        String screenNameToReport = screenName + section;
        if (partner != null && partner.length() > 0)
        {
            // The "?" check looks only at section. A "?" inside screenName still leads to a second
            // "?".
            if (section.contains("?"))
                screenNameToReport += "&" + partner;
            else
                screenNameToReport += "?" + partner;

        }
        if (tracker != null && screenNameToReport != null)
        {
            // The screen name is set on the tracker and stays in effect for later hits sent
            // through it.
            tracker.setScreenName(screenNameToReport);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }

        DataLayer dataLayer = TagManager.getInstance(context).getDataLayer();
        // The data layer gets the slash-prefixed screen name and the normalized section as "url",
        // with partner passed unchanged.
        Map<String, Object> parameters = DataLayer.mapOf("screenName", screenName, "url", section, "partner", partner);
        dataLayer.pushEvent("openScreen", parameters);
        sendToMakoTagManager("openScreen", parameters);

    }

    /**
     * Track video play ad
     *
     * @param videoDetails - video details of the video the ad plays for
     * @param partnerName  Optional param. Partner name
     */
    @Override
    public void trackVideoPlayAD(VideoDetails videoDetails, String partnerName)
    {
        // The label is "guid|relativeVideoUrl|adUrl". String.format writes any null part as the
        // text "null".
        String label = String.format("%s|%s|%s", videoDetails.getGuid(),videoDetails.getRelativeVideoUrl(), videoDetails.getAdUrl());
        // The three-argument trackEvent sends this string as the label, with value 0.
        trackEvent("mako mobile player", "Play Ad", label);

        DataLayer dataLayer = TagManager.getInstance(mContext).getDataLayer();
        // Pushed under "videoPlayAd", with partnerName as "referrer". "vcm_id" carries the video
        // guid.
        Map<String, Object> parameters = DataLayer.mapOf("referrer",partnerName, "videoUrl", videoDetails.getVideoUrl(),
                "adUrl", videoDetails.getAdUrl(),
                "vcm_id", videoDetails.getGuid(), "title", videoDetails.getTitle(),
                "subtitle", videoDetails.getSubtitle(), "relativeVideoUrl", videoDetails.getRelativeVideoUrl(),
                "iu", videoDetails.getIU());
        dataLayer.pushEvent("videoPlayAd", parameters);
        sendToMakoTagManager("videoPlayAd", parameters);
    }

    /**
     * Track video play
     *
     * @param videoDetails - video details of video
     * @param partnerName  Optional param. Partner name
     */
    @Override
    public void trackVideoPlay(VideoDetails videoDetails, String partnerName)
    {
        // Same format as the ad label, except that the third part is the video URL, not the ad
        // URL.
        String label = String.format("%s|%s|%s", videoDetails.getGuid(),videoDetails.getRelativeVideoUrl(), videoDetails.getVideoUrl());

        trackEvent("mako mobile player", "Play", label);

        DataLayer dataLayer = TagManager.getInstance(mContext).getDataLayer();
        // The parameters match trackVideoPlayAD but are pushed as "videoPlay", so the two are told
        // apart only by event name.
        Map<String, Object> parameters = DataLayer.mapOf("referrer",partnerName, "videoUrl", videoDetails.getVideoUrl(),
                "adUrl", videoDetails.getAdUrl(),
                "vcm_id", videoDetails.getGuid(), "title", videoDetails.getTitle(),
                "subtitle", videoDetails.getSubtitle(), "relativeVideoUrl", videoDetails.getRelativeVideoUrl(),
                "iu", videoDetails.getIU());
        dataLayer.pushEvent("videoPlay", parameters);
        sendToMakoTagManager("videoPlay", parameters);
    }

    /**
     * Track video views for gathering video views. Added as custom event to google tag manager
     *
     * @param videoDetails
     */
    @Override
    public void trackVideoViews(VideoDetails videoDetails)
    {
        // This goes only to the data layer and the WebView. No Google Analytics hit is sent here.
        DataLayer dataLayer = TagManager.getInstance(mContext).getDataLayer();
        Map<String, Object> parameters = DataLayer.mapOf(
                "videoUrl", videoDetails.getVideoUrl(),
                "vcm_id", videoDetails.getGuid(), "title", videoDetails.getTitle(),
                "subtitle", videoDetails.getSubtitle(), "relativeVideoUrl", videoDetails.getRelativeVideoUrl(),
                "iu", videoDetails.getIU());
        dataLayer.pushEvent("videoForPlayer", parameters);
        sendToMakoTagManager("videoForPlayer", parameters);

        // send to VOD gathering
        String urlTemplate = ConfigDataMakoMobile.getTagInGroup("sources", "video-click-statistics-metrics");
        // The statistics request needs both a configured URL template and a video guid. Without
        // either one, only the events above are sent.
        if (urlTemplate != null && videoDetails.getGuid() != null)
        {
            urlTemplate = urlTemplate.replace("%VIDEO_GUID%", videoDetails.getGuid());
            // A missing channel id replaces %CHANNEL_GUID% with an empty string, so no token is
            // left in the URL.
            if (videoDetails.getChannelID() != null)
                urlTemplate = urlTemplate.replace("%CHANNEL_GUID%", videoDetails.getChannelID());
            else
                urlTemplate = urlTemplate.replace("%CHANNEL_GUID%", "");

            // The request is sent without waiting, and both callbacks are empty, so its result and
            // any failure are ignored.
            Utils.getStringAsync(urlTemplate, mContext, ConfigDataMakoMobile.replacePlaceholders, new AsyncHTTPStringResponseHandler()
            {
                @Override
                public void onSuccess(String responseBody)
                {
                }

                @Override
                public void onFailure(String error)
                {

                }
            });
        }


    }

    /**
     * Reports one playback stat through ReportGatherVODStat, then sends a flat string map of the
     * same playback to the data layer as "video". details and videoUrl must be non-null, because
     * the steps after the report call methods on them.
     */
    @Override
    public void trackGatherVODStat(VideoDetails details, String session, int playbackTime, int timeframe, String videoUrl)
    {
        String gvoUrl = ConfigDataMakoMobile.getTagInGroup("sources", "report-video-stats-service");
        // For live streams, playbackTime is zeroed before both the report and the "duration"
        // field.
        if (details != null && details.isLiveStream())
            playbackTime = 0;

        ReportGatherVODStat.report(gvoUrl, ConfigDataMakoMobile.replacePlaceholders, ConfigDataMakoMobile.sDeviceID, mContext,
                details, videoUrl, session, playbackTime, timeframe, true,"",null);

        JSONObject eventParams = new JSONObject();
        try
        {
            // putOpt skips null values, so a missing guid, title or similar field leaves its key
            // out and does not write null.
            eventParams.putOpt("vcmId", details.getGuid());
            eventParams.putOpt("channelId", details.getChannelID());
            eventParams.putOpt("title", details.getTitle());
            eventParams.putOpt("cdn", "");
            eventParams.putOpt("user_id", ConfigDataMakoMobile.sDeviceID);
            eventParams.putOpt("session_id", session);
            eventParams.putOpt("platform", "android-IL");
            eventParams.putOpt("video_type", "Short");
            eventParams.putOpt("video_is_paid", "free");
            eventParams.putOpt("duration", playbackTime);
            eventParams.putOpt("description", details.getSubtitle());

            // URL-valued fields are URL-encoded so they go out as plain strings. Missing picture
            // and page URLs become empty, and then the filter below drops them.
            eventParams.putOpt("picUrlI", (details.getPicUrl() == null) ? "" : URLEncoder.encode(details.getPicUrl(), "UTF-8"));
            eventParams.putOpt("makoUrl", (details.getRelativeVideoUrl() == null) ? "" : URLEncoder.encode(details.getRelativeVideoUrl(), "UTF-8"));
            eventParams.putOpt("ContentPaidorFree", "Free Item");
            eventParams.putOpt("UserPayingOrFree", "Regular User");
            eventParams.putOpt("isPaidContent", "false");
            eventParams.putOpt("isPayingUser", "false");
            eventParams.putOpt("isLive", details.isLiveStream() ? "true" : "false");


            eventParams.putOpt("videoUrl", URLEncoder.encode(videoUrl, "UTF-8"));
            eventParams.putOpt("bandwidth", "0");
            eventParams.putOpt("timeframe", timeframe);
            eventParams.putOpt("iu", details.getIU());
        }
        catch (JSONException ex)
        {
            // A failure partway through leaves only the keys written so far, and those are still
            // forwarded.
            MakoLogger.error("ERROR", ex.getMessage());
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());

        }

        HashMap<String, Object> eventParamsAsMap = new HashMap<String, Object>();
        Iterator<String> keyIterator = eventParams.keys();
        // Copies the JSON into a map, reading every value through getString, so numbers such as
        // duration 0 become "0". Empty values and values beginning with "%", such as "%TOKEN%",
        // are left out.
        while (keyIterator.hasNext())
        {
            String key = null;
            try
            {
                key = keyIterator.next();
                String value = eventParams.getString(key);
                if (value != null && value.length() > 0 && !value.startsWith("%"))
                {
                    eventParamsAsMap.put(key, value);
                }
            }
            catch (Exception e)
            {
                MakoLogger.error("ERROR", e.getMessage());
            }
        }


        DataLayer dataLayer = TagManager.getInstance(mContext).getDataLayer();
        // Every value in this map is a String, so sendToMakoTagManager forwards all of them.
        dataLayer.pushEvent("video", eventParamsAsMap);
        sendToMakoTagManager("video", eventParamsAsMap);
    }


    /**
     * Reads the interval from the "defaults" config group, with a separate tag for live streams. A
     * missing or non-numeric tag throws NumberFormatException to the caller.
     */
    @Override
    public int getVODStatReportInterval(boolean isLive)
    {
        if (isLive)
            return Integer.parseInt(ConfigDataMakoMobile.getTagInGroup("defaults", "live-video-stats-interval"));
        return Integer.parseInt(ConfigDataMakoMobile.getTagInGroup("defaults", "video-stats-interval"));
    }

    /*
     * track video fallback
     * @param videoGuid video guid
     * @param url video url
     * @param cause - cause of fallback
     */
    public void trackFallback(String videoGuid, String url, String cause)
    {
        // send google tracking
        String label = cause + "|" + videoGuid + "|" + url;
        // The label is "cause|videoGuid|url", for example "manifestError|<guid>|<url>" for
        // FallbackCause.MANIFEST_ERROR. The hit is skipped when there is no default tracker.
        if (mGoogleAnalyticsTracker != null)
        {
            mGoogleAnalyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(Category.FALLBACK_CATEGORY)
                    .setAction(Action.VIDEO_FALLBACK)
                    .setLabel(label)
                    .build());
        }

        DataLayer dataLayer = TagManager.getInstance(mContext).getDataLayer();
        // The data-layer event carries cause, URL and guid as separate fields, not the joined
        // label.
        Map<String, Object> parameters = DataLayer.mapOf("fallbackCause", cause, "videoUrl", url, "vcm_id", videoGuid);
        dataLayer.pushEvent("videoFallback", parameters);
        sendToMakoTagManager("videoFallback", parameters);
    }

    /**
     * The commercial-dot helpers all use the three-argument trackEvent, so their label argument
     * becomes the event label with value 0.
     */
    public void trackCommercialDoteIsShown()
    {
        trackEvent(Category.COMMERCIAL_DOT, Action.COMMERCIAL_DOT_IS_SHOWN, "");
    }

    public void trackCommercialDotOpened()
    {
        trackEvent(Category.COMMERCIAL_DOT, Action.COMMERCIAL_DOT_OPENED, "");
    }

    public void trackCommercialDotDfpItemIsShown(String label)
    {
        trackEvent(Category.COMMERCIAL_DOT, Action.COMMERCIAL_DOT_DFP_ITEM_IS_SHOWN, label);
    }

    public void trackCommercialDotItemIsShown(String label)
    {
        trackEvent(Category.COMMERCIAL_DOT, Action.COMMERCIAL_DOT_ITEM_IS_SHOWN, label);
    }

    public void trackCommercialDotDfpItemClicked(String label)
    {
        trackEvent(Category.COMMERCIAL_DOT, Action.COMMERCIAL_DOT_DFP_ITEM_CLICKED, label);
    }

    public void trackCommercialDotItemClicked(String label)
    {
        trackEvent(Category.COMMERCIAL_DOT, Action.COMMERCIAL_DOT_ITEM_CLICKED, label);
    }

    public void trackCommercialDotIsDismissed()
    {
        // A dismissal always uses the fixed label "DragAndDrop".
        trackEvent(Category.COMMERCIAL_DOT, Action.COMMERCIAL_DOT_IS_DISMISSED, "DragAndDrop");
    }
    //endregion

    //region Categories
    public class Category
    {
        /**
         * Category names for Google Analytics events. FALLBACK_CATEGORY and PLAYER are separate
         * constants even though trackFallback and the video play methods both report in the player
         * area.
         */
        public static final String MAKO_APPLICATIONS = "Mako's Applications";
        public static final String APP_NAV_BAR = "AppNavBar";
        public static final String PROMO_ITEMS = "Promo Locations";
        public static final String FALLBACK_CATEGORY = "Player";
        public static final String FEEDROLL = "FeedrollViewability";
        public static final String HP_SCROLL = "HP Activity Segments";
        public static final String LIGHT_BOX = "LightBox";
        public static final String PLAYER = "mako mobile player";
        public static final String SEARCH = "Search";
        public static final String COMMERCIAL_DOT = "CommercialDot";
        public static final String CLICK_PUSH_NOT = "Push notifications Settings";
        public static final String STORIES = "Stories";
        public static final String RATE_APP = "Rate App";
        public static final String SHARE = "Social";
        public static final String SPECIAL_BTN = "SpecialButton";
        public static final String HEADER = "Mobile Header Clicks";
    }
    //endregion

    //region Actions
    public class Action
    {
        /**
         * Action names used with Category. Several share plain text such as "Play" or "Click", so
         * a report is identified by category and action together.
         */
        public static final String COMMERCIAL_DOT_DFP_ITEM_CLICKED = "MenuItemClickDFP";
        public static final String COMMERCIAL_DOT_DFP_ITEM_IS_SHOWN = "MenuItemImpressionDFP";
        public static final String COMMERCIAL_DOT_ITEM_CLICKED = "MenuItemClick";
        public static final String COMMERCIAL_DOT_ITEM_IS_SHOWN = "MenuItemImpression";
        public static final String COMMERCIAL_DOT_IS_SHOWN = "MenuImpression";
        public static final String COMMERCIAL_DOT_OPENED = "Open";
        public static final String COMMERCIAL_DOT_IS_DISMISSED = "Delete";
        public static final String SEARCH_ITEM = "Searching Terms";
        public static final String LIGHT_BOX_OPEN = "open";
        public static final String LIGHT_BOX_SWIPE = "swipe";
        public static final String LIGHT_BOX_SHARE = "lightbox_share";
        public static final String VIDEO_FALLBACK = "Video Link Fallback";
        public static final String CLOSE_PICTURE_IN_PICTURE = "Close picture in picture";
        public static final String OPEN_PICTURE_IN_PICTURE = "Open picture in picture";
        public static final String CLOSE_CHANNELS = "Close channels";
        public static final String OPEN_CHANNELS = "Open channels";
        public static final String UNREGISTER_FROM_PUSH = "Off";
        public static final String REGISTER_TO_PUSH = "On";
        public static final String STORIES_SHOW_SLIDE = "Show Slide";
        public static final String STORIES_SWIPE_UP = "Swipe";
        public static final String STORIES_CHANNEL_CLICKED = "Click Channel";
        public static final String STORIES_CLICK_LINK = "Click Link";
        public static final String STORIES_DURATION = "Duration";
        public static final String OPEN_NAV_BAR = "Open Main";
        public static final String CLOSE_NAV_BAR = "Close Main";
        public static final String PLAY_AD = "Play Ad";
        public static final String PLAY = "Play";
        public static final String FEEDROLL_STARTED = "FeedrollStarted";
        public static final String LAUNCH_APP = "Launch App";
        public static final String DOWNLOAD_APP = "Download App";
        public static final String SHARE_FROM_JS_BRIDGE = "JS Bridge Share";
        public static final String SPECIAL_BTN_CLICKED = "Click Button";
        public static final String HEADER_SHARE_BTN_CLICKED = "SocialEvents";
        public static final String HEADER_BACK_BTN_CLICKED = "Back Button";
        public static final String SHARE_FROM_ARTICLE = "Article Strip Share";
        public static final String SHARE_FROM_TEEZER = "Teaser Share";
        public static final String PROMO_ITEMS_CLICKED = "Click";
    }
    //endregion

    //region Partners
    public class Partner
    {
        /**
         * Partner values are passed into trackScreen. Some hold %LOBBY%, %SECTION%, %SEARCH_STR%
         * or %PAGE_NUM% tokens that nothing in this class replaces.
         */
        public static final String OPEN_ARTICLE = "Partner=Lobby_%LOBBY%_Section_%SECTION%";
        public static final String OPEN_CHANNEL = "Partner=AppOrdering";
        public static final String NEWS_FLASH = "Partner=NewsflashLobby";
        public static final String NEV_BAR = "Partner=AppNavBar";
        public static final String SPECIAL_BTN = "Partner=AppNavBar";
        public static final String NEWS_FLASH_BTN = "Partner=NewsflashBtn";
        public static final String MID_STORIES = "MidStories";
        public static final String STICKEY_STORIES = "StickyStories";
        public static final String REFRESH_PAGE = "Partner=RefreshPage";
        public static final String OPEN_FROM_PUSH = "Partner=PushNot";
        public static final String SEARCH_PAGE = "Partner=SearchResults";
        public static final String UPDATE_PAGE = "Partner=LastUpdate";
        public static final String OPEN_FROM_SCHEME = "Partner=Scheme";
        public static final String MENU_BUTTONS = "Partner=MenuButtons";
        public static final String CHANNEL_HEADER = "Partner=ChannelHeader";
        public static final String SEARCH_RESULT = "%SEARCH_STR%_Page_%PAGE_NUM%";
    }

    /**
     * Values meant as the cause argument of trackFallback. They become the first part of its label
     * and the "fallbackCause" field.
     */
    public class FallbackCause
    {
        public static final String MANIFEST_ERROR = "manifestError";
        public static final String PLAYBACK_FAILED = "playbackFailedOnTime";
    }
    //endregion

    //region Screens
    public class Screens
    {
        /**
         * Screen names for trackScreen, which adds a leading slash to each one, so WEBVIEW is
         * reported as "/Webview".
         */
        public static final String WEBVIEW = "Webview";
        public static final String EXTERNAL_WEBVIEW = "Outbound";
        public static final String LOBBY_ACTIVITY = "LobbyActivity";
        public static final String FAVORITES = "Favorites";
        public static final String SKOOPER = "Skooper";
        public static final String SEARCH = "Search";
        public static final String PUSH_NOTIFICATIONS = "NotificationsSettings";
        public static final String SCHEME = "Scheme";
        public static final String HOMEPAGE = "Homepage";
    }
    //endregion
}
