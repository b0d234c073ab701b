package activities;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.App;
import base.MakoLogger;

import com.jalnovan.foodApp.R;
import com.welredor.android.PageTracker;
import handlers.FeedrollHandler;
import infra.ConfigDataMakoMobile;
import infra.XmlJsonParser;
import java.util.ArrayList;
import java.util.Hashtable;
import listeners.IRetryRequestListener;

import objects.Channel;
import org.json.JSONException;
import org.json.JSONObject;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import video.FeedrollView;
import widgets.HorizontalTicker;

public class LobbyActivity extends MMActivity implements SensorEventListener, FeedrollView.IFeedrollListener {

    public Channel mCurrentChannel;
    protected String mainDataResponse;
    protected Hashtable<String, String> mScrollIndexes;
    public PageTracker pageTracker;

	/**
	 * Keeps the raw response, then reads the "makoMobile-HP" object. A JSONException ends parsing
	 * quietly, so fields set before the failing key keep their new values and the rest keep their
	 * old ones.
	 */
	private void parseLobbyData(JSONObject response){
        mainDataResponse = response.toString();
        try {
            JSONObject item = response.getJSONObject("makoMobile-HP");
            if (!item.isNull("FriendlyUrl")) {
                mFriendlyUrl = item.getString("FriendlyUrl");
            }
            if (!item.isNull("DisplayFirstComponentName")) {
                String hpDisplayFirstComponentNameStr = item.getString("DisplayFirstComponentName");
                // An empty value becomes "false". Boolean.parseBoolean gives true only for "true"
                // in any case, so any other text also means false.
                if (hpDisplayFirstComponentNameStr.length() > 0) {
                    hpDisplayFirstComponentNameStr = item.getString("DisplayFirstComponentName");
                } else {
                    hpDisplayFirstComponentNameStr = "false";
                }
                mDisplayChannelName = Boolean.parseBoolean(hpDisplayFirstComponentNameStr);
            }

            // The header channel name and id are read only when the first component's name is not
            // shown.
            if (!mDisplayChannelName) {
                if (!item.isNull("ChannelName")) {
                    mHeaderChannelName = item.getString("ChannelName");
                    setHeaderTitleTextAndStyle(mHeaderChannelName);
                }

                if (!item.isNull("ChannelVcmId")) {
                    mHeaderChannelID = item.getString("ChannelVcmId");
                }
            }

            if (!item.isNull("FreeTextTitle")) {
                mLobbyFreeTextTitle = item.getString("FreeTextTitle");
            }

            if (!item.isNull("FreeTextSubTitle")) {
                mLobbyFreeTextSubtitle = item.getString("FreeTextSubTitle");
            }

            if (!item.isNull("FreeTextBgColor")) {
                mLobbyFreeTextColor = item.getString("FreeTextBgColor");
            }

            // The homepage deep link is keyed by guid. A channel link carries the guid and name,
            // and its web URL is the web domain plus the friendly URL read above.
            if (mIsHomepage) {
                appUri = Uri.parse("android-app://com.jalnovan.foodApp/mako/" + getGuid() + "?firstinter=false&secondinter=false");
                webUrl = Uri.parse(ConfigDataMakoMobile.getTagInGroup("sources", "web-domain"));
                indexingTitle = getGuid();
            } else {
                appUri = Uri.parse("android-app://com.jalnovan.foodApp/mako/openChannel" +
                        "?guid=" + mCurrentChannel.mGuid + "&name=" + mCurrentChannel.mName + "&firstinter=false&secondinter=false");
                // A missing channel name gives an empty indexing title.
                indexingTitle = mCurrentChannel.mName != null ? mCurrentChannel.mName : "";
                webUrl = Uri.parse(ConfigDataMakoMobile.getTagInGroup("sources", "web-domain") + mFriendlyUrl);
            }

            // Must run after appUri, webUrl and indexingTitle are set for this page.
            callIndexingApiView();

            XmlHashtable mainComponentList = XmlJsonParser.parseJsonObjectToXmlHashtable(item);

            if (mainComponentList != null) {

                // "Component" is expected to parse to a list of component tables.
                ArrayList<XmlHashtable> componentArray = (ArrayList<XmlHashtable>) mainComponentList.get("Component");
                if (componentArray != null) {
                    handleMainData(componentArray);
                    checkLiveBroadcast();
                } else {
                    // Error 1005 with a retry that downloads the lobby again. The return also
                    // skips copying the scroll indexes.
                    displayErrorDialog(1005, new IRetryRequestListener() {
                        @Override
                        public void retryResuest() {
                            downloadLobbyData(true);
                        }
                    }, true);
                    return;
                }

            } else {
                displayErrorDialog(1005, new IRetryRequestListener() {
                    @Override
                    public void retryResuest() {
                        downloadLobbyData(true);
                    }
                }, true);
                return;
            }

            // Copies the table so later changes here do not alter App.sScrollIndexes. The copy is
            // shallow.
            mScrollIndexes =(Hashtable<String, String>) App.sScrollIndexes.clone();
        } catch (JSONException e) {
            // malformed lobby data is ignored
        }
	}

