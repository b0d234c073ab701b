/*
 * Loads one ad slot into a container view and reports the outcome through two callbacks. loadAd
 * takes one of two paths. Without an ad unit id, it builds a MakoAdView that is given this
 * Handler. With one, it builds a PublisherAdView sized from the ad info JSON and requests it with
 * custom parameters. Both paths end in handleMessage: what 0 hides the container and runs the
 * no-ad callback, what 1 places the ad and animates it in, and what 2 opens a clicked URL in
 * AdLandingPage. When the entrance animation ends, onAdDisplayed reports the play and runs the
 * ready callback once. stopAd tears the slot down and also runs the no-ad callback.
 */
package stuff.AdLib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;

import base.MakoLogger;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.jalnovan.makocore.R;
import com.welredor.android.Welredor;
import com.welredor.android.ads.PublisherAdRequestUtils;

import infra.ConfigDataMakoMobile;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.Utils;

/**
 * Java class that can be used in order to load the advertisement.
 */
class AdLoader extends Handler {

    /**
     * Enum type for the animation direction
     */
    public enum AnimDirection {
        /**
         * Order matters: the numeric animDir in the ad info indexes values(), so 0 is BOTTOM, 1
         * TOP, 2 LEFT and 3 RIGHT.
         */
        BOTTOM,
        TOP,
        LEFT,
        RIGHT
    }

    /**
     * Bundle key for the clicked URL carried by a what 2 message.
     */
    public static final String KEY_MSG_URL = "msg-url";

    /**
     * Set only on the MakoAdView path, when no ad unit id was given; adView is the field used on
     * the other path.
     */
    public MakoAdView mAdView;

    /**
     * Set by stopAd and cleared when an entrance animation starts; the animation listener checks
     * it so a stopped ad is not reported as displayed.
     */
    private boolean mIsStopped = false;

    private JSONObject mAdInfo;
    /**
     * Makes the ready callback run at most once per loader, and makes onAdOpened skip the display
     * step once the ad is already shown.
     */
    private boolean mIsVisible;
    private ViewGroup mContainer;
    private Runnable mOnNoAd;
    private Runnable mOnAdReady;
    private Animation moveAnim;
    /**
     * stopAd removes any pending mLoadAdRunnable from this handler and then drops it, so later
     * stops skip that step.
     */
    private Handler mRefreshTimerHandler;

    private Runnable mLoadAdRunnable;

    private Context mContext;

    private Uri webUrl;

    private String unitId;
    private PublisherAdView adView;
    private Bundle custParams;
    private Button closeBtn;
    /**
     * Set from show_closing_x during loadAd; the close button appears only when this is true and a
     * closeBtn was supplied.
     */
    private boolean showCloseX = false;

    private Welredor welredor;

