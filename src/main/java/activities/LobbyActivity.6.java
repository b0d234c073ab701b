package activities;

import adapters.LobbyAdapter;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import base.App;
import base.MakoLogger;
import base.OutbrainApi;

import com.jalnovan.foodApp.R;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.Outbrain;
import infra.ConfigDataMakoMobile;
import infra.DataParser;
import java.util.ArrayList;

import objects.Channel;
import objects.HPChannels;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import video.FeedrollView;

import widgets.CustomTextView;

public class LobbyActivity extends MMActivity implements SensorEventListener, FeedrollView.IFeedrollListener
{
    private boolean mRefreshButtonClicked = false;


    protected LobbyAdapter mMainAdapter;
    public ExpandableListView mListView;
    protected ArrayList<XmlHashtable> mTeezerAds;
    private View stickyHeaderLayout;
    private View TickerLayout;
    private int zeroPosition;
    private int endPosition;
    private int statusBarHeight;
    private int benchmark;
    private int startTopPos;
    private int oldPos;
    private int scrollDirection;
    private CustomTextView title;
    private LinearLayout stickyHeaderParent;
    private String newsFlashesResponse;
    protected boolean hasTopBanner = false;
    private ArrayList<HPChannels> mainData = null;
    private int down = 0;
    private int up = 1;

