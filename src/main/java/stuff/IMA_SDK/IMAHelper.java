/*
 * Fetches and plays IMA video ads over a player reached through IVideoPlayerCallbacks, in two
 * modes: one ad request per call (requestAd, or the public requestSingleAd), and a pod mode that
 * keeps requesting single ads until a timed TV break runs out
 * (presentSingleAdsForDurationOfBreak). Each request builds an ad tag URL by filling placeholders
 * and hands it to the shared AdsLoader. Results come back through this object's own listener
 * methods: onAdsManagerLoaded initialises the manager, onAdEvent starts playback, drives content
 * pause and resume, and advances the pod, and onAdError either schedules the next pod ad or ends
 * ads. The display container and loader must exist before a request, and are built when a new ad
 * UI view is found. Pod position, break end time and timeout flags are shared between the request
 * methods and the callbacks.
 */
package stuff.IMA_SDK;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import base.MakoLogger;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.jalnovan.makocore.R;
import com.welredor.android.Welredor;

import infra.ConfigDataMakoMobile;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.AdLib.AdsConfiguration;
import stuff.Utils.DictionaryUtils;

public class IMAHelper implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener {

    protected AdsLoader mAdsLoader;
    protected AdsManager mAdsManager;
    protected IVideoPlayerCallbacks mVideoPlayerCallbacks;
    protected AdDisplayContainer mContainer;

    /**
     * Set on STARTED and cleared on COMPLETED, ALL_ADS_COMPLETED, timeout and activityClosed;
     * mIsAdPlaying is also toggled by PAUSED and RESUMED.
     */
    protected boolean mIsAdStarted;
    protected boolean mIsAdPlaying;

    protected ImaSdkFactory mSdkFactory;
    protected ImaSdkSettings mSdkSettings;

    private Context mContext;
    /**
     * Pending only between contentCompleted and the next ad event; while set, onAdEvent cancels it
     * and drops that event.
     */
    private Timer mFailedToRequestAdTimer;
    private TimerTask mFailedToRequestAdTimerTask;
    /**
     * The view found under R.id.adUIContainer; finding a different instance rebuilds the display
     * container and the loader.
     */
    ViewGroup adUIContainer;
    private String clickUrl;

    /**
     * Timeout guard pair: adTimeout makes onAdEvent and onAdsManagerLoaded ignore late SDK
     * responses once the timeout has fired.
     */
    protected boolean adServerResponded = false;
    protected boolean adTimeout = false;
    /**
     * Incremented on each requestAd so that a delayed timeout only acts if no newer request was
     * made meanwhile.
     */
    private int adRequestCount = 0;
    /**
     * Break number and position within it, substituted into tags; requestNextAd advances posInPod
     * by one per ad.
     */
    private int pod = 0;
    private int posInPod = 0;
    /**
     * Selects pod handling in onAdEvent and onAdError; set by the private requestSingleAd and
     * cleared when requestNextAd ends the break.
     */
    private boolean inPod = false;
    /**
     * Ensures adReplaceStarted is reported only once per break, not once per ad.
     */
    private boolean podStarted = false;
    /**
     * Epoch milliseconds at which the break ends, already reduced by the configured end margin.
     */
    private long podEndTime;
    /**
     * Set by onAdError so a following CONTENT_RESUME_REQUESTED does not request a second next ad
     * on top of the delayed one the error handler schedules.
     */
    private boolean podError;
    /**
     * key=value& string built once per break and URL-encoded into %cust_params% for every pod
     * request.
     */
    private String podCustParamsStr = "";
    private long podTimestamp;
    /**
     * Ad unit returned by parseAdData, substituted raw for %iu% in pod tags.
     */
    private String singleAdUnitId = "";

    public IMAHelper(Context context) {
        MakoLogger.debug("Ads Player", "IMAHelper");
        mContext = context;
        mSdkFactory = ImaSdkFactory.getInstance();

    }

