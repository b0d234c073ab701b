/*
 * Shows a floating, draggable promotional dot over a screen's root container, driven by a remote
 * JSON configuration. downloadCommercialDetailsFromConfig fills the sampling threshold, the
 * ad-unit list, the fade delay and a list of time-windowed modes. Until that parse adds a mode,
 * drawCommercialDotOnPage finds no current mode and stops. Once a mode applies, drawing picks the
 * first mode whose window contains now, fetches item details and an image asynchronously, and
 * builds the dot view. Tapping the dot either routes to one landing page or, for a menu mode,
 * downloads every menu item and expands a list over a tinted backdrop once all downloads have
 * settled. Dragging the dot onto a trash icon removes it and sets an app-wide flag that blocks
 * later draws, and a main-looper handler fades the idle dot to half opacity.
 */
package handlers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import base.App;
import base.DownloadImageTask;
import base.MakoBaseApplication;
import base.MakoLogger;

import com.jalnovan.foodApp.R;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;

import java.util.ArrayList;
import java.util.Random;

import objects.BaseCommercialMode;
import objects.CommercialDetails;
import objects.CommercialDotMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.CustomTextView;
import stuff.Utils.PageViewDetails;
import stuff.Utils.Utils;

/**
 * One handler serves one activity. The fields below are shared between the draw path, the touch
 * and click listeners and the asynchronous download callbacks, all of which update them on
 * completion.
 */
public class CommercialDotHandler {
    /**
     * The activity is used to create every view, to read and write the stored sample value, and as
     * the context for the HTTP and image tasks.
     */
    private Activity mContext;

    /**
     * Constant names are compared case-insensitively with the position string from configuration.
     * Left and Right are treated the same as BottomLeft and BottomRight.
     */
    public enum CommercailDotPosition{
        BottomLeft,
        Left,
        Right,
        TopLeft,
        BottomRight,
        TopRight;
    }

    /**
     * Ad-unit fragments from the config "iu" value. Menu mode draws only when the page's ad unit,
     * with "/exact" appended, contains one of these.
     */
    private ArrayList<String>mIUs = new ArrayList<>();
    /**
     * Set to the banner height plus 20dp when the dot is built. The trash icon reuses it so that
     * it sits at the same height as a bottom-positioned dot.
     */
    private int marginBottom;
    /**
     * Seconds an untouched dot stays fully opaque before fading. It stays 0 when the config omits
     * "transparent_time".
     */
    private int mTransparentTime;
    private FrameLayout mCommercialDotContainer;
    /**
     * Non-null from the moment a draw starts, so drawCommercialDotOnPage also uses it as an
     * already-drawn marker. Early exits reset it to null so that a later call can retry.
     */
    private ViewGroup mCommercialDotRootContainer;
    /**
     * The menu list and the close button are built lazily on the first menu open and are reused
     * afterwards.
     */
    private LinearLayout mCommercialDotChildViewContainer,mCloseBtnContainer;
    /**
     * The loader is an invisible spinner stacked exactly over the dot. It is animated while menu
     * items download.
     */
    private ImageView mCommercialDotView, mMainDotLoader;
    /**
     * mIsAnimationEnded is false while the loader spins, and the dot's click handler ignores taps
     * until it is true again.
     */
    private boolean mIsAnimationEnded = true,
            mIsMenuOpen = false, mIsActive;
    /**
     * The fade runnable nulls this field after it runs, so a non-null value means a fade is still
     * pending.
     */
    private Handler fadeOutTimer;
    /**
     * Cleared when an asynchronous draw or menu download starts. Every success and failure
     * callback sets it back, so overlapping draws are refused in between.
     */
    private boolean mCanDraw = true;

    //to hold all the modes
    private ArrayList<BaseCommercialMode> mCommercialModes;
    /**
     * mPromilleNum is a threshold out of 1000. mChildViewCount counts menu item downloads that
     * have finished, whether they succeeded or failed.
     */
    private int mPromilleNum, mChildViewCount, teezerMarginLR,mGravityPosition;

    /**
     * Built from the dot's size and margins so that the close button appears where the dot was.
     */
    private RelativeLayout.LayoutParams mCloseBtnParams;

    //to hold the current mode, the one to use
    private BaseCommercialMode mCurrentMode = null;

    private Runnable fadeOutTimerRunnable;

    /**
     * Seeds the stored sample with -1 only when nothing is stored yet, so that
     * userInTargetPopulation never reads null and can tell that no sample has been drawn.
     */
    public CommercialDotHandler(Activity context) {
        //get the activity context (the screen that opens the commercial dot)
        mContext = context;
        mCanDraw = true;
        mIsActive = true;
        mIsAnimationEnded = true;
        mCommercialModes = new ArrayList<>();
        if (Utils.readObjectFromFile(mContext, "commercial_dot_promille_num") == null)
            Utils.saveObjectToFile(mContext, "commercial_dot_promille_num", -1);
    }