    /**
     * Positions the floating sticky header for each guid in the "stickyHeaderArray" config. pos is
     * a scroll position compared with the previous call's. Does nothing unless "allowStickyHeader"
     * is exactly "true" and the adapter has sticky header views.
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
        String multipleStickyHeaders = ConfigDataMakoMobile.getTagInGroup("defaults", "stickyHeaderArray");
        try {
            JSONArray arr = new JSONArray(multipleStickyHeaders);
            // Direction changes only when both positions are positive and differ; an equal
            // position keeps the previous direction.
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
                // With no end holders the rect stays empty, so endPosition becomes 0.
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
                // 0 means not yet captured, so a real top of 0 is measured again on the next call.
                // The value is stored in dp, not px.
                if (startTopPos == 0)
                    startTopPos = (int)convertPixelsToDp(rectForGroups.top);

                if (TickerLayout != null && makoHeaderContainer != null && stickyHeaderParent != null) {
                    // The sticky view and the status bar height are looked up once, on the first
                    // pass that has all the needed views.
                    if (stickyHeaderLayout == null) {
                        stickyHeaderLayout = findViewById(R.id.stickyHeader);
                        Rect rect = new Rect();
                        Window window = getWindow();
                        window.getDecorView().getWindowVisibleDisplayFrame(rect);
                        statusBarHeight = rect.top;
                    }

                    FrameLayout.LayoutParams stickyParams = (FrameLayout.LayoutParams)stickyHeaderLayout.getLayoutParams();
                    FrameLayout.LayoutParams stickyParentParams = (FrameLayout.LayoutParams)stickyHeaderParent.getLayoutParams();

                    // zeroPosition is the header container's bottom edge on screen. It is
                    // refreshed only after the header has been laid out; before that it keeps its
                    // last value, 0 at first.
                    if (makoHeaderContainer.getHeight() > 0) {
                        Rect rectForZerro = new Rect();
                        makoHeaderContainer.getGlobalVisibleRect(rectForZerro);
                        zeroPosition = rectForZerro.top + makoHeaderContainer.getHeight();
                    }



                    title = (CustomTextView) ((ViewGroup) thisHolder.mClickable)
                            .getChildAt(1);


                    final CustomTextView stickyTitle = (CustomTextView) stickyHeaderLayout.findViewById(R.id.title);
                    CustomTextView origTitle = (CustomTextView) title;
                    stickyTitle.setHebText((String) origTitle.getText(), "fonts/fbreformanarrow_boldbold.ttf",
                            "fonts/fbreformanarrow_boldbold.ttf");


                    final ImageView stickyImage = (ImageView) stickyHeaderLayout.findViewById(R.id.stickyHeaderImage);
                    ImageView origImage = (ImageView) thisHolder.mHeaderImage;
                    stickyImage.setImageDrawable(origImage.getDrawable());


                    // Group top is below the header bar but within four times its bottom edge: the
                    // sticky copy follows the group. The global rect is in screen coordinates, so
                    // the status bar height is removed to get a margin. Example: zeroPosition 200,
                    // top 500, status bar 60 gives topMargin 440.
                    if (rectForGroups.top > zeroPosition && rectForGroups.top < zeroPosition * 4) {
                        stickyParams.topMargin = rectForGroups.top - statusBarHeight;
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                        stickyHeaderLayout.setVisibility(View.VISIBLE);

                    }

                    // The group top has passed the header bar but not half of its offset. The copy
                    // is pinned under the header only if it is already visible. benchmark records
                    // the scroll position plus the sticky height at that moment, for the later
                    // tests.
                    if (rectForGroups.top <= zeroPosition && rectForGroups.top > zeroPosition / 2 && stickyHeaderLayout.getVisibility() == View.VISIBLE) {
                        stickyParams.topMargin = makoHeaderContainer.getHeight();
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                        benchmark = (stickyHeaderLayout.getHeight() + mainPos);
                    }
                    // As the group's end marker comes within one sticky height of the header bar,
                    // the sticky copy is pushed up by the overlap. Example: header 150,
                    // zeroPosition 200, sticky 80, endPosition 250 gives topMargin 150 - (280 -
                    // 250) = 120. The > 40 test skips an endPosition of 0, which is what an empty
                    // rect gives.
                    if (endPosition <= zeroPosition + stickyHeaderLayout.getHeight() && endPosition > 40) {
                        stickyParams.topMargin = makoHeaderContainer.getHeight() - ((zeroPosition + stickyHeaderLayout.getHeight()) - endPosition);
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                    }
                    // Beyond four times zeroPosition the group is far down, so the copy is hidden
                    // and its margin reset.
                    if (rectForGroups.top > zeroPosition * 4) {
                        stickyParams.topMargin = 0;
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                        stickyHeaderLayout.setVisibility(View.GONE);

                    }
                    // Once past benchmark, with the end marker more than 100 px below the pinned
                    // copy, the copy stays at the header height and the parent slides up by its
                    // own full height.
                    if (mainPos > benchmark && mainPos > 0 && endPosition > zeroPosition + stickyHeaderLayout.getHeight() + 100) {
                        stickyParams.topMargin = makoHeaderContainer.getHeight() - (stickyHeaderLayout.getHeight() - stickyHeaderLayout.getHeight());
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                        stickyParentParams.topMargin = -stickyHeaderParent.getHeight();
                        stickyHeaderParent.setLayoutParams(stickyParentParams);
                    }
                    int totalHeight = 0;
                    for (int h = 0; h < mMainAdapter.groupHeight.size(); h++)
                    {
                        totalHeight += (Integer) mMainAdapter.groupHeight.get(h);
                    }
                    // Once the position passes benchmark plus 1.5 times the summed group heights,
                    // the sticky copy and its parent are both moved fully off screen. Example:
                    // benchmark 300 and groups totalling 1000 hide it past 1800. benchmark > 0
                    // requires the pinned state to have been reached first.
                    if (mainPos > (benchmark + (totalHeight * 1.5)) && benchmark > 0) {
                        stickyParams.topMargin = -stickyHeaderLayout.getHeight();
                        stickyHeaderLayout.setLayoutParams(stickyParams);
                        stickyParentParams.topMargin = -stickyHeaderParent.getHeight();
                        stickyHeaderParent.setLayoutParams(stickyParentParams);
                    }
                    // oldPos advances only on passes where the header views exist.
                    oldPos = mainPos;
                }
            } // end for
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }

    }

    /**
     * Uses system display metrics and rounds to whole dp. Example: 300 px at 480 dpi is 300 / 3 =
     * 100 dp.
     */
    public static float convertPixelsToDp(float px){
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = Math.round(px/(metrics.densityDpi / 160f));
        return dp;
    }
    /**
     * Inverse of convertPixelsToDp, also rounded. Example: 100 dp at 480 dpi is 300 px.
     */
    public static float convertDpToPixel(float dp){

        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = Math.round(dp * (metrics.densityDpi / 160f));
        return px;
    }

