package activities;

import adapters.LobbyAdapter;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import base.App;
import base.ArticlesHandler;
import base.MakoLogger;
import base.SaveArticleListener;

import com.jalnovan.foodApp.R;
import com.outbrain.OBSDK.Entities.OBRecommendation;

import handlers.AppData;
import handlers.FeedrollHandler;

import infra.ConfigDataMakoMobile;
import infra.ContainerHolderSingleton;
import java.util.ArrayList;
import java.util.Hashtable;
import objects.FirstReportDetails;
import objects.HPChannels;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.AdLib.AdsManager;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import video.FeedrollView;

import widgets.TeaserLongPressDialog;

/**
 * Lobby - Main List View Activity consisting of Channels and articles.
 * 
 */
public class LobbyActivity extends MMActivity implements SensorEventListener, FeedrollView.IFeedrollListener {

    protected String mainDataResponse;
    private String newsFlashesResponse;

    public ExpandableListView mListView;
    protected LobbyAdapter mMainAdapter;
    /**
     * -1 means no scroll or touch state has been recorded yet.
     */
    private int mLastScrollState = -1;
    private int mListTouchState = -1;

    protected Hashtable<String, String> mScrollIndexes;
    protected ArrayList<XmlHashtable> mTeezerAds;

    private LinearLayout bannerView;
    private View topBannerLayout;
    private Button closeTopBtn;
    protected boolean hasTopBanner = false;

    //first report
    private View firstReportLayout;
    private View hpHeader;