    // Animation
    private Animation.AnimationListener mBannerAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        // The play is reported and the ready callback runs only after the entrance animation
        // finishes, unless stopAd ran in the meantime.
        @Override
        public void onAnimationEnd(Animation animation) {
            try {
                if (!mIsStopped) {
                    onAdDisplayed();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
    };

    /**
     * Base constructor: unitId stays null, so loadAd takes the MakoAdView path. A Handler is
     * created here, so this must run on a thread that has a Looper.
     */
    public AdLoader(Uri url, Context pContext, ViewGroup pContainer, Welredor welredor, JSONObject pAdInfo, Runnable pOnNoAd, Runnable pOnAdReady) {
        mContext = pContext;
        mContainer = pContainer;
        mAdInfo = pAdInfo;
        mOnNoAd = pOnNoAd;
        mOnAdReady = pOnAdReady;
        mIsVisible = false;
        mRefreshTimerHandler = new Handler();
        webUrl = url;
        this.welredor = welredor;
        mLoadAdRunnable = new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        };
    }

    /**
     * Supplying an ad unit id switches loadAd to the PublisherAdView path; closeBtn may be null,
     * in which case no close button is shown.
     */
    public AdLoader(Uri url, String ad_unit_id, Bundle custParams, Context pContext, ViewGroup pContainer, Welredor welredor, JSONObject pAdInfo, Runnable pOnNoAd, Runnable pOnAdReady, Button closeBtn) {
        this(url, pContext, pContainer, welredor, pAdInfo, pOnNoAd, pOnAdReady);
        this.unitId = ad_unit_id;
        this.custParams = custParams;
        this.closeBtn = closeBtn;
        this.welredor = welredor;
    }

    /**
     * Starts loading the banner.
     */
    public void loadAd() {
        try {
            // The ad info must carry id, and on the publisher path also name, width and height; a
            // missing key throws JSONException, which the catch turns into a what 0 message.
            String place = mAdInfo.getString("id");
            if (this.unitId == null) {
                // AdsManager.mNumerator is a shared counter; each MakoAdView receives its current
                // value, and the counter is then incremented.
                mAdView = new MakoAdView(mAdInfo, mContext, this, false, AdsManager.mNumerator++);
            }
            else {
                adView = new PublisherAdView(mContext);
                // The full unit path is the base unit id followed by the ad info's name.
                adView.setAdUnitId(unitId+mAdInfo.getString("name"));
                AdSize adSize = new AdSize(mAdInfo.getInt("width"), mAdInfo.getInt("height"));
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
                float dpWidth  = metrics.widthPixels / metrics.density;
                int layoutHeight = mAdInfo.getInt("height");
                // Narrow screens use the small size when both small keys are present. For example,
                // 720 px at density 2.0 gives 360 dp and keeps the normal size, while 640 px at
                // 2.0 gives 320 dp and switches to width_small and height_small.
                if(dpWidth < 330 && !mAdInfo.isNull("width_small") && !mAdInfo.isNull("height_small")){
                    layoutHeight = mAdInfo.getInt("height_small");
                    adSize = new AdSize(mAdInfo.getInt("width_small"), mAdInfo.getInt("height_small"));
                }
                adView.setAdSizes(adSize);
                if(!mAdInfo.isNull("show_closing_x") && mAdInfo.getBoolean("show_closing_x")){
                    showCloseX = true;
                }

                ViewGroup.LayoutParams params = mContainer.getLayoutParams();

                // top and medium slots get 10 dp of extra container height; for example, a height
                // of 50 becomes 60 dp before conversion to pixels.
                if (place.equals("top") || place.equals("medium"))
                    layoutHeight +=10;

                params.height = Utils.convertDipToPixels(mContext, layoutHeight);
                mContainer.setLayoutParams(params);

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        Message msg = new Message();
                        msg.what = 0;
                        // handleMessage is called directly instead of being sent through the
                        // Handler queue, so the container update runs synchronously inside this
                        // callback.
                        handleMessage(msg);
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Message msg = new Message();
                        msg.what = 1;
                        handleMessage(msg);

                        if(showCloseX && closeBtn != null){
                            closeBtn.setVisibility(View.VISIBLE);
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) closeBtn.getLayoutParams();
                            try {
                                // Centres the button over the ad: half of the screen width minus
                                // the converted width less 2 dp. If that conversion gives 954 px
                                // on a 1080 px screen, the left margin is 63 px.
                                lp.leftMargin = (Utils.getScreenWidth(mContext)-Utils.convertDipToPixels(mContext, mAdInfo.getInt("width")-2))/2;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                MakoLogger.error("ERROR", e.getMessage());
                            }
                            closeBtn.setLayoutParams(lp);
                            closeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    stopAd();
                                }
                            });
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Opening an ad that is already visible does nothing more; otherwise
                        // opening is treated like a successful load.
                        if (mIsVisible)
                            return;
                        Message msg = new Message();
                        msg.what = 1;
                        handleMessage(msg);

                        if(showCloseX && closeBtn != null){
                            closeBtn.setVisibility(View.VISIBLE);
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) closeBtn.getLayoutParams();
                            // Here the margin is a fixed 100 px instead of being centred on the ad
                            // width.
                            lp.leftMargin = 100;
                            closeBtn.setLayoutParams(lp);
                            closeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    stopAd();
                                }
                            });
                        }
                    }
                });

                // A null content URL falls back to a fixed portal address, so setContentUrl always
                // receives a value.
                if(webUrl == null)
                    webUrl = Uri.parse("https://www.portal.example");

                Log.i("contecturl", webUrl.toString());

                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

                builder.setContentUrl(webUrl.toString());
                Utils.setDfpCustParams(builder, custParams);

                // The defaults tag named by the idx_enable resource selects the request type.
                // requireNonNull makes a missing tag throw, and the catch reports that as no ad.
                // Only the value 'true', ignoring case, adds Welredor targeting; anything else
                // builds a plain request.
                String enable = ConfigDataMakoMobile.getTagInGroup("defaults", mContext.getResources().getString(R.string.idx_enable));
                Objects.requireNonNull(enable);
                PublisherAdRequest adRequest = null;
                if(!Boolean.parseBoolean(enable))
                    adRequest = builder.build();
                else
                    adRequest = PublisherAdRequestUtils.buildWithWelredorTargeting(builder, this.welredor);

                adView.loadAd(adRequest);

            }

        } catch (Exception e) {
            // Any failure while preparing the load is reported as what 0, so the container is
            // hidden and the no-ad callback runs.
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
            Message msg = new Message();
            msg.what = 0;
            handleMessage(msg);
        }
    }

    /**
     * Stops and removes the advertisement from view.
     */
    public void stopAd() {
        // Marked first so an animation ending during teardown does not report the ad as displayed.
        mIsStopped = true;

        if (mAdView != null)
            mAdView.cancelLoad();

        // The container is hidden here only if an entrance animation was created, which happens
        // when a what 1 message placed the ad.
        if (moveAnim != null) {
            moveAnim.cancel();
            mContainer.clearAnimation();
            mContainer.setVisibility(View.GONE);
        }

        if (mRefreshTimerHandler != null && mLoadAdRunnable != null) {
            mRefreshTimerHandler.removeCallbacks(mLoadAdRunnable);
            mRefreshTimerHandler = null;
        }

        if (closeBtn != null){
            closeBtn.setVisibility(View.GONE);
        }

        if (adView != null){
            adView.destroy();
        }

        // Stopping reports through the same no-ad callback used when loading fails.
        if (mOnNoAd != null) {
            mOnNoAd.run();
        }
    }

    /* (non-Javadoc)
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 0:
                    if (mContainer != null)
                        mContainer.setVisibility(View.GONE);

                    if (mOnNoAd != null) {
                        mOnNoAd.run();
                    }
                    break;

                case 1:
                    // On the MakoAdView path the ad is placed only once its WebView exists;
                    // otherwise, or when the container is null, the display step runs at once
                    // without animation.
                    if (mContainer != null && (mAdView == null || mAdView.mWebView != null)) {

                        if (mAdView != null) {
                            mContainer.removeAllViews();
                            mContainer.addView(mAdView.mWebView);
                        }

                        if (adView != null) {
                            mContainer.removeAllViews();
                            mContainer.addView(adView);
                        }

                        mContainer.setVisibility(View.VISIBLE);

                        if (moveAnim != null) {
                            moveAnim.cancel();
                            mContainer.clearAnimation();
                        }

                        // -1 means the ad info has no animDir, which selects the fade-in resource
                        // instead of a slide.
                        int animDirection = -1;

                        if (!mAdInfo.isNull("animDir"))
                            animDirection = mAdInfo.getInt("animDir");

                        if (animDirection == -1) {
                            int animId =  Utils.getResourceId(mContext, "strip_fadein", "anim");
                            moveAnim = AnimationUtils.loadAnimation(mContext, animId);
                            moveAnim.setDuration(500);
                        } else {
                            // For example, an animDir of 2 selects LEFT, so the container slides
                            // in from its left edge.
                            AnimDirection adir = AnimDirection.values()[animDirection];
                            moveAnim = createTranslateAnimation(mContext, mContainer, 500, adir);
                        }

                        moveAnim.setAnimationListener(mBannerAnimListener);
                        mContainer.startAnimation(moveAnim);
                        // Cleared after starting, so an earlier stopAd does not block this
                        // animation's end callback.
                        mIsStopped = false;
                    } else {
                        onAdDisplayed();
                    }
                    break;

                case 2:
                    Bundle bundle = msg.getData();
                    if (bundle == null)
                        break;

                    String url = bundle.getString(KEY_MSG_URL);
                    if (url == null)
                        break;

                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-Activity context;
                    // the open-external choice comes from mAdView.
                    Intent intent = new Intent(mContext, AdLandingPage.class);
                    intent.putExtra(AdLandingPage.EXTRA_KEY_BANNER_URL, url);
                    intent.putExtra(AdLandingPage.EXTRA_KEY_OPEN_EXTERNAL, mAdView.shouldOpenInExternalBrowser());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    break;

                default:
                    break;
            }

        }
        catch (Resources.NotFoundException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }

    /**
     * Helper function to generate animation.
     *
     * @param pContext         Context to add the animation to
     * @param pView            View to target the animation to
     * @param pDurationInMilis Duration of the animation
     * @param pDir             Direction of the animation(LEFT,RIGHT,TOP,BOTTOM)
     * @return The newly created animation
     */
    public static Animation createTranslateAnimation(Context pContext, View pView, int pDurationInMilis, AnimDirection pDir) {
        // Starts one view size away on the chosen side and ends at the view's own position; for
        // example, TOP with a 100 px tall view moves from y -100 to 0. Sizes are read at call
        // time, so a view not yet laid out gives a zero offset.
        float fromX = 0;
        float toX = 0;
        float fromY = 0;
        float toY = 0;
        switch (pDir) {
            case TOP:
                fromY = -pView.getHeight();
                break;
            case BOTTOM:
                fromY = pView.getHeight();
                break;
            case LEFT:
                fromX = -pView.getWidth();
                break;
            case RIGHT:
                fromX = pView.getWidth();
                break;
        }
        TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
        anim.setDuration(pDurationInMilis);
        anim.setInterpolator(AnimationUtils.loadInterpolator(pContext, android.R.anim.accelerate_interpolator));
        return anim;
    }

    /**
     * Called when the advertisement should be visible.
     *
     * @throws JSONException
     */
    private void onAdDisplayed() throws JSONException {
        // A play is reported on every call while the MakoAdView has a play URL, but the ready
        // callback runs only on the first call.
        if (mAdView != null && mAdView.mAdPlayURL != null) {
            MakoAdView.ReportAdPlay(mAdInfo.getString("id"), mAdView.mAdPlayURL, mContext);
        }

        if (!mIsVisible) {
            mIsVisible = true;
            if (mOnAdReady != null) {
                mOnAdReady.run();
            }
        }
    }
}