    @Override
    public void openSideMenu() {
        super.openSideMenu();
        // The feedroll is paused while the side menu is open.
        FeedrollHandler.getInstance(this).pauseFeedroll();

    }

    @Override
    public void closeSideMenu(boolean recoverLandingView) {
        super.closeSideMenu(recoverLandingView);
        // The feedroll resumes only when the menu is back at its root level.
        if (sideMenu.isRootMenu()) {
            FeedrollHandler.getInstance(this).resumeFeedroll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tracker is closed only when the config flag reads "true".
        String idx_enable_flag = ConfigDataMakoMobile.getTagInGroup("defaults", getResources().getString(R.string.idx_enable));
        if (Boolean.parseBoolean(idx_enable_flag)) {
            if (pageTracker != null) {
                try {
                    pageTracker.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.i("welredor", "welredor_Off");
            }
        }
        FeedrollHandler.getInstance(this).releaseAllFeedrolls();
    }

    /**
     * Both sensor callbacks are empty and are present only to implement SensorEventListener.
     */
    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    /**
     * A ticker that scrolls to the right and shows one text view per news item.
     */
    private class NewsFlashManager extends HorizontalTicker {
        private ArrayList<XmlHashtable> mData;
        private ArrayList<NewsFlashViewHolder> mNewsFlashViewHolder;

        public NewsFlashManager(Context context, ArrayList<XmlHashtable> data, HorizontalScrollView scrollView, LinearLayout contentLayout) {
            super(context, data, scrollView, contentLayout, TickerDirection.RIGHT);
        }

        private class NewsFlashViewHolder {
            TextView titleView;
        }

        @Override
        public void addContentToView(LinearLayout contentLayout, ArrayList<XmlHashtable> data) {
            // Rebuilt on each call so holders do not pile up across calls.
            mNewsFlashViewHolder = new ArrayList<NewsFlashViewHolder>();
            mData = data;
            for(int i = 0 ; i < data.size(); i++) {
                XmlHashtable item = data.get(i);
                String titleText = item.getString("title");
                String pubDateTime = item.getString("pubDate");
                // Items lacking a title or pubDate are skipped.
                if (titleText != null && titleText.length() > 0 &&
                        pubDateTime != null && pubDateTime.length() > 0) {
                    NewsFlashViewHolder viewHolder = new NewsFlashViewHolder();
                    try {
                        // Prefixes the title with the hour and minute. If parsing fails, the title
                        // is shown without a time.
                        String timeStr = Utils.switchDateStringFormat(pubDateTime, "EEE, dd MMM yyyy HH:mm:ss Z", "HH:mm");
                        titleText = timeStr + " " + titleText;
                    }catch (Exception e){
                        e.printStackTrace();
                        MakoLogger.error("ERROR", e.getMessage());
                    }
                    // The separator is added unless the item is the last entry in data.
                    if (i < data.size() - 1) {
                        titleText += " | ";
                    }

                    viewHolder.titleView = createNewsFlashView(titleText);
                    mNewsFlashViewHolder.add(viewHolder);
                }
            }

            // items are added in reverse order
            for(int i = mNewsFlashViewHolder.size() -1 ; i >= 0 ; i--) {
                contentLayout.addView(mNewsFlashViewHolder.get(i).titleView);
            }
        }

        private TextView createNewsFlashView(String title) {
            TextView macroTextView = new TextView(LobbyActivity.this);
            macroTextView.setGravity(Gravity.CENTER);
            macroTextView.setText(title);
            macroTextView.setTextColor(Color.parseColor( "#4D5458"));
            macroTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);


            final String tickerUrl = ConfigDataMakoMobile.getTagInGroup("sources", "news-flash-page");

            // Items are clickable only when a news-flash page is configured.
            if (tickerUrl != null && tickerUrl.length() > 0) {
                macroTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String postParams = "Partner=NewsflashLobby";
                        handleExternalAppUrlCalls(tickerUrl, postParams, null, false);
                    }
                });
            }
            return macroTextView;
        }
    }
}