    /**
     * Parses the remote configuration into fields and appends modes to mCommercialModes. The list
     * is not cleared, so a second successful call adds a second copy of each mode.
     * updateCurrentCommercailDot still takes the first match in list order.
     */
    public void downloadCommercialDetailsFromConfig(){

        String commercialDotUrl = ConfigDataMakoMobile.getTagInGroup("sources", "commercial-dot-url");

        Utils.getJSONObjectAsync(commercialDotUrl, mContext, false, new AsyncHTTPJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // org.json's isNull is true both for a missing key and for an explicit null,
                    // so a response without "is_active" changes nothing.
                    if(response!=null && !response.isNull("is_active")) {
                        // The value is read as a string and passed to parseBoolean. Only "true",
                        // in any letter case, activates the dot; every other value deactivates it
                        // and skips the rest of the parse.
                        if (!Boolean.parseBoolean(response.getString("is_active"))) {
                            mIsActive = false;
                            return;
                        } else {
                            mIsActive = true;
                            if (!response.isNull("transparent_time")) {
                                mTransparentTime = response.getInt("transparent_time");
                            }
                            if (!response.isNull("iu"))
                                mIUs = Utils.convertStringToArrayList(response.getString("iu"));
                            if (!response.isNull("promille_to_show"))
                                mPromilleNum = response.getInt("promille_to_show");

                            // getJSONArray throws JSONException when "mode" is missing. The catch
                            // below then ends the parse, but the fade time, ad units and threshold
                            // set above keep their values.
                            JSONArray modes = response.getJSONArray("mode");
                            if (modes == null) {
                                return;
                            }

                            for (int i = 0; i < modes.length(); i++) {
                                JSONObject currentModeJO = modes.getJSONObject(i);
                                BaseCommercialMode currentMode = null;

                                if (!currentModeJO.isNull("mode")) {
                                    //every mode other than "solo" is a menu
                                    if(!currentModeJO.getString("mode").equalsIgnoreCase("solo")){
                                        currentMode = new CommercialDotMenu();
                                        //get menu values
                                        JSONObject menu = response.getJSONObject("menu");
                                        if(menu !=null){
                                            // Each campaign URL gets its own CommercialDetails at
                                            // the same index, so URLs and items stay paired by
                                            // position. Every item gets the shared item_width and
                                            // item_height.
                                            JSONArray responseCommercialItems = menu.getJSONArray("campaign_urls");
                                            if(responseCommercialItems != null){
                                                ArrayList<String> commercialItemsUrls = new ArrayList<>();
                                                ArrayList<CommercialDetails> commercialItems= new ArrayList<>();

                                                for(int j= 0; j < responseCommercialItems.length(); j++) {
                                                    //Filling up the site url array for items in the options page.
                                                    commercialItemsUrls.add((String) responseCommercialItems.get(j));

                                                    //Filling up the properties that we get from Config file
                                                    // like -> item width and item height (they better be similar for all items..)
                                                    CommercialDetails cd = new CommercialDetails();
                                                    if (!menu.isNull("item_width")) {
                                                        cd.setWidth(menu.getInt("item_width"));
                                                    }
                                                    if (!menu.isNull("item_height")) {
                                                        cd.setHeight(menu.getInt("item_height"));
                                                    }

                                                    commercialItems.add(cd);
                                                }
                                                ((CommercialDotMenu) currentMode).setCommercialItems(commercialItems);
                                                ((CommercialDotMenu) currentMode).setCommercialItemsUrls(commercialItemsUrls);
                                            }

                                            //Filling up the menu commercial item properties.
                                            CommercialDetails cd = new CommercialDetails();
                                            if (!menu.isNull("position")) {
                                                cd.setPosition(menu.getString("position"));
                                            }
                                            if (!menu.isNull("width")) {
                                                cd.setWidth(menu.getInt("width"));
                                            }
                                            if (!menu.isNull("height")) {
                                                cd.setHeight(menu.getInt("height"));
                                            }
                                            if (!menu.isNull("animation")) {
                                                // Only "hiding_when_scrolling", in any letter case,
                                                // maps to HIDE_WHEN_SCROLL; any other present value
                                                // maps to NONE.
                                                cd.setAnimation(menu.getString("animation").equalsIgnoreCase("hiding_when_scrolling")
                                                        ? CommercialDetails.Animations.HIDE_WHEN_SCROLL : CommercialDetails.Animations.NONE);
                                            }
                                            if (!menu.isNull("image_url")) {
                                                cd.setImageUrl(menu.getString("image_url"));
                                            }
                                            ((CommercialDotMenu) currentMode).setCommercialItem(cd);
                                        }

                                    }
                                    else{
                                        // Solo mode starts with an empty item. Its image, position
                                        // and size are filled later from the page URL by
                                        // downloadCommercialDetailsFromUrl.
                                        currentMode = new BaseCommercialMode();
                                        if (!response.isNull("solo_url")) {
                                            currentMode.setPageUrl(response.getString("solo_url"));
                                        }
                                        currentMode.setCommercialItem(new CommercialDetails());
                                    }
                                }

                                // The bounds are compared with System.currentTimeMillis, so they
                                // are epoch milliseconds. A non-numeric value makes Long.parseLong
                                // throw NumberFormatException, which the JSONException catch below
                                // does not handle.
                                if (!currentModeJO.isNull("from")) {
                                    String fromTime = currentModeJO.optString("from", "0");
                                    currentMode.setFromTime(Long.parseLong(fromTime));
                                }
                                if (!currentModeJO.isNull("to")) {
                                    String toTime = currentModeJO.optString("to", "0");
                                    currentMode.setToTime(Long.parseLong(toTime));

                                }

                                // The same top-level dismiss URL is copied onto every mode.
                                if (!response.isNull("dismiss_dot_url"))
                                    currentMode.setDismissDotUrl(response.getString("dismiss_dot_url"));

                                mCommercialModes.add(currentMode);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Modes added before the failing entry stay in the list and can still be
                    // selected.
                    e.printStackTrace();
                    MakoLogger.error("ERROR", e.getMessage());
                }
            }

            // A failed download leaves every field unchanged, and mIsActive keeps the true it got
            // in the constructor. Drawing recomputes it anyway from the mode list.
            @Override
            public void onFailure(String e) {
            }
        });
    }