    protected void createAdsLoader() {
        MakoLogger.debug("Ads Player", "createAdsLoader");

        // The loader is bound to mContainer, so createAdDisplayContainer must build the container
        // first, as it does before calling this.
        mAdsLoader = mSdkFactory.createAdsLoader(mContext, getImaSdkSettings(), mContainer);

        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);
    }

    protected void createAdDisplayContainer() {

        mContainer = ImaSdkFactory.createAdDisplayContainer(adUIContainer, mVideoPlayerCallbacks);

        createAdsLoader();
    }

    /**
     * The new context is stored only when a manager exists, and takes effect at the next
     * createAdsLoader.
     */
    public void resetImaSDK(Context context)
    {
        if(mAdsManager!=null)
        {
            mContext = context;
            mAdsManager.destroy();

        }
    }
    /**
     * Created once and reused by every later loader; "he" sets the SDK UI language to Hebrew.
     */
    protected ImaSdkSettings getImaSdkSettings() {
        MakoLogger.debug("Ads Player", "getImaSdkSettings");
        if (mSdkSettings == null) {
            mSdkSettings = mSdkFactory.createImaSdkSettings();
            mSdkSettings.setLanguage("he");
        }
        return mSdkSettings;
    }

    /**
     * If any step throws, the exception is logged and the request is returned without an ad tag
     * URL.
     */
    protected AdsRequest buildAdsRequest(ViewGroup layout, String adData, String videoid, Welredor welredor, boolean isLive) {

        MakoLogger.debug("Ads Player", "buildAdsRequest");
        AdsRequest request = mSdkFactory.createAdsRequest();
        try {

            DictionaryUtils.putValue("%pod%", String.valueOf(pod));
            DictionaryUtils.putValue("%ppos%", String.valueOf(posInPod));
            // Math.abs keeps the remaining break time positive after podEndTime has passed; e.g.
            // podEndTime 30000 ms ahead gives "30000".
            DictionaryUtils.putValue("%max_ad_duration%",String.valueOf(Math.abs(podEndTime-new Date().getTime())));

            String genericTag;
            Bundle adParams = new Bundle();
            // parseAdData fills adParams and returns the ad unit tag, which may be null and is
            // then replaced by the area default below.
            genericTag = stuff.AdLib.AdsManager.parseAdData(adData, adParams, isLive);
            String AdArea;
            AdArea = stuff.AdLib.AdsManager.getAreaFromAdData(genericTag, adParams);
            String params = "";
            boolean addPos = true;
            // makoHN values are joined with commas, keeping a trailing comma, e.g. [a,b] gives
            // "makoHN=a,b,&"; any other key gives key=value&, and a "pod" key turns off the pod
            // insertion further down.
            for (String key : adParams.keySet())
            {
                if (key.equals("makoHN"))
                    {
                    String[] values = adParams.getStringArray(key);
                    if (values != null && values.length > 0) {
                        params += key + "=";
                        for (String s : values) {
                            params += s + ",";
                        }
                        params += "&";
                    }
                } else {
                    if(key.equals("pod"))
                    {
                        addPos = false;
                    }
                    params += key + "=" + adParams.getString(key) + "&";
                }

            }
            if(welredor != null && welredor.getCurrentSegments().size() > 0)
                params += "&welredor=" + welredor.getCurrentSegments().toString().replace("[", "").replace("]","").replace(" ","");

            JSONObject areaConfig = stuff.AdLib.AdsManager.getBannerInfo(AdArea, "preroll");


            if (genericTag == null)
                genericTag = areaConfig.getString("defaultBannerCat");

            //replace tree name if exist
            if (stuff.AdLib.AdsManager.treeName != null)
            {
                String tempIu = "";
                String[] iuSplit = genericTag.split("/");
                iuSplit[2] = stuff.AdLib.AdsManager.treeName;

                for (int i = 0, len = iuSplit.length; i < len; i++) {
                    tempIu += iuSplit[i] + "/";
                }

                genericTag=tempIu;
            }

            //get force replace iu if defined
            if(!areaConfig.isNull("force_replace_iu"))
                genericTag = areaConfig.getString("force_replace_iu");

            String adUrl = areaConfig.getString("inline_call_url");

            if(genericTag!=null){
                // %iu% and %cust_params% are URL-encoded before substitution; %vidId% is inserted
                // as given.
                adUrl = adUrl.replace("%iu%",URLEncoder.encode(genericTag,"UTF-8")).replace("%cust_params%",URLEncoder.encode(params,"UTF-8")).replace("%vidId%",videoid);

            }

            // custParamsIndex + 12 is just past "cust_params=" (11 characters plus '='), so the
            // encoded pod, ppos and max_ad_duration pairs are prefixed to the existing value; e.g.
            // "cust_params=a%3D1" becomes
            // "cust_params=pod%3D0%26ppos%3D0%26max_ad_duration%3D5000%26a%3D1".
            if (addPos) {
                int custParamsIndex = adUrl.indexOf("cust_params");
                if (custParamsIndex > 0) {
                    String addStr = "pod%3D" + String.valueOf(pod) + "%26" +
                            "ppos%3D" + String.valueOf(posInPod) + "%26" +
                            "max_ad_duration%3D" + String.valueOf(Math.abs(podEndTime - new Date().getTime())) + "%26";

                    adUrl = adUrl.substring(0, custParamsIndex + 12) + addStr + adUrl.substring(custParamsIndex + 12, adUrl.length());
                }
            }

            request.setAdTagUrl(adUrl);
        } catch (Exception e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
        // Needs mVideoPlayerCallbacks already set, which requestAd does before building.
        request.setContentProgressProvider(mVideoPlayerCallbacks.getContentProgressProvider());
        return request;

    }

    public void requestAd(IVideoPlayerCallbacks playerCallbacks, ViewGroup layout, String adData,String videoid, Welredor welredor, boolean isLive) {
        MakoLogger.debug("Ads Player", "requestAd");

        mVideoPlayerCallbacks = playerCallbacks;

        // Only one manager is kept; the previous one is destroyed before its replacement loads.
        if(mAdsManager != null)
            mAdsManager.destroy();

        ViewGroup tmp = (ViewGroup)layout.findViewById(R.id.adUIContainer);
        if(tmp != null && (adUIContainer == null || adUIContainer != tmp))
        {
            adUIContainer=tmp;
            createAdDisplayContainer();
        }

        // Request basic ads from VAST tag
        mAdsLoader.requestAds(buildAdsRequest(layout, adData, videoid, welredor, isLive));

        // A timeout runs only when use_ads_timeout is "true" and ads_timeout is present;
        // ads_timeout is parsed as whole seconds.
        final String uAd = ConfigDataMakoMobile.getTagInGroup("defaults", "use_ads_timeout");
        final String sAd = ConfigDataMakoMobile.getTagInGroup("defaults", "ads_timeout");

        adServerResponded = false;
        adTimeout = false;
        final int requestNumber = ++adRequestCount;

        if (uAd != null && sAd != null && uAd.equals("true")) {
            final int timeoutSeconds = Integer.parseInt(sAd);
            // Posted on the layout's message queue; when it fires for the newest request with no
            // response yet, later SDK callbacks are muted, the manager is destroyed and
            // onAdError(null) ends ads as a failure.
            layout.postDelayed(new Runnable() {
                @Override public void run() {
                    if (requestNumber == adRequestCount && !adServerResponded) {
                        adTimeout = true;
                        MakoLogger.debug("ads timeout " + timeoutSeconds + " seconds since ad request");
                        mIsAdStarted = false;
                        mIsAdPlaying = false;
                        if (mAdsManager != null)
                            mAdsManager.destroy();
                        onAdError(null);
                    }
                }
            }, timeoutSeconds * 1000);
        }
    }

    /**
     * Uses the caller's adData as the tag template, and builds the display container and loader if
     * the ad UI view changed.
     */
    private AdsRequest buildPodsRequest(IVideoPlayerCallbacks playerCallbacks, ViewGroup layout, String adData) {

        MakoLogger.debug("Ads Player", "buildPodsRequest");

        mVideoPlayerCallbacks = playerCallbacks;

        ViewGroup tmp = (ViewGroup)layout.findViewById(R.id.adUIContainer);
        if(tmp != null && (adUIContainer == null || adUIContainer != tmp))
        {
            adUIContainer=tmp;
            createAdDisplayContainer();
        }

        AdsRequest request = mSdkFactory.createAdsRequest();
        try {
            boolean addPos = true;
            // A template carrying %pod% gets its position by replacement, so the cust_params
            // insertion is skipped.
            if(adData.contains("%pod%"))
                addPos = false;

            // %RANDOM_NUMBER% and "%5btimestamp" each get a random 0 to 999999; %AD_DURATION% is
            // the remaining break time without Math.abs, so it is negative once podEndTime has
            // passed.
            adData = adData.replace("%cust_params%", URLEncoder.encode(podCustParamsStr,"UTF-8")).replace("%timestamp%",String.valueOf(podTimestamp)).replace("%pod%",String.valueOf(pod)).replace("%position_in_pod%",String.valueOf(posInPod)).replace("%iu%", singleAdUnitId).replace("%RANDOM_NUMBER%", String.valueOf((int)(Math.random() * 1000000))).replace("%5btimestamp", String.valueOf((int)(Math.random() * 1000000))).replace("%AD_DURATION%",String.valueOf(podEndTime - new Date().getTime()));

            if (addPos) {
                int custParamsIndex = adData.indexOf("cust_params");
                if (custParamsIndex > 0) {
                    String addStr = "pod%3D" + String.valueOf(pod) + "%26" +
                            "ppos%3D" + String.valueOf(posInPod) + "%26" +
                            "max_ad_duration%3D" + String.valueOf(podEndTime - new Date().getTime()) + "%26";

                    // Same insertion just past "cust_params=" as in buildAdsRequest.
                    adData = adData.substring(0, custParamsIndex + 12) + addStr + adData.substring(custParamsIndex + 12, adData.length());
                }
            }

            request.setAdTagUrl(adData);
        } catch (Exception e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
        return request;

    }
    /**
     * Same placeholder filling as above, but the template is the configured ad_pod_url and a
     * content progress provider is attached.
     */
    private AdsRequest buildPodsRequest() {

        MakoLogger.debug("Ads Player", "buildPodsRequest");

        AdsRequest request = mSdkFactory.createAdsRequest();
        try {

            String adData = AdsConfiguration.getTvAdReplaceConfig().getString("ad_pod_url");

            boolean addPos = true;
            if(adData.contains("%pod%"))
                addPos = false;
            adData = adData.replace("%cust_params%", URLEncoder.encode(podCustParamsStr,"UTF-8")).replace("%timestamp%",String.valueOf(podTimestamp)).replace("%pod%",String.valueOf(pod)).replace("%position_in_pod%",String.valueOf(posInPod)).replace("%iu%", singleAdUnitId).replace("%RANDOM_NUMBER%", String.valueOf((int)(Math.random() * 1000000))).replace("%AD_DURATION%",String.valueOf(podEndTime - new Date().getTime()));

            if (addPos) {
                int custParamsIndex = adData.indexOf("cust_params");
                if (custParamsIndex > 0) {
                    String addStr = "pod%3D" + String.valueOf(pod) + "%26" +
                            "ppos%3D" + String.valueOf(posInPod) + "%26" +
                            "max_ad_duration%3D" + String.valueOf(podEndTime - new Date().getTime()) + "%26";

                    adData = adData.substring(0, custParamsIndex + 12) + addStr + adData.substring(custParamsIndex + 12, adData.length());
                }
            }

            request.setAdTagUrl(adData);
        } catch (Exception e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
        request.setContentProgressProvider(mVideoPlayerCallbacks.getContentProgressProvider());
        return request;

    }

    /**
     * Entry point for pod mode: the display container and loader are always rebuilt, custom params
     * are parsed once for the whole break, and the first ad is requested.
     */
    public void presentSingleAdsForDurationOfBreak(IVideoPlayerCallbacks playerCallbacks, ViewGroup layout, String adData, long durationMs, long timestamp, int pod, int posInPod) {

        MakoLogger.debug("Ads Player", "presentSingleAdsForDurationOfBreak");
        mVideoPlayerCallbacks = playerCallbacks;

        adUIContainer = (ViewGroup) layout.findViewById(R.id.adUIContainer);

        createAdDisplayContainer();

        Bundle adTagParams = new Bundle();

        singleAdUnitId = stuff.AdLib.AdsManager.parseAdData(adData, adTagParams, false);
        podCustParamsStr = "";

        for (String key : adTagParams.keySet())
        {
            if (key.equals("makoHN"))
            {
                String[] values = adTagParams.getStringArray(key);
                if (values.length > 0) {
                    podCustParamsStr += key + "=";
                    for (String s : values) {
                        podCustParamsStr += s + ",";
                    }
                    podCustParamsStr += "&";
                }
            } else {
                podCustParamsStr += key + "=" + adTagParams.getString(key) + "&";
            }
        }

        // Cleared so adReplaceStarted fires again for this new break.
        podStarted = false;
        this.posInPod = posInPod;
        this.pod = pod;


        try {
            // end_break_margin is in seconds; e.g. durationMs 60000 with a margin of 2 puts
            // podEndTime 58000 ms from now. A JSONException here skips the request.
            int marginMS = AdsConfiguration.getTvAdReplaceConfig().getInt("end_break_margin") * 1000;
            podEndTime = new Date().getTime() + durationMs - marginMS;
            podTimestamp = timestamp;
            requestSingleAd();
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }

    }
    /**
     * Sets inPod and clears podError before the request so every resulting callback takes the pod
     * path.
     */
    private void requestSingleAd() {
        MakoLogger.debug("Ads Player", "requestSingleAd");

        if(mAdsManager != null)
            mAdsManager.destroy();

        inPod = true;
        podError = false;

        // Request basic ads from VAST tag
        mAdsLoader.requestAds(buildPodsRequest());
    }
    /**
     * Does not change inPod, so its events are handled by whichever mode the flag currently holds.
     */
    public void requestSingleAd(IVideoPlayerCallbacks playerCallbacks, ViewGroup layout, String adData) {
        MakoLogger.debug("Ads Player", "requestSingleAd");

        if(mAdsManager != null) {
            mAdsManager.destroy();
            mAdsLoader.contentComplete();
        }

        // Request basic ads from VAST tag
        mAdsLoader.requestAds(buildPodsRequest(playerCallbacks, layout, adData));
    }

    /**
     * A positive length moves the break end relative to now, e.g. 30000 with a margin of 2 gives
     * now + 28000; zero or less ends the replacement at once.
     */
    public void breakLengthChange(long breakLength) {
        MakoLogger.debug("Ads Player", "breakLengthChange " + breakLength);
        if(breakLength > 0) {
            try {
                long marginMS = AdsConfiguration.getTvAdReplaceConfig().getLong("end_break_margin") * 1000;
                podEndTime = new Date().getTime() + breakLength-marginMS;
            } catch (JSONException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        } else {
            if (mAdsManager != null)
                mAdsManager.destroy();
            mVideoPlayerCallbacks.adReplaceFinished();
        }
    }

    /**
     * Advances the position, then requests another ad only if more than min_ad_duration seconds
     * remain, e.g. 20000 ms left against 15 s requests, while 10000 ms ends the break and clears
     * the pod flags.
     */
    private void requestNextAd() {
        MakoLogger.debug("Ads Player", "requestNextAd");
        try {
            posInPod++;
            int minAdDuration = AdsConfiguration.getTvAdReplaceConfig().getInt("min_ad_duration") * 1000;
            if(podEndTime - new Date().getTime() > minAdDuration) {
                requestSingleAd();
            }
            else {
                mVideoPlayerCallbacks.adReplaceFinished();
                podStarted = false;
                inPod = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {

        // Responses arriving after the timeout has fired are dropped.
        if(adTimeout)
            return;

        adServerResponded = true;

        MakoLogger.debug("Ads Player","onAdEvent " + adEvent.toString());
        clickUrl = null;
        if (mFailedToRequestAdTimer != null && mFailedToRequestAdTimerTask != null) {
            mFailedToRequestAdTimerTask.cancel();
            mFailedToRequestAdTimer.cancel();
            mFailedToRequestAdTimer = null;
            mFailedToRequestAdTimerTask = null;
            return;
        }

        // The click URL is read from the Ad's text form: after "clickThroughUrl" plus one
        // separator (16 characters) up to the next comma; clickUrl was reset above, so it stays
        // null when absent.
        Ad ad = adEvent.getAd();
        if(ad != null)
        {
            String adString = ad.toString();
            int start = adString.indexOf("clickThroughUrl");
            if(start != -1) {
                start += 16;
                int stop = adString.indexOf(",", start);
                if(stop != -1)
                    clickUrl = adString.substring(start,stop);
            }
        }


        switch (adEvent.getType()) {
            case LOADED:
                // AdEventType.LOADED is fired when ads are ready to be played.
                // AdsManager.start() begins ad playback.
                mAdsManager.start();
                break;
            case CONTENT_PAUSE_REQUESTED:
                // In a pod, only the first pause request of the break reports adReplaceStarted,
                // and content is not paused through pauseContentForAdPlayback.
                if(inPod)
                {
                    if(podStarted == false)
                        mVideoPlayerCallbacks.adReplaceStarted();
                    podStarted=true;
                }
                else
                    mVideoPlayerCallbacks.pauseContentForAdPlayback();
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the SDK wants to
                // resume your content.
                if(inPod)
                {
                    // After an error the delayed requestNextAd from onAdError is already pending.
                    if (podError) {
                        return;
                    }
                    requestNextAd();
                }
                else
                    mVideoPlayerCallbacks.resumeContentAfterAdPlayback();
                break;
            case STARTED:
                mIsAdStarted = true;
                mIsAdPlaying = true;
                break;
            case COMPLETED:
                mIsAdStarted = false;
                mIsAdPlaying = false;
                break;
            // Reached in both modes; the manager is destroyed and completion is reported.
            case ALL_ADS_COMPLETED:
                mIsAdStarted = false;
                mIsAdPlaying = false;
                mAdsManager.destroy();
                mVideoPlayerCallbacks.allAdsCompleted();
                break;
            case PAUSED:
                mIsAdPlaying = false;
                break;
            case RESUMED:
                mIsAdPlaying = true;
                break;
            default:
                break;
        }
    }

    /**
     * Registers this object for the new manager's events and errors; init leads to LOADED, where
     * onAdEvent starts playback.
     */
    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {

        if(adTimeout)
            return;

        MakoLogger.debug("Ads Player","onAdsManagerLoaded " + adsManagerLoadedEvent.toString());
        // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
        // events for ad playback and errors.
        mAdsManager = adsManagerLoadedEvent.getAdsManager();

        // Attach event and error event listeners.
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);

        mAdsManager.init();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // adErrorEvent is null when called from the requestAd timeout.
        adServerResponded = true;
        MakoLogger.debug("Ads Player","onAdError " + (adErrorEvent == null ?"null":adErrorEvent.toString()));
        if(inPod) {
            try {
                podError = true;
                // failed_pod_delay is in seconds; the Handler posts to the calling thread's
                // Looper, which that thread must have.
                final int delay = AdsConfiguration.getTvAdReplaceConfig().getInt("failed_pod_delay");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        requestNextAd();
                    }
                }, delay * 1000);
            } catch (JSONException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
        else
            adsFailed();
    }

    /**
     * Gives ads 2000 ms to produce an event after content ends; if none arrives, allAdsCompleted
     * is called from the Timer's background thread. Any earlier pending timer is cancelled first.
     */
    public void contentCompleted() {
        MakoLogger.debug("Ads Player","contentCompleted");

        if (mFailedToRequestAdTimer != null)
            mFailedToRequestAdTimer.cancel();

        // Create a new Timer and TimerTask to monitor if an ad has played yet.
        final Timer timer = new Timer();
        mFailedToRequestAdTimer = timer;
        mFailedToRequestAdTimerTask =
                new TimerTask() {
                    public void run() {
                        mVideoPlayerCallbacks.allAdsCompleted();
                        timer.cancel();
                    }
                };

        // Schedule task.
        mFailedToRequestAdTimer.schedule(mFailedToRequestAdTimerTask, 2000);
    }

    /**
     * Resets playback flags and destroys the manager; the loader and container are kept.
     */
    public void activityClosed() {
        MakoLogger.debug("Ads Player","activityClosed");
        mIsAdStarted = false;
        mIsAdPlaying = false;
        if (mAdsManager != null) {
            mAdsManager.destroy();
        }
    }

    /**
     * Content is resumed before completion is reported.
     */
    private void adsFailed() {
        MakoLogger.debug("Ads Player","adsFailed");
        mVideoPlayerCallbacks.resumeContentAfterAdPlayback();
        mVideoPlayerCallbacks.allAdsCompleted();
    }

    /**
     * Returns the URL scraped from the most recent ad event, or null if that event had none.
     */
    public String getClickThroughUrl(){
        return clickUrl;
    }
}