    private void downloadFirstReport() {
        String firstReportUrl = ConfigDataMakoMobile.getTagInGroup("sources", "first_report");
        if (firstReportUrl != null) {
            Utils.getJSONObjectAsync(firstReportUrl, LobbyActivity.this, false, new AsyncHTTPJSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        // Without a PrimaryReport nothing is drawn and onFailure is not called.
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
                            if (!jsonObj.isNull("creation_time")&&!jsonObj.getString("creation_time").isEmpty()) {
                                firstReportDetails.setCreationTime(Long.parseLong(jsonObj.getString("creation_time")));
                            }

                            boolean isExpired = false;
                            String timeForExpireInMin = ConfigDataMakoMobile.getTagInGroup("defaults", "first_report_duration_in_min");
                            // A report created at time T stays visible until T plus the configured
                            // duration, converted from minutes to milliseconds. If the duration
                            // tag is missing or empty, the report never expires. creation_time is
                            // compared with System.currentTimeMillis(), so it is read as epoch
                            // milliseconds.
                            if (timeForExpireInMin != null&&!timeForExpireInMin.isEmpty() && Utils.convertMinuetsToMillisecond(Integer.parseInt(timeForExpireInMin)) + firstReportDetails.getCreationTime() < System.currentTimeMillis()) {
                                isExpired = true;
                            }
                            // The text is required and the title is optional. An expired report or
                            // one without text goes to the empty failure handler, so the layout is
                            // left as it was.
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

    private void drawFirstReportLayout(FirstReportDetails details) {
        // hpHeader must already be set when the download completes.
        firstReportLayout = hpHeader.findViewById(R.id.firstReportLayout);

        if (firstReportLayout != null) {
            firstReportLayout.setVisibility(View.VISIBLE);
            LinearLayout mainContainer = (LinearLayout) firstReportLayout.findViewById(R.id.firstReportMainContainer);
            mainContainer.setVisibility(View.VISIBLE);

            if (details.getTitle() != null) {
                // The title and text ids come from com.facebook.R, so the layout must use those
                // same ids.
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

    private void loadTopFeedroll() {
        if (bannerView != null) {
            MakoLogger.debug("TopBanner", "try to load top feedroll");
            bannerView.setVisibility(View.VISIBLE);
            bannerView.removeAllViews();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            bannerView.setLayoutParams(params);
            bannerView.invalidate();
            // Position (0, 0) marks the top banner slot. onFeedrollError falls back to the live
            // box only for this position.
            FeedrollView feedrollView = FeedrollHandler.getInstance(this).createFeedrollViewAndRequestAd(0, 0);
            bannerView.addView(feedrollView);
        }
    }

    @Override
    public void onFeedrollError(int groupPosition, int childPosition) {
        // Only the top slot (0, 0) that loadTopFeedroll requests falls back to the live box.
        // Errors in feedrolls further down the list are ignored.
        if (groupPosition == 0 && childPosition == 0) {
            loadLiveBox();
        }
    }

    @Override
    public void onFeedrollClicked(String clickedUrl) {
        handleExternalAppUrlCalls(clickedUrl, "", null, false);
    }

    @Override
    public void onFeedrollRelease(int groupPosition, int childPosition) {
        // Child type 7 is the same type that the recycler listener pauses as a video ad. The
        // bounds checks stop removeItem from running on positions the adapter no longer has. The
        // handler's view is released whether or not an item was removed.
        if (mMainAdapter != null && mMainAdapter.getGroupCount() > groupPosition && mMainAdapter.getChildrenCount(groupPosition) > childPosition && mMainAdapter.getChildType(groupPosition, childPosition) == 7) {
            mMainAdapter.removeItem(groupPosition, childPosition);
        }
        FeedrollHandler.getInstance(this).removeFeedrollView(groupPosition, childPosition);
    }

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
                    // A live box failure hides the whole top banner area, close button included.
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

    private void setGTMContainerVersion() {
        String newVersion = ConfigDataMakoMobile.getTagInGroup("defaults", "gtm-container-version");
        // The two defaults differ ("0" against "-1"), so a first run with no stored preference
        // always counts as a new version and triggers a refresh.
        if (newVersion == null) newVersion = "0";
        String oldVersion = Utils.getPrefString(this, "gtmContainerVersion", "gtmContainerVersionPrefs");
        if (oldVersion == null) oldVersion = "-1";
        if (!newVersion.equals(oldVersion)) {
            try {
                // The new version is stored before the refresh. If refresh() throws, it is not
                // retried until the configured version changes again.
                Utils.putPrefString(LobbyActivity.this, "gtmContainerVersion", newVersion, "gtmContainerVersionPrefs");
                ContainerHolderSingleton.getContainerHolder().refresh();
            } catch (Exception e) {
                MakoLogger.error("ERROR", e.getMessage());
            }
        }

    }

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
                // The message shows once per version. A missing or zero msg_version never shows.
                // The version is saved even when there is no url, so a message without a url still
                // uses up its version. A JSONException thrown before the save leaves the version
                // unsaved, so the message is tried again on the next check.
                if (oldVersion < currentVersion && currentVersion > 0) { //check if version of opening msg is new and load it
                    if (!jsonObj.isNull("url") && !jsonObj.getString("url").isEmpty()) {
                        // The url value "notifications" is a keyword that opens the notification
                        // screen rather than a link.
                        if (jsonObj.getString("url").equals("notifications")) {
                            Intent msgIntent = new Intent(this, PushNotificationActivity.class);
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



    @Override
    protected void restartApplication() {
        super.restartApplication();
        FeedrollHandler.getInstance(this).pauseFeedroll();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is saved only after the main data has arrived. Before that the bundle stays empty
        // and super is not called.
        if (mainDataResponse != null) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("hasTopBanner", hasTopBanner);
            outState.putBoolean("mNewDataExistOnServer", mNewDataExistOnServer);
            outState.putBoolean("mRefreshButtonClicked", mRefreshButtonClicked);
            if (newsFlashesResponse != null)
                outState.putString("newsFlashesResponse", newsFlashesResponse);
        }
    }

    private boolean mRefreshButtonClicked = false;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an open side menu and consumes the key. Otherwise it pops the
            // lobby stack, pauses the feedroll and passes the key on to super.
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
     * Every ad is tagged with its channel and its group index i. Ads of Type "Video" become the
     * channel's video ad, so with several video ads the last one wins. Ads are appended to
     * mTeezerAds and never cleared here, so calling this twice adds them twice. mTeezerAds must be
     * non-null, and every ad needs a "Type" entry.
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


    protected void expandAllChildNode() {
        // The adapter must be set before groups can be expanded. Scrollable rows and button rows
        // stay collapsed. The list then scrolls back to the top.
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


    public void footerImageClicked(int groupPosition) {
        HPChannels group = (HPChannels) mMainAdapter.getGroup(groupPosition);
        String groupName = group.getChannelName();
        String url = group.getFooterClickUrl();
        // The channel name is appended with no separator: a channel "Food" gives
        // "Partner=AppOrderingFood".
        String partner = "Partner=AppOrdering" + groupName;
        handleExternalAppUrlCalls(url, partner, null, false);
    }

    public void setGroupClick(final View view, final int groupPosition) {

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final HPChannels group = (HPChannels) mMainAdapter.getGroup(groupPosition);
                openGroupLink(group, true);
            }
        });
    }

    protected void initListUI() {
        hideableContentView = mListView = (ExpandableListView) findViewById(android.R.id.list);

        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                HPChannels group = (HPChannels) mMainAdapter.getGroup(groupPosition);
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
                if (group.isOutbrain()) {
                    OBRecommendation recommendation = (OBRecommendation) data.get("OBRecommendation");
                    if (recommendation != null) {
                        onOutbrainRecommendationClicked(recommendation);
                    }
                } else {
                    final int type = mMainAdapter.getChildType(groupPosition, childPosition);
                    if (type == 1) { //for top level
                        openGroupLink(group, false);
                    } else if (type != 0 && type != 5 && type != 6 && type != 2 && type <= 100) {
                        if (type == 4) {
                            String erateId = data.getString("erate-id");
                            ReportSponsoredAdClicked(erateId);

                            String clickUrl = data.getString("click-url");
                            String openExternal = data.getString("open-external");

                            // Only an explicit "0" opens the ad in the in-app viewer, with its URL
                            // replaced by click-url. A missing value or any other value opens the
                            // external browser.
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


                            // The label is group|channel|url, for example "3|Food|<click-url>".
                            mAnalyticsAPI.trackEvent("Promo Locations", "Click", groupPosition + "|" + group.getChannelName() + "|" + clickUrl);
                        }
                    } else { //for group articles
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
                        // A null or empty category becomes "", so the recommended view never
                        // receives null.
                        if(articleCatDfpId==null||articleCatDfpId.length()==0){
                            articleCatDfpId = "";
                        }
                        if (type == 0 || type == 5) {
                            displayRecommendedView(view, activityGuid, articleUrl, groupPosition, childPosition, articleCatDfpId);
                        }
                    }
                    //adds article to read list, if Read it Later is active
                    if (ArticlesHandler.isReadTeezerActive()) {
                        // Only the uppercase "URL" key is checked, so items that carry only a
                        // lowercase "url" are never added to the read list.
                        if (data.getString("URL") == null) {
                            return false;
                        } else {
                            String guid;
                            if(data.containsKey("GUID")) {
                                guid = data.getString("GUID");
                            }else {
                                guid = data.getString("id");
                            }
                            // An article already in the read list is not added again, so the saved
                            // callback runs at most once per guid.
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
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    mCommercialDotHandler.onScroll();
                    mLastScrollState = scrollState;
                }
                // The scroll stop is reported only when the last touch was a lift and the list has
                // come to rest, which covers flings that end after the finger is up. Resetting the
                // touch state makes it report once per gesture.
                if ((mListTouchState == MotionEvent.ACTION_UP) && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
                    mCommercialDotHandler.onScrollStop();
                    mLastScrollState = scrollState;
                    mListTouchState = -1;
                }

                if (mMainAdapter != null && mScrollIndexes != null && mIsHomepage && mScrollIndexes.get("bottom") != null) {
                    View lastChild = mListView.getChildAt(mListView.getChildCount() - 1);
                    if (lastChild != null) {
                        // The bottom is reached only on an exact match between the last child's
                        // bottom and the visible height. Removing the "bottom" key makes the event
                        // fire once for the lifetime of mScrollIndexes.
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
                // The feedroll focus check is skipped while the side menu covers the list.
                if (sideMenu == null || !sideMenu.isSideMenuOpened()) {
                    FeedrollHandler.getInstance(LobbyActivity.this).checkIfFeedrollLostFocus();
                }
                if (mMainAdapter != null && mScrollIndexes != null && mIsHomepage) {
                    // Keys of mScrollIndexes are group positions as strings. Each segment event is
                    // removed after it is sent, so it fires only once.
                    String pos = String.valueOf(mMainAdapter.getVisibleGroupPos());
                    if (mScrollIndexes.get(pos) != null) {
                        String message = mScrollIndexes.get(pos);
                        mScrollIndexes.remove(pos);
                        mAnalyticsAPI.trackEvent("HP Activity Segments", message, "");
                    }
                }


            }
        });

        mListView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Item long presses are wired only when dialog parameters exist.
        if (App.sArticleLongPressDialogParams != null) {
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    if (ArticlesHandler.isTeezerLongPressActive()) {
                        // Only child rows open the dialog. Group rows return false, so the long
                        // press is not consumed.
                        if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                            int groupPosition = ExpandableListView.getPackedPositionGroup(id);
                            final int childPosition = ExpandableListView.getPackedPositionChild(id);
                            // This is a final copy so the dialog callback can use the group
                            // position.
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
        mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View v) {
                // The child type is read from the tag stored under R.string.hp_child_type. Video
                // ad rows (type 7) are paused when they scroll off and are recycled.
                Integer type = (Integer) v.getTag(R.string.hp_child_type);
                if (type != null && type == 7) {
                    mMainAdapter.pauseVideoAD(v);
                }
            }
        });
        mListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The raw action is recorded for the scroll-stop check. Returning false lets the
                // list handle the touch as usual.
                mListTouchState = event.getAction();
                return false;
            }
        });

    }

}