    /**
     * Fills the given item in place and then reports it. The success callback fires even when the
     * response is null or the JSON parse stops partway, carrying whatever was filled. Only an HTTP
     * failure reaches failedToDownloadCommercialDetails.
     */
    private void downloadCommercialDetailsFromUrl(final CommercialDetails commercialItem,final String url,final DownloadCommercialDetailsListener listener){
        Utils.getJSONObjectAsync(url, mContext, true, new AsyncHTTPJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                if(response !=null) {
                    try {
                        if (!response.isNull("iconimage")) {
                            commercialItem.setImageUrl(response.getString("iconimage"));
                        }

                        if (!response.isNull("impression_url")) {
                            commercialItem.setImpressionUrl(response.getString("impression_url"));
                        }

                        if (!response.isNull("landingpageurl")) {
                           commercialItem.setPageUrl(response.getString("landingpageurl"));
                        }

                        if(!response.isNull("title")){
                            commercialItem.setTitle(response.getString("title"));
                        }

                        // mCurrentMode is typed BaseCommercialMode yet holds CommercialDotMenu
                        // instances, so this check passes for every non-null mode. Menu items
                        // therefore also take position, size and animation from the response when
                        // present.
                        if(mCurrentMode instanceof BaseCommercialMode){
                            if (!response.isNull("position")) {
                                commercialItem.setPosition(response.getString("position"));
                            }

                            if (!response.isNull("width")) {
                                commercialItem.setWidth(response.getInt("width"));
                            }

                            if (!response.isNull("height")) {
                                commercialItem.setHeight(response.getInt("height"));
                            }

                            if (!response.isNull("animation")) {
                                commercialItem.setAnimation(response.getString("animation").equalsIgnoreCase("hiding_when_scrolling")
                                        ? CommercialDetails.Animations.HIDE_WHEN_SCROLL : CommercialDetails.Animations.NONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MakoLogger.error("ERROR", e.getMessage());
                    }
                }

                // Reached after both a full and a partial parse, so every caller gets exactly one
                // callback for each request.
                listener.successfullyDownloadCommercialDetails(commercialItem);

            }

            @Override
            public void onFailure(String errorMsg) {
                listener.failedToDownloadCommercialDetails();
            }
        });
    }

    /**
     * Guards are checked in order: the app-wide dismissal flag, an in-flight draw, an
     * already-drawn dot, sampling, and a null container. The draw ends asynchronously in
     * createMainDotContainer.
     */
    public void drawCommercialDotOnPage(String addUnitId, FrameLayout rootContainer,final int bannerHeight){
        if(App.preventCommercialDot)
            return;

        if(!mCanDraw)
            return;

        if(mCommercialDotRootContainer!=null)
            return;

        if(!userInTargetPopulation()) // commercial dot not in target population
            return;

        if(rootContainer==null)
            return;

        // Cleared before any asynchronous work. Each exit below, and every download callback, sets
        // it back to true.
        mCanDraw = false;

        //checks if this is the first time that this method is getting called or is it a new page, so we can recycle las commercial dot
        if (mCommercialDotRootContainer != null && mCommercialDotContainer != null) {
            mCommercialDotRootContainer.removeView(mCommercialDotContainer);
            mCommercialDotChildViewContainer = null;
            mCommercialDotContainer = null;
            mCommercialDotRootContainer = null;
        }
        mCommercialDotRootContainer = rootContainer;

        //update the commercial dot components - to check if its the selected user mode (menu or link to sitw directly)
        updateCurrentCommercailDot();

        // At this point mIsActive reflects only whether some mode's window contains the current
        // time; the config's earlier value is overwritten.
        if(!mIsActive) {
            mCanDraw = true;
            mCommercialDotRootContainer = null;
            return;
        }

        // Menu mode draws only on pages whose ad unit matches the configured list. Its dot image
        // is loaded from config with no per-page request.
        if(mCurrentMode instanceof CommercialDotMenu){

            if(!inIUList(addUnitId)) {
                mCanDraw = true;
                mCommercialDotRootContainer = null;
                return;
            }
            CommercialDetails commercialItem = mCurrentMode.getCommercialItem();
            // The loaded ImageView is later cast to FrameLayout.LayoutParams in
            // createMainDotContainer, so the task must return it with that type of layout params.
            downloadImageFromUrl(commercialItem.getWidth(),commercialItem.getHeight(),commercialItem.getImageUrl(), new DownloadImageTask.DownloadImageTaskListener() {
                @Override
                public void successfullyLoadingImage(ImageView imageView) {
                    mCanDraw = true;
                    createMainDotContainer(imageView,mCurrentMode.getCommercialItem(),bannerHeight);
                }

                @Override
                public void failedToLoadImage() {
                    mCanDraw = true;
                }
            });
        }
        else {
            // Solo mode replaces the "%IU%" placeholder with the page's ad unit. For example, a
            // page URL "…?iu=%IU%" with unit "a/b" becomes "…?iu=a/b". In DEBUG developer mode,
            // three fixed unit prefixes are first rewritten to the dev prefix.
            String commercialDotPageUrl = mCurrentMode.getPageUrl();
            final String finalDotPageUrl = commercialDotPageUrl.replace("%IU%", MakoBaseApplication.sDeveloperMode == Utils.DeveloperMode.DEBUG ? addUnitId.replace("242748299/mako_mobile/", "242748299/dev/")
                    .replace("242748299/ochel_tov/", "242748299/dev/")
                    .replace("242748299/makotv/", "242748299/dev/"): addUnitId);

            // Solo mode uses two stages: first the item details, then the image named by those
            // details. A failure in either stage only re-enables drawing.
            downloadCommercialDetailsFromUrl(mCurrentMode.getCommercialItem(), finalDotPageUrl, new DownloadCommercialDetailsListener() {
                @Override
                public void successfullyDownloadCommercialDetails(final CommercialDetails commercialItem) {

                    downloadImageFromUrl(commercialItem.getWidth(),commercialItem.getHeight(),commercialItem.getImageUrl(),new DownloadImageTask.DownloadImageTaskListener() {
                        @Override
                        public void successfullyLoadingImage(ImageView imageView) {
                            mCanDraw = true;
                            createMainDotContainer(imageView,commercialItem,bannerHeight);
                        }

                        @Override
                        public void failedToLoadImage() {
                            mCanDraw = true;
                        }
                    });
                }

                @Override
                public void failedToDownloadCommercialDetails() {
                    mCanDraw = true;
                }
            });
        }
    }

    /**
     * Each install draws one sample from 0 to 999 and stores it, so the same user stays in or out
     * across sessions. The user is in when the sample is at most mPromilleNum. For example, with a
     * threshold of 50, samples 0 to 50 pass, which is 51 of 1000. Before the config sets a
     * threshold it is 0, so only sample 0 passes.
     */
    private boolean userInTargetPopulation(){

        int useinPromille = (Integer) Utils.readObjectFromFile(mContext,"commercial_dot_promille_num");

            //if no value was saved yet, pick one from 0 to 1000 and save it
            if(useinPromille==-1){
                useinPromille =(new Random()).nextInt(1000);
                Utils.saveObjectToFile(mContext, "commercial_dot_promille_num", useinPromille);
            }

       return !(useinPromille > mPromilleNum);
    }

    /**
     * Appends "/exact" and then does a substring test against each entry. For example, unit "a/b"
     * becomes "a/b/exact", which matches the entry "b/exact" and also the entry "b/ex". A null
     * unit or an empty list returns false.
     */
    private boolean inIUList(String addUnitId){
        int count = 0;
        if(!(addUnitId==null)) {
            addUnitId =  addUnitId.concat("/exact");
            while (count<mIUs.size()){
                if (addUnitId.contains(mIUs.get(count)))
                    return true;
                count++;
            }
        }
        return false;
    }

    /**
     * The first mode, in list order, whose window contains the current time wins, and both bounds
     * are inclusive. For example, from=1000 and to=2000 match at exactly 2000. With no match, the
     * mode is cleared and the dot is marked inactive.
     */
    private void updateCurrentCommercailDot() {
        boolean found = false;
        for(int i =0; i<mCommercialModes.size() && !found; i++){
            BaseCommercialMode currentMode = mCommercialModes.get(i);

            if (System.currentTimeMillis() >= currentMode.getFromTime() && System.currentTimeMillis() <= currentMode.getToTime()) {
                mCurrentMode = currentMode;
                mIsActive = true;
                found = true;
            }
        }

        if(!found) {
            mIsActive = false;
            mCurrentMode = null;
        }
    }

    /**
     * Builds the full-screen overlay holding the dot and its loader, places the dot by configured
     * position, and wires drag and click handling. An existing container makes the call return, so
     * only one dot is built per handler.
     */
    private void createMainDotContainer(ImageView imageDot,final CommercialDetails commercialItem, int heightBanner) {
        if(mCommercialDotContainer != null)
            return;

        // Analytics
        AnalyticsAPI analyticsAPI = AnalyticsAPI.getInstance(mContext);
        analyticsAPI.trackCommercialDoteIsShown();

        // The impression URL is requested once for each dot shown, and its response and errors are
        // ignored.
        if (!(commercialItem.getImpressionUrl()==null) && commercialItem.getImpressionUrl().length() > 0)
            Utils.getStringAsync(commercialItem.getImpressionUrl(), mContext, false, new AsyncHTTPStringResponseHandler() {
                @Override
                public void onFailure(String errorMsg) {
                    //do nothing
                }

                @Override
                public void onSuccess(String response) {
                    //do not read response
                }
            });

        mCommercialDotContainer=new FrameLayout(mContext);
        // For example, with a 150-px banner, marginBottom is 150 px plus the pixel value of 20dp.
        // topOffset is the pixel values of 45dp and 35dp added together.
        marginBottom = heightBanner + Utils.convertDipToPixels(mContext, 20);
        int marginFromTopSpace = Utils.convertDipToPixels(mContext, 45);
        int marginFromTop = Utils.convertDipToPixels(mContext, 35);
        int topOffset = marginFromTopSpace + marginFromTop;
        teezerMarginLR = Utils.convertDipToPixels(mContext, 8);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mCommercialDotContainer.setLayoutParams(layoutParams);
        mCommercialDotContainer.setPadding(0, 0, 0, 0);
        mCommercialDotContainer.setClipChildren(false);

        mCommercialDotView = imageDot;
        mMainDotLoader = new ImageView(mContext);
        mMainDotLoader.setImageResource(R.drawable.commercial_dot_loader);
        mMainDotLoader.setVisibility(View.INVISIBLE);

        //set the location on the given parent container, according to the parameters given from config
        String dotPosition = commercialItem.getPosition();
        // The close button copies the dot's width and height so that it can occupy the dot's spot
        // when the menu opens.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCommercialDotView.getLayoutParams();
        mCloseBtnParams = new RelativeLayout.LayoutParams(params.width,params.height);

        // A position that matches none of these leaves mGravityPosition at its previous value,
        // which is 0 on the first dot.
        if(dotPosition.equalsIgnoreCase(CommercailDotPosition.BottomLeft.name()) || dotPosition.equalsIgnoreCase(CommercailDotPosition.Left.name()))
            mGravityPosition=Gravity.START|Gravity.BOTTOM;
        else if(dotPosition.equalsIgnoreCase(CommercailDotPosition.BottomRight.name()) || dotPosition.equalsIgnoreCase(CommercailDotPosition.Right.name()))
            mGravityPosition=Gravity.END| Gravity.BOTTOM;
        else if (dotPosition.equalsIgnoreCase(CommercailDotPosition.TopRight.name()))
            mGravityPosition=Gravity.END|Gravity.TOP;
        else if (dotPosition.equalsIgnoreCase(CommercailDotPosition.TopLeft.name()))
            mGravityPosition=Gravity.START|Gravity.TOP;

        params.gravity = mGravityPosition;

        // Any position containing "top" uses the plain top offset. The others add 30 raw pixels to
        // the dot's top margin only, not to the close button's.
        if(dotPosition.toLowerCase().contains("top")) {
            params.setMargins(teezerMarginLR, topOffset, teezerMarginLR, marginBottom);
            mCloseBtnParams.setMargins(teezerMarginLR, topOffset, teezerMarginLR, marginBottom);
        } else {

            //the 30 below is for making the dot a litle nice
            params.setMargins(teezerMarginLR, topOffset + 30, teezerMarginLR, marginBottom);
            mCloseBtnParams.setMargins(teezerMarginLR, topOffset , teezerMarginLR, marginBottom);
        }

        mCommercialDotView.setLayoutParams(params);
        // The loader gets the same params instance as the dot. Margin changes made while dragging
        // therefore also move the loader on its next layout.
        mMainDotLoader.setLayoutParams(params);

        mCommercialDotContainer.addView(mCommercialDotView);
        mCommercialDotContainer.addView(mMainDotLoader);
        // The overlay is added last in the root, so it draws above the page content.
        mCommercialDotRootContainer.addView(mCommercialDotContainer);

        // Drag state lives in the listener: start and last raw positions, whether this gesture
        // crossed the move threshold, and the drop zone with its trash icon.
        mCommercialDotView.setOnTouchListener(new View.OnTouchListener() {
            private float x_start = 0, y_start = 0, x_current = 0, y_current = 0;

            private FrameLayout dropZone;
            private ImageView trash;
            private boolean moved = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) v.getLayoutParams();
                int eventaction = event.getAction();

                switch (eventaction) {
                    // Returning false on DOWN lets the view keep handling the gesture, so a tap
                    // without movement still reaches the click listener. Any pending fade is
                    // cancelled, and the dot returns to full opacity while touched.
                    case MotionEvent.ACTION_DOWN: {
                        moved = false;
                        y_start = event.getRawY();
                        x_start = event.getRawX();
                        y_current = event.getRawY();
                        x_current = event.getRawX();

                        if(fadeOutTimer !=null)
                            fadeOutTimer.removeCallbacks(fadeOutTimerRunnable);

                        mCommercialDotView.setAlpha(1);
                        mCommercialDotView.invalidate();

                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float xMove = event.getRawX() - x_current;
                        float yMove = event.getRawY() - y_current;
                        x_current = event.getRawX();
                        y_current = event.getRawY();

                        // The first time the finger moves more than 10dp from the start on either
                        // axis, the dot grows by 1.2 and the drop zone appears. moved keeps this
                        // from repeating within the same gesture.
                        if((Math.abs(x_current - x_start) > Utils.convertDipToPixels(mContext, 10)
                                || Math.abs(y_current - y_start) > Utils.convertDipToPixels(mContext, 10)) && !moved){
                            //scale a little bit when started to move
                            mCommercialDotView.setScaleX(1.2f);
                            mCommercialDotView.setScaleY(1.2f);
                            moved = true;

                            showDropZoneForCommercialDot();
                        }

                        // Start and top margins grow by the step while end and bottom shrink by
                        // it, which shifts the dot without resizing it. The cast truncates each
                        // step, and x_current already holds the raw position, so a 12.7-px step
                        // moves the dot 12 px and the 0.7 is lost.
                        lParams.setMargins(lParams.getMarginStart() + (int) xMove, lParams.topMargin + (int) yMove,
                                lParams.getMarginEnd() - (int) xMove, lParams.bottomMargin - (int) yMove);
                        v.setLayoutParams(lParams);

                        // The trash icon enlarges while the dot is within the drop radius and
                        // returns to normal size otherwise.
                        if(isCommercialDotInTrash()){
                            trash.setScaleX(1.2f);
                            trash.setScaleY(1.2f);
                        }
                        else if(trash!=null) {
                            trash.setScaleX(1f);
                            trash.setScaleY(1f);
                        }

                        break;
                    }
                    // On release, the fade is restarted. After a real drag, a drop on the trash
                    // detaches the dot and sets App.preventCommercialDot, so every later
                    // drawCommercialDotOnPage returns early. Returning true then consumes the
                    // event, so no click fires.
                    case MotionEvent.ACTION_UP: {
                        mCommercialDotView.setScaleX(1f);
                        mCommercialDotView.setScaleY(1f);
                        mCommercialDotView.setAlpha(1);
                        mCommercialDotView.invalidate();
                        startFadeOutTimer();

                        if(moved) {
                            if (isCommercialDotInTrash()) {
                                mCommercialDotContainer.removeView(mCommercialDotView);
                                mCommercialDotView.setVisibility(View.GONE);
                                App.preventCommercialDot = true;
                            } else {
                                sendCommercialDotBackHome(lParams);
                            }
                            hideDropZoneForCommercialDot();
                            return true;
                        }

                        break;
                    }
                    // A cancelled gesture is handled like a drop outside the trash: scale and
                    // opacity are reset, the fade restarts and the drop zone goes away.
                    case MotionEvent.ACTION_CANCEL: {
                        mCommercialDotView.setScaleX(1f);
                        mCommercialDotView.setScaleY(1f);
                        mCommercialDotView.setAlpha(1);
                        mCommercialDotView.invalidate();

                        startFadeOutTimer();
                        sendCommercialDotBackHome(lParams);
                        hideDropZoneForCommercialDot();

                        return true;
                    }
                }

                return false;
            }

            // Measures the distance between the top-left screen corners of the trash icon and the
            // dot. For example, offsets of 30 px and 40 px give 50 px, which counts as inside only
            // when 50dp converts to more than 50 px.
            private boolean isCommercialDotInTrash() {
                if(trash!=null){
                    int[] t = new int[2];
                    trash.getLocationOnScreen(t);
                    int[] d = new int[2];
                    mCommercialDotView.getLocationOnScreen(d);

                    int radius = Utils.convertDipToPixels(mContext,50);

                      int  distance = (int)Math.sqrt(Math.pow(t[0]-d[0], 2) +
                            Math.pow(t[1]-d[1], 2));

                    if(distance < radius)
                        return true;
                }

                return false;
            }

            // Any previous drop zone is removed first, so at most one overlay exists. The trash
            // icon is 1.3 times the item's configured size in dp; for example, a width of 60
            // becomes 78dp.
            private void showDropZoneForCommercialDot() {
                if(dropZone !=null) {
                    if(trash!=null) {
                        dropZone.removeView(trash);
                        trash.setVisibility(View.GONE);
                        trash = null;
                    }
                    mCommercialDotRootContainer.removeView(dropZone);
                    dropZone.setVisibility(View.GONE);
                    dropZone = null;
                }

                dropZone = new FrameLayout(mContext);
                dropZone.setBackgroundColor(Color.parseColor("#CC000000"));
                FrameLayout.LayoutParams dropZoneParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                dropZone.setLayoutParams(dropZoneParams);
                //protect from parent clipping
                dropZone.post(new Runnable() {
                    @Override
                    public void run() {
                        disableClipOnParents(dropZone);
                    }
                });

                trash = new ImageView(mContext);
                trash.setImageResource(R.drawable.trash);
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(Utils.convertDipToPixels(mContext, (int)(commercialItem.getWidth() * 1.3f)),Utils.convertDipToPixels(mContext, (int)(commercialItem.getHeight() * 1.3f)));
                params2.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params2.bottomMargin = marginBottom;
                trash.setLayoutParams(params2);
                dropZone.addView(trash);

                // Inserted at the dot container's index, which places the overlay just below the
                // dot, so the dot stays drawn on top of it.
                mCommercialDotRootContainer.addView(dropZone, mCommercialDotRootContainer.indexOfChild(mCommercialDotContainer));
            }

            // Turns off child clipping on the view and every ancestor up the hierarchy. The
            // recursion stops at the first parent that is not a View.
            public void disableClipOnParents(View v) {
                if (v == null)
                    return;
                if (v.getParent() == null)
                    return;
                if (v instanceof ViewGroup) {
                    ((ViewGroup) v).setClipChildren(false);
                }
                if (v.getParent() instanceof View) {
                    disableClipOnParents((View) v.getParent());
                }
            }
            private void hideDropZoneForCommercialDot() {
                if(dropZone !=null) {
                    mCommercialDotRootContainer.removeView(dropZone);
                    dropZone.setVisibility(View.GONE);
                    dropZone = null;
                }
            }

            private void sendCommercialDotBackHome(FrameLayout.LayoutParams params) {
            }
        });