    public void openGroupLink(HPChannels channel, boolean brandingGroup) {
        if (brandingGroup) {
            if (channel.getAnimatedHeaderData() != null &&
                    channel.getAnimatedHeaderData().getLocal_click_url() != null &&
                    channel.getAnimatedHeaderData().getLocal_click_url().length() > 0)
            {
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
        String guid = channel.getGuid();

        if (guid == null || guid.isEmpty())
            return;
        // A URL mapped for this guid takes precedence over opening a channel lobby.
        if (App.moreOnChannelToUrlMapping != null && App.moreOnChannelToUrlMapping.optString(guid, "").length() > 0) {
            handleExternalAppUrlCalls(App.moreOnChannelToUrlMapping.optString(guid, ""),
                    "Partner=AppOrdering" + channel.getChannelName(), null, false);
            return;
        }

        Channel ch = App.getInstance().getChannelById(guid);
        if (ch != null) {
            ch.mGuid = guid;
        } else {
            // An unknown channel gets a placeholder named by its guid, carrying this screen's ad
            // data.
            ch = new Channel();
            ch.mGuid = guid;
            ch.mAdData = mAdData;
            ch.mName = guid;
        }

        Intent i = new Intent(LobbyActivity.this, LobbyActivity.class);
        i.putExtra("channel", ch);
        i.putExtra("partner", "Partner=AppOrdering");
        i.putExtra("referer", getValueForReferer());
        startActivity(i);
    }

    /**
     * Loads the teaser ads by Type: "banner" into a web view, "sponsored" and "sponsored_monster"
     * by fetching their XML, anything else straight into the list. A null list loads nothing.
     */
    protected void loadSponsoredAds() {
        if (mTeezerAds == null)
            return;

        for (int h = 0; h < mTeezerAds.size(); h++) {
            final XmlHashtable currAd = mTeezerAds.get(h);
            final String adType = currAd.getString("Type");
            String adUrl = currAd.getString("URL");


            if (adType.equalsIgnoreCase("banner")) {
                //load Teezer banner
                currAd.put("webview", loadTeezerAd(adUrl, "teezer banner", new Runnable() {
                    @Override
                    public void run() {
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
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

                // Requests are staggered 50 ms apart by index: ad 0 starts at once, ad 3 after 150
                // ms. new Handler() binds to the calling thread's looper, so this must run on a
                // looper thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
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
                                    // A response is taken directly only when it has <sponsored-ad>
                                    // and no wrapper. Anything else goes to the wrapper path,
                                    // which makes a second request.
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
                                                                // Tabs and line breaks are stripped from the wrapped
                                                                // response before parsing; the direct response is
                                                                // parsed as received.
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                    // Other ad types are added as they are, only on API 14 and up. currAd must
                    // carry Integer group_position and child_position here.
                    MakoLogger.debug("TopBanner", "add mid feedroll to list group = " + ((Integer) currAd.get("group_position")).intValue() + " child = " + ((Integer) currAd.get("child_position")).intValue());
                    mMainAdapter.addItemsToList(currAd);
                    mListView.postInvalidate();
                }
            }

        }
    }

    /**
     * Tags the ad with its kind and places it at currAd's child position. Monster ads also copy
     * Height and Width. Fires the impression URL, ignoring the response, then adds the ad to the
     * adapter.
     */
    private void addSponsoredAdToTezzerList(XmlHashtable currAd,
                                            String adType, XmlHashtable sponsoredAd) {
        if (adType.equalsIgnoreCase("sponsored")) {
            sponsoredAd.put("sponsored_ad", "1");
            String Caption = currAd.getString("Caption");
            if (Caption != null || (Caption != null && Caption.length() > 0)) {
                sponsoredAd.put("caption", Caption);
            }
        } else {
            sponsoredAd.put("sponsored_monster_ad", "1");
            sponsoredAd.put("Height", currAd.get("Height"));
            sponsoredAd.put("Width", currAd.get("Width"));
        }

        // The stored group position is replaced by the index of the same HPChannels instance in
        // mainData. Matching is by reference, and the last match wins.
        int groupPosition = (Integer) currAd.get("group_position");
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
        // URLs of four characters or fewer are not requested.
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

        int childPosition = (Integer) currAd.get("child_position");
        sponsoredAd.put("group_position", groupPosition);
        sponsoredAd.put("child_position", childPosition);
        mMainAdapter.addItemsToList(sponsoredAd);
        mListView.postInvalidate();
    }

    public void launchArticleViewer(HPChannels channel, XmlHashtable lobbyListItem) {
        String enableMakoCat = ConfigDataMakoMobile.getTagInGroup("defaults","enable_item_mako_cat_dfp_from_lobby");
        String itemMakoCatDFPUrl = mergePageAdData(lobbyListItem.getString("itemMakoCatDFP"));

        // The DFP URL is passed on only when the config flag is "true", ignoring case.
        if(enableMakoCat == null || !enableMakoCat.equalsIgnoreCase("true")){
            itemMakoCatDFPUrl = null;
        }

        // Boolean.valueOf yields true only for "true" in any case; null or other text gives false.
        Boolean isAutoPlay = Boolean.valueOf(lobbyListItem.getString("IsVideo"));

        String url;
        if (lobbyListItem.containsKey("url"))
            url = lobbyListItem.getString("url");
        else
            url = lobbyListItem.getString("URL");


        if (url != null && url.length() > 0) {
            // The lobby name is mFriendlyUrl without its first character when it is longer than
            // one character, otherwise the %GUID% dictionary value.
            handleExternalAppUrlCalls(url, "Partner=Lobby_%LOBBY%_Section_%SECTION%".replace("%LOBBY%", mFriendlyUrl != null && mFriendlyUrl.length() > 1 ? mFriendlyUrl.substring(1) : (String) DictionaryUtils.getValue("%GUID%")).replace("%SECTION%", "המתכונים שלי"), itemMakoCatDFPUrl, isAutoPlay);
        }

        // report article click
        if (lobbyListItem.containsKey("ReportUrl")) {
            String reportUrl = lobbyListItem.getString("ReportUrl");
            if (reportUrl != null) {
                // The click is reported even when no URL was opened. Appending with "&" assumes
                // the report URL already has a query string.
                Utils.getStringAsync(reportUrl + "&noRedirect=true", this, false,
                        null);
            }
        }


    }





    public void ReportSponsoredAdClicked(String erateId) {

        String reportTagUrl = ConfigDataMakoMobile.getTagInGroup("sources","sponsored-ad-erate");

        // An id that reads "null" as text counts as absent.
        if (reportTagUrl != null && erateId != null && !erateId.equalsIgnoreCase("null")) {
            reportTagUrl = reportTagUrl.replace("%ERATE_ID%",erateId);
            Utils.getStringAsync(reportTagUrl, this, ConfigDataMakoMobile.replacePlaceholders, null);
        }

    }

    /**
     * Returns false when it had to jump to the top, and true when the list was already there.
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
     * Keys must match those written when the state was saved; missing ones read as false or null.
     */
    @Override
    protected void restoreFromBundle(Bundle savedInstanceState) {
        super.restoreFromBundle(savedInstanceState);
        mNewDataExistOnServer = savedInstanceState.getBoolean("mNewDataExistOnServer");
        mRefreshButtonClicked = savedInstanceState.getBoolean("mRefreshButtonClicked");
        newsFlashesResponse=savedInstanceState.getString("newsFlashesResponse");
        hasTopBanner=savedInstanceState.getBoolean("hasTopBanner");

    }

    protected void loadOutbrainRecommendationListInBottomLine() {

        OutbrainApi.loadOutbrainRecommendationListUsingOutbrainLobbyConfig(this, getGuid(),mFriendlyUrl,false,new OutbrainApi.IOutbrainListener() {
            @Override
            public void successfullyLoadOutbrainRecommendationList(String bottomlineOutbrainWidgetID ,String bottomlineResourceUrl, final OBRecommendationsResponse recommendationsResponse) {
                // With no recommendations or a failed load, an empty footer is added so the list
                // still ends with some space.
                if (recommendationsResponse.getAll() != null && recommendationsResponse.getAll().size() > 0) {
                    initBottomLine(recommendationsResponse, bottomlineOutbrainWidgetID ,bottomlineResourceUrl);
                }else{
                    //inflate empty layout in bottom just to create some space
                    if(mListView != null){
                        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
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
}
