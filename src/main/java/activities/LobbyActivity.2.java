package activities;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.App;
import base.MakoLogger;
import infra.ConfigDataMakoMobile;
import infra.DataParser;
import java.util.ArrayList;
import java.util.Hashtable;
import listeners.IRetryRequestListener;

import objects.Channel;

import org.apache.commons.lang3.StringUtils;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.HiddenWebviewHandler;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import video.FeedrollView;

@SuppressWarnings("ConstantConditions")
public class LobbyActivity extends MMActivity implements SensorEventListener, FeedrollView.IFeedrollListener {

    protected Hashtable<String, String> mScrollIndexes;
    protected String mPrevDataString, mainDataResponse;

    protected SwipeRefreshLayout swipeLayout;

    private Handler reorderingTimeoutHandler;
    private Runnable reorderingTimeoutRunnable;


    public Channel mCurrentChannel;


    private boolean mFirstHomepageDisplay;
    private boolean mDownloadHomepageCompleted = false;
    private boolean mRefreshButtonClicked = false;

    private HiddenWebviewHandler mReOrderingChannelsWebView;


    private void getUserPreferences() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mReOrderingChannelsWebView.callJavascriptFunction("P13N.reordering.getUserPreferences()", new HiddenWebviewHandler.CallJSFunctionListener() {
                    @Override
                    public void javaScriptResult(String prefs) {
                        if (prefs != null) {
                            // A null result leaves any earlier stored preferences in place.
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


    private void downloadHpData(final boolean showProgressDialog) {
        // Cancel any pending reordering timeout so it cannot fire while a new download is running.
        if (reorderingTimeoutHandler != null && reorderingTimeoutRunnable != null) {
            reorderingTimeoutHandler.removeCallbacks(reorderingTimeoutRunnable);
        }

        // When offline, show error 1001. The retry runs this same network check again.
        if (Utils.isNetworkAvail(this)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (showProgressDialog) {
                        startBaseProgressIndicatorAndHideContentView(null);
                    }
                }
            });

            final String lobbySrc = ConfigDataMakoMobile.getTagInGroup("sources", "lobby-service-v4");
            // On a channel page mCurrentChannel must be set, because its guid replaces %CAT_NAME%.
            // The homepage uses getGuid() instead.
            String fixedLobbySrc = lobbySrc.replace("%CAT_NAME%", mIsHomepage ? getGuid() : mCurrentChannel.mGuid);

            Utils.getStringAsync(fixedLobbySrc, this, true, new AsyncHTTPStringResponseHandler() {
                @Override
                public void onSuccess(final String xml) {

                    // Parse failures are only logged. The UI update below still runs with whatever
                    // fields were set.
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
                            parseHomepageData(xml);
                            initAdData(xml);


                            if (App.sOpenedFromGoogle) {
                                LobbyActivity.this.onMaavaronFinished();
                            } else {
                                // open the maavaron
                                LobbyActivity.this.loadMaavaron();
                                App.sOpenedFromGoogle = false;
                            }

                            int adBottomDotHeight = Utils.convertDipToPixels(LobbyActivity.this, 50);
                            mCommercialDotHandler.drawCommercialDotOnPage(getADUnitId(), mRootContainer, adBottomDotHeight);

                            // The content is revealed here only if both interstitials have already
                            // finished.
                            if (finishedBothIntestitials) {
                                dismissBaseProgressIndcitatorAndDisplayHideableContentView();
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String xml) {
                    displayErrorDialog(1002, new IRetryRequestListener() {
                        @Override
                        public void retryResuest() {
                            // The retry reads App.sEnableLobbyJson when the user retries, not when
                            // this request started.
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

    private void parseHomepageData(String xml) {
        mainDataResponse = xml;
        ArrayList<XmlHashtable> mainData;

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
        // Only the background color has a fallback. A missing title or subtitle keeps its previous
        // value.
        if (xmlTable3 != null) {
            mLobbyFreeTextColor = xmlTable3.getString("FreeTextBgColor");
        } else if (App.sLobbyFreeTextParams != null) {
            mLobbyFreeTextColor = App.sLobbyFreeTextParams.getFreeTextColor();
        }


        if (mIsHomepage) {
            appUri = Uri.parse("android-app://com.jalnovan.foodApp/mako/" + getGuid()
                    + "?firstinter=false&secondinter=false");
            webUrl = Uri.parse(ConfigDataMakoMobile.getTagInGroup("sources", "web-domain"));
            indexingTitle = getGuid();
        } else {
            XmlHashtable xmlTable6 = new DataParser(xml)
                    .getItemByXPath("//makoMobile-HP/DisplayFirstComponentName");
            if (xmlTable6 != null) {
                // An empty tag is treated as "false". Boolean.parseBoolean is true only for "true"
                // in any case.
                mDisplayChannelName = Boolean.parseBoolean((xmlTable6.getString("DisplayFirstComponentName").length() > 0) ? xmlTable6
                        .getString("DisplayFirstComponentName") : "false");
            }
            // The header shows the channel name from the response only when the first component's
            // name is not shown.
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

            appUri = Uri.parse("android-app://com.jalnovan.foodApp/mako/openChannel?guid="
                    + mCurrentChannel.mGuid + "&name="
                    + mCurrentChannel.mName
                    + "&firstinter=false&secondinter=false");
            indexingTitle = mCurrentChannel.mName != null ? mCurrentChannel.mName : "";
            // mFriendlyUrl is overwritten only when the response has the tag, so a missing tag
            // keeps the last value.
            webUrl = Uri.parse(ConfigDataMakoMobile.getTagInGroup("sources", "web-domain") + (mFriendlyUrl != null ? mFriendlyUrl : ""));
        }

        // Called after appUri, webUrl and indexingTitle are set for the current page type.
        callIndexingApiView();


        mainData = new DataParser(
                xml)
                .queryWithXPath("//Component", true);

        // With no Component nodes, show error 1005 and stop. Scroll indexes and metrics are left
        // unchanged, and the retry always shows the progress indicator.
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

        // Take a copy so later changes to the shared App.sScrollIndexes do not change this
        // activity's copy.
        mScrollIndexes = (Hashtable<String, String>) App.sScrollIndexes.clone();

        reportMetrics();

    }


    private void handleMainData(ArrayList<XmlHashtable> result) {
        // First display or a manual refresh applies the new data. Any later load only compares it
        // with the last applied data and offers the refresh button.
        if (mFirstHomepageDisplay || mRefreshButtonClicked) {

            mDownloadHomepageCompleted = true;
            // Saved in the same tab-joined form that the else branch builds, so the two strings
            // can be compared later.
            mPrevDataString = StringUtils.join(result.toArray(), "\t");

            getVirtualOrderings();
            updateMainData(result);
            loadSponsoredAds();
            expandAllChildNode();

            swipeLayout.setRefreshing(false);
            // The flags are cleared only after the data is applied. The next background load then
            // goes to the comparison branch.
            mRefreshButtonClicked = false;
            mFirstHomepageDisplay = false;
            loadOnceAfterResumeDone = true;
        } else {
            final String newDataString = StringUtils.join(result.toArray(), "\t");
            // An empty result never counts as new data. The comparison uses the tab-joined form
            // saved when data was last applied, so the element order matters.
            if (result.size() > 0 && !DataParser.compareHashtable(mPrevDataString, newDataString)) {
                mNewDataExistOnServer = true;
                mRefreshDataButton.setVisibility(View.VISIBLE);
            }
        }
    }

}