        // Taps are ignored while the loader spins or the menu is open. The 100 ms animation runs
        // from the current opacity back to full.
        mCommercialDotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsAnimationEnded && !mIsMenuOpen) {
                    if(fadeOutTimer !=null)
                        fadeOutTimer.removeCallbacks(fadeOutTimerRunnable);

                    Animation blinkAnimation = new AlphaAnimation(mCommercialDotView.getAlpha(), 1.0f);
                    blinkAnimation.setInterpolator(new DecelerateInterpolator());
                    blinkAnimation.setDuration(100);
                    mCommercialDotView.startAnimation(blinkAnimation);

                    // Menu mode blocks new draws while items download, and the final menu callback
                    // sets drawing back on. Solo mode routes straight to the item's landing page.
                    if (mCurrentMode instanceof CommercialDotMenu) {
                        mCanDraw = false;
                        downloadCommercialItems();
                    } else {
                        //open the ads default url when clicked on the dot
                        PageViewDetails storyArr = App.sRoutingHandler.findScreen(commercialItem.getPageUrl());
                        MakoDisplayScreenHandler.displayScreen(mContext, storyArr, null, null, null, false);
                    }
                }
            }
        });

        startFadeOutTimer();
    }

    /**
     * Cancels any pending fade and schedules a new one after mTransparentTime seconds. The opacity
     * is captured when the fade is scheduled. The fade uses fillAfter, which keeps the view
     * looking half transparent but does not change its alpha property. A later capture therefore
     * still reads the value last set with setAlpha, which is 1 after a touch.
     */
    private void startFadeOutTimer() {
        if(fadeOutTimer !=null)
            fadeOutTimer.removeCallbacks(fadeOutTimerRunnable);
        if(mCommercialDotView !=null) {
            fadeOutTimer = new Handler(Looper.getMainLooper());
            final float alpha = mCommercialDotView.getAlpha();
            fadeOutTimerRunnable = new Runnable() {
                @Override
                public void run() {
                    Animation blinkAnimation2 = new AlphaAnimation(alpha, 0.5f);
                    blinkAnimation2.setInterpolator(new DecelerateInterpolator());
                    blinkAnimation2.setDuration(300);
                    blinkAnimation2.setFillAfter(true);
                    mCommercialDotView.startAnimation(blinkAnimation2);
                    fadeOutTimer = null;
                }
            };
            fadeOutTimer.postDelayed(fadeOutTimerRunnable, Utils.convertSecondsToMilliseconds(mTransparentTime));
        }


    }

    public boolean isMenuOpen(){
        return mIsMenuOpen;
    }

    /**
     * Spins the loader, then requests every menu item's details and image in parallel. Every
     * outcome, success or failure, adds one to mChildViewCount and calls
     * updateCommercialDotDrawState. Rows are added in completion order, not list order.
     */
    private void downloadCommercialItems(){
        startLoader(mMainDotLoader);

        //analytics
        AnalyticsAPI analyticsAPI = AnalyticsAPI.getInstance(mContext);
        analyticsAPI.trackCommercialDotOpened();

        createChildViewContainer();
        // Rows from a previous open are removed, so reopening does not stack duplicates.
        mCommercialDotChildViewContainer.removeAllViews();
        final CommercialDotMenu commercialDotMenu = (CommercialDotMenu)mCurrentMode;
        mChildViewCount = 0;

        for(int i = 0; i< commercialDotMenu.getCommercialItems().size(); i++){
            final CommercialDetails cd = commercialDotMenu.getCommercialItems().get(i);
            final String url = commercialDotMenu.getCommercialItemsUrls().get(i);

            downloadCommercialDetailsFromUrl(cd, url, new DownloadCommercialDetailsListener() {

                @Override
                public void successfullyDownloadCommercialDetails(final CommercialDetails commercialItem) {
                    downloadImageFromUrl(commercialItem.getWidth(), commercialItem.getHeight(), commercialItem.getImageUrl(), new DownloadImageTask.DownloadImageTaskListener() {
                        @Override
                        public void successfullyLoadingImage(ImageView image) {

                            // Analytics
                            if(url.contains("pubads")) {
                                AnalyticsAPI analyticsAPI = AnalyticsAPI.getInstance(mContext);
                                analyticsAPI.trackCommercialDotDfpItemIsShown(commercialItem.getImageUrl());
                            } else {
                                AnalyticsAPI analyticsAPI = AnalyticsAPI.getInstance(mContext);
                                analyticsAPI.trackCommercialDotItemIsShown(commercialItem.getImageUrl());
                            }

                            mChildViewCount++;

                            final ImageView loader = new ImageView(mContext);
                            loader.setImageResource(R.drawable.commercial_dot_loader);
                            loader.setVisibility(View.INVISIBLE);

                            FrameLayout childLayout = new FrameLayout(mContext);
                            FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            childLayout.setLayoutParams(childParams);

                            // The image keeps its loaded size and gets a 40-px top margin in raw
                            // pixels. The loader shares the same params, so it covers the image.
                            FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(image.getLayoutParams().width,image.getLayoutParams().height);
                            itemParams.setMargins(0,40,0,0);
                            image.setLayoutParams(itemParams);
                            loader.setLayoutParams(itemParams);
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onCommercialDotItemClicked(commercialItem, loader);
                                }
                            });

                            childLayout.addView(image);
                            childLayout.addView(loader);

                            // A titled item becomes a row of image and text. The typeface is
                            // loaded from assets again for each titled item.
                            if(commercialItem.getTitle()!=null) {
                                LinearLayout itemContainerLayout = new LinearLayout(mContext);
                                FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                containerParams.gravity = Gravity.CENTER;
                                itemContainerLayout.setLayoutParams(containerParams);
                                itemContainerLayout.setGravity(Gravity.CENTER);

                                Typeface heliumFont = Typeface.createFromAsset(mContext.getAssets(),"fonts/fbreformanarrow_regularRg.ttf");
                                CustomTextView textView = new CustomTextView(mContext);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                params.gravity = Gravity.CENTER;
                                textView.setHebText(commercialItem.getTitle());
                                textView.setTypeface(heliumFont);
                                textView.setTextColor(Color.parseColor("#ffffff"));
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                                textView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onCommercialDotItemClicked(commercialItem, loader);
                                    }
                                });
                                // With start-aligned gravity, the image comes first and the text
                                // gets a 40-px start margin. Otherwise the text comes first with a
                                // 40-px end margin, so the image stays on the dot's side.
                                if ((mGravityPosition & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.START) {
                                    params.setMargins(40,20, 0 ,0);
                                    textView.setLayoutParams(params);
                                    itemContainerLayout.addView(childLayout);
                                    itemContainerLayout.addView(textView);
                                } else {
                                    params.setMargins(0,20,40,0);
                                    textView.setLayoutParams(params);
                                    itemContainerLayout.addView(textView);
                                    itemContainerLayout.addView(childLayout);
                                }
                                mCommercialDotChildViewContainer.addView(itemContainerLayout);
                            } else {
                                mCommercialDotChildViewContainer.addView(childLayout);
                            }



                            updateCommercialDotDrawState();
                        }

                        @Override
                        public void failedToLoadImage() {
                            mChildViewCount++;
                            updateCommercialDotDrawState();
                        }
                    });
                }

                @Override
                public void failedToDownloadCommercialDetails() {
                    mChildViewCount++;
                    updateCommercialDotDrawState();
                }
            });
        }
    }
    /**
     * Routes to the item's landing page and records a click. The analytics call is chosen by
     * whether the page URL contains "pubads".
     */
    private void onCommercialDotItemClicked(CommercialDetails commercialItem, ImageView loader) {
        String ul = commercialItem.getPageUrl();

        PageViewDetails storyArr = App.sRoutingHandler.findScreen(ul);
        if(commercialItem.getPageUrl().contains("pubads")) {
            AnalyticsAPI analyticsAPI = AnalyticsAPI.getInstance(mContext);
            analyticsAPI.trackCommercialDotDfpItemClicked(commercialItem.getImageUrl());
        } else {
            AnalyticsAPI analyticsAPI = AnalyticsAPI.getInstance(mContext);
            analyticsAPI.trackCommercialDotItemClicked(commercialItem.getImageUrl());
        }
        MakoDisplayScreenHandler.displayScreen(mContext, storyArr, null, null, null, false);
    }

    /**
     * Builds the close button and the menu list only once, since later opens reuse them. The close
     * button uses mCloseBtnParams, so it takes the dot's place.
     */
    private void createChildViewContainer() {
        if(mCommercialDotChildViewContainer == null) {
            mCloseBtnContainer = new LinearLayout(mContext);
            mCloseBtnContainer.setLayoutParams(mCloseBtnParams);
            mCloseBtnContainer.setGravity(Gravity.CENTER);
            mCloseBtnContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeChildViewMenu();
                }
            });

            ImageView closeBtn = new ImageView(mContext);
            closeBtn.setImageResource(R.drawable.btn_close_commercial_dot);
            LinearLayout.LayoutParams closeBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            closeBtnParams.gravity = Gravity.CENTER;
            closeBtn.setLayoutParams(closeBtnParams);
            mCloseBtnContainer.addView(closeBtn);


            mCommercialDotChildViewContainer = new LinearLayout(mContext);
            mCommercialDotChildViewContainer.setOrientation(LinearLayout.VERTICAL);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(teezerMarginLR,0,teezerMarginLR,0);
            // The list goes above the close button when the position contains "bottom" in any case,
            // otherwise below it.
            if(mCurrentMode.getCommercialItem().getPosition().toLowerCase().contains("bottom")) {
                params.addRule(RelativeLayout.ABOVE, mCloseBtnContainer.getId());
            }
            else{
                params.addRule(RelativeLayout.BELOW, mCloseBtnContainer.getId());
            }
            // The masked value equals END for end-aligned dot positions; every other position
            // aligns the list to the left edge.
            if((mGravityPosition & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            mCommercialDotChildViewContainer.setLayoutParams(params);
        }
    }


    /**
     * Hides the menu without detaching it, so updateCommercialDotDrawState can show it again. It
     * also shows the dot, clears the backdrop and restarts the fade. Nothing happens before the
     * first menu open.
     */
    public void closeChildViewMenu(){
        if(mCommercialDotChildViewContainer!=null && mCommercialDotView!=null) {
            mCommercialDotChildViewContainer.setVisibility(View.INVISIBLE);
            mCloseBtnContainer.setVisibility(View.INVISIBLE);
            mCommercialDotView.setVisibility(View.VISIBLE);
            mCommercialDotContainer.setBackgroundColor(Color.TRANSPARENT);
            mCommercialDotContainer.clearFocus();
            mCommercialDotContainer.setClickable(false);

            mIsMenuOpen = false;

            startFadeOutTimer();
        }
    }

    //once all menu items were handled, allow drawing again and open the menu if any item was added
    private void updateCommercialDotDrawState(){
        // For example, with three items where two images load and one download fails, the count
        // reaches 3 and the menu opens with two rows. If none succeed, only the loader stops. With
        // an empty item list no callback arrives, so this method is never reached.
        CommercialDotMenu menu = (CommercialDotMenu)mCurrentMode;
        if(mChildViewCount == (menu.getCommercialItems().size())){
            mCanDraw = true;

            if(mCommercialDotChildViewContainer.getChildCount() >0 ) {
                mIsMenuOpen = true;
                mCommercialDotContainer.setBackgroundColor(Color.parseColor("#E00C131A"));
                mCommercialDotView.setVisibility(View.GONE);
                mCommercialDotChildViewContainer.setVisibility(View.VISIBLE);
                mCommercialDotContainer.requestFocus();
                mCommercialDotContainer.setClickable(true);
                mCloseBtnContainer.setVisibility(View.VISIBLE);
                // The close button is added before the list, so the list draws above it. The
                // parent checks keep a reopened menu from being added twice.
                if (mCloseBtnContainer.getParent() == null)
                    mCommercialDotContainer.addView(mCloseBtnContainer);
                if (mCommercialDotChildViewContainer.getParent() == null)
                    mCommercialDotContainer.addView(mCommercialDotChildViewContainer);
            }
            stopLoader(mMainDotLoader);

        }
    }

    /**
     * Starts a DownloadImageTask with the requested size. The listener gets the resulting
     * ImageView or the failure.
     */
    private void downloadImageFromUrl(int width, int height, String url, DownloadImageTask.DownloadImageTaskListener listener){
        DownloadImageTask downloadImageTask = new DownloadImageTask(mContext, width, height, listener);
        downloadImageTask.execute(url);
    }

    public void onScroll(){
    }

    public void onScrollStop(){

    }

    /**
     * Spins the view around its center once every 700 ms with no end. Clearing mIsAnimationEnded
     * also blocks dot taps until stopLoader runs.
     */
    private void startLoader(View v){
        if(mMainDotLoader !=null) {
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(700);
            rotate.setRepeatCount(Animation.INFINITE);
            v.startAnimation(rotate);
            mIsAnimationEnded = false;
        }
    }

    /**
     * Stops the spin, hides the view and lets dot taps through again.
     */
    private void stopLoader(View v){
        if(v != null) {
            v.clearAnimation();
            v.setVisibility(View.INVISIBLE);
            mIsAnimationEnded = true;
        }
    }

    /**
     * downloadCommercialDetailsFromUrl calls exactly one of these per request: success for any
     * received response, failure for an HTTP error.
     */
    public interface  DownloadCommercialDetailsListener{
        void successfullyDownloadCommercialDetails(CommercialDetails commercialItem);
        void failedToDownloadCommercialDetails();
    }
}
