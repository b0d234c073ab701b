package activities;

import adapters.LobbyAdapter;
import adapters.OutbrainAdapter;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import base.ChromeCustomTabsApi;
import base.MakoLogger;
import base.OutbrainApi;

import com.jalnovan.foodApp.R;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.Viewability.OBTextView;
import infra.ConfigDataMakoMobile;
import java.util.ArrayList;
import objects.HPChannels;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

import video.FeedrollView;

import widgets.CustomTextView;
import widgets.HorizontalListView;

public class LobbyActivity extends MMActivity implements SensorEventListener, FeedrollView.IFeedrollListener {

    public ExpandableListView mListView;
    protected LobbyAdapter mMainAdapter;
    protected LinearLayout mBottomLineParentView;
    protected HorizontalListView mBottomLineView;
    private View whiteSpaceForBottomBanner;
    protected OutbrainAdapter mBottomlineAdapter;

    /**
     * Builds the horizontal Outbrain strip and attaches it as a footer of the main list. It is
     * called only after a non-empty response.
     */
    private void initBottomLine(final OBRecommendationsResponse recommendations, final String outbrainRequestUrl, final String widgetID) {
        // adding the bottom line view only if results were returned from outbrain
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.bottom_line, null, false);
        mListView.addFooterView(view);

        ImageView mOutbrainBtn = view.findViewById(R.id.outbrain_btn);
        mOutbrainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String outbrainUrl = ConfigDataMakoMobile.getTagInGroup("defaults", "outbrain-url");
                handleExternalAppUrlCalls(outbrainUrl, mPartner, null, false);
            }
        });

        mBottomLineView = view.findViewById(R.id.bottomLineListView);
        mBottomLineParentView = view.findViewById(R.id.bottomLine);
        View outbrainView = view.findViewById(R.id.outbrain_viewability);
        Outbrain.registerOBTextView((OBTextView) outbrainView, widgetID, outbrainRequestUrl);
        // Falls back to the ordering container when the layout has no bottomLine view.
        if (mBottomLineParentView == null) {
            mBottomLineParentView = view.findViewById(R.id.ordering);
        }

        CustomTextView bottomlineTitel = view.findViewById(R.id.bottomLineTitle);
        if (bottomlineTitel != null) {
            bottomlineTitel.setHebText("השורה התחתונה", "fonts/fbreformanarrow_boldbold.ttf");
        }

        if (mBottomLineView != null) {
            mBottomLineView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The clicked row's recommendation is read back from the adapter by position.
                    OBRecommendation item = (OBRecommendation) parent.getAdapter().getItem(position);
                    onOutbrainRecommendationClicked(item);
                }
            });
        }

        // Set the adapter
        mBottomlineAdapter = new OutbrainAdapter(this, recommendations);
        mBottomLineView.setAdapter(mBottomlineAdapter);
    }

    /**
     * Fills the strip inside the view stored under "outbrainView" on the given item. Nothing
     * happens when the list is empty or the view is absent, and a failed load is ignored.
     */
    public void loadOutbrainRecommendationListInOrdering(final XmlHashtable outbrainItem) {

        String outbrainVcmId = outbrainItem.getString("ordering_vcm_id");
        OutbrainApi.loadOutbrainRecommendationListUsingOutbrainLobbyConfig(this, outbrainVcmId, mFriendlyUrl, true, new OutbrainApi.IOutbrainListener() {

            @Override
            public void successfullyLoadOutbrainRecommendationList(final String outbrainRequestUrl, final String widgetID, final OBRecommendationsResponse recommendations) {

                if (recommendations.getAll() != null && recommendations.getAll().size() > 0) {
                    View outbrainView = (View) outbrainItem.get("outbrainView");
                    if (outbrainView != null) {
                        View rootView = (View) outbrainView.findViewById(R.id.outbrain_viewability);
                        Outbrain.registerOBTextView((OBTextView) rootView, widgetID, outbrainRequestUrl);
                        HorizontalListView bottomLineView = outbrainView.findViewById(R.id.bottomLineListView);
                        OutbrainAdapter bottomlineAdapter = new OutbrainAdapter(LobbyActivity.this, recommendations);
                        bottomLineView.setAdapter(bottomlineAdapter);
                    }
                }
            }

            @Override
            public void failedToLoadOutbrainRecommendationList() {

            }
        });
    }

    /**
     * Paid recommendations open in a Chrome Custom Tab. Organic ones go through the app's own URL
     * handling, with the partner kept for the call.
     */
    public void onOutbrainRecommendationClicked(OBRecommendation rec) {
        String OutbrainClickUrl = Outbrain.getUrl(rec);
        if (rec.isPaid()) {
            ChromeCustomTabsApi mChromeCustomTabs = new ChromeCustomTabsApi();
            mChromeCustomTabs.openLinkInChromeCustomTabs(this, OutbrainClickUrl);
        } else {
            handleExternalAppUrlCalls(OutbrainClickUrl, mPartner, null, false);
        }
    }


    /**
     * Each entry under "virtual" in the lobby config becomes one group, fed either by Outbrain or
     * by a JSON feed URL. Each entry loads asynchronously and independently of the others.
     */
    protected void getVirtualOrderings() {
        try {
            JSONObject lobbyConfig = null;
            // Config for this lobby's guid wins. Otherwise the "default" entry is used. With
            // neither, or with no layout config at all, no virtual orderings are loaded.
            if (ConfigDataMakoMobile.lobbiesLayoutConfig != null && !ConfigDataMakoMobile.lobbiesLayoutConfig.isNull(getGuid())) {
                lobbyConfig = ConfigDataMakoMobile.lobbiesLayoutConfig.getJSONObject(this.getGuid());
            } else if (ConfigDataMakoMobile.lobbiesLayoutConfig != null && !ConfigDataMakoMobile.lobbiesLayoutConfig.isNull("default")) {
                lobbyConfig = ConfigDataMakoMobile.lobbiesLayoutConfig.getJSONObject("default");
            } else {
                return;
            }

            if (lobbyConfig != null && !lobbyConfig.isNull("virtual")) {
                JSONArray virtualOrderingsConfig = lobbyConfig.getJSONArray("virtual");
                for (int i = 0; i < virtualOrderingsConfig.length(); i++) {


                    final JSONObject ordering = virtualOrderingsConfig.getJSONObject(i);
                    final JSONArray itemProperties = ordering.optJSONArray("item_properties_override");
                        // Only the string value "true" sends the ordering to Outbrain. Any other
                        // value, or a missing key, takes the URL-fed branch below.
                        if (!ordering.isNull("item_data_from_outbrain") && ordering.getString("item_data_from_outbrain").equals("true")) {
                        // The request host is the configured host followed by the page's friendly
                        // URL when one is set.
                        String hostURL = "";
                        String urlFromConfig = ordering.getString("outbrain_request_host");
                        if (urlFromConfig != null) {
                            hostURL = urlFromConfig;
                        }
                        if (mFriendlyUrl != null)
                            hostURL = hostURL + mFriendlyUrl;

                        String OutbrainWidgetId = ordering.getString("outbrain_widget_id");
                        String OutbrainpageViewIndex = ordering.getString("outbrain_page_view_index");


                        OutbrainApi.loadOutbrainRecommendationList(hostURL, OutbrainWidgetId, OutbrainpageViewIndex, new OutbrainApi.IOutbrainListener() {
                            @Override
                            public void failedToLoadOutbrainRecommendationList() {
                                try {
                                    // On failure a blank footer is added, but only when this
                                    // ordering asked for a bottom line and the list exists.
                                    // Otherwise the failure leaves the screen unchanged.
                                    if (ordering.isNull("show_outbrain_in_bottom_line") || !ordering.getString("show_outbrain_in_bottom_line").equals("true") || mListView == null)
                                        return;


                                    LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View footerView = mInflater.inflate(R.layout.lobby_empty_footer, null, false);
                                    mListView.addFooterView(footerView);

                                } catch (JSONException e) {
                                    MakoLogger.error("ERROR", e.getMessage());
                                }
                            }

                            @Override
                            public void successfullyLoadOutbrainRecommendationList(String outbrainRequestUrl, String widgetID, OBRecommendationsResponse recommendations) {

                                // An empty or missing recommendation list adds nothing: no group,
                                // no footer, no spacer.
                                if (recommendations.getAll() == null || recommendations.getAll().size() <= 0)
                                    return;

                                try {
                                    // Both flags must be the string "true" to show the
                                    // recommendations as a horizontal bottom line in a list
                                    // footer. Any other combination builds an in-list virtual
                                    // group instead.
                                    if (!ordering.isNull("show_outbrain_in_bottom_line") && ordering.getString("show_outbrain_in_bottom_line").equals("true")
                                            && !ordering.isNull("is_scrollable") && ordering.getString("is_scrollable").equals("true")) {
                                        initBottomLine(recommendations, outbrainRequestUrl, widgetID);
                                    } else {
                                        ArrayList<XmlHashtable> items = new ArrayList<>();
                                        for (int i = 0; i < recommendations.getAll().size(); i++) {
                                            OBRecommendation rec = recommendations.get(i);
                                            XmlHashtable item = new XmlHashtable();
                                            // Paid recommendations carry the configured flash text
                                            // and show their source name as subtitle. Organic ones
                                            // get neither.
                                            if (rec.isPaid()) {
                                                item.put("FlahText", ConfigDataMakoMobile.getTagInGroup("defaults", "outbrain-flah-text"));
                                                String source = rec.getSourceName();
                                                item.put("SubTitle", source);
                                            }
                                            item.put("Title", rec.getContent());
                                            // A recommendation without a thumbnail gets an empty
                                            // image URL instead of no entry.
                                            item.put("Image", (rec.getThumbnail() != null) ? rec.getThumbnail().getUrl() : "");
                                            if (!ordering.isNull("image_width") && !ordering.isNull("image_height")) {
                                                String width = ordering.getString("image_width");
                                                String height = ordering.getString("image_height");
                                                item.put("image_width", width);
                                                item.put("image_height", height);
                                            }

                                            // The recommendation itself is kept on the item so a
                                            // later click can resolve its URL.
                                            item.put("OBRecommendation", rec);

                                            // Same positional rule as the URL-fed groups: item i
                                            // takes override i, or the last override once i runs
                                            // past the array.
                                            if (itemProperties != null) {
                                                if (itemProperties.length() > i)
                                                    item.put("BigItem", itemProperties.getJSONObject(i).getString("isBig"));
                                                else
                                                    item.put("BigItem", itemProperties.getJSONObject(itemProperties.length() - 1).getString("isBig"));
                                            }

                                            items.add(item);
                                        }

                                        String headerName = "";
                                        if (!ordering.isNull("header_name_override"))
                                            headerName = ordering.getString("header_name_override");

                                        HPChannels virtualGroup = new HPChannels(LobbyActivity.this, "", headerName, null, items, null);
                                        // Outbrain metadata on the group, kept for later
                                        // viewability registration of its rows.
                                        virtualGroup.setOutbrain(true);
                                        virtualGroup.setOutbrainWidgetID(widgetID);
                                        virtualGroup.setOutbrainRequestUrl(outbrainRequestUrl);
                                        virtualGroup.isVirtual = true;
                                        populateGroup(virtualGroup, ordering);

                                        int headerIdx = mMainAdapter.addGroup(virtualGroup, ordering);

                                        // A separate footer group is added only for non-scrollable
                                        // orderings that have a non-empty footer image or footer
                                        // text. It goes right after its own group, at headerIdx +
                                        // 1.
                                        if (!ordering.isNull("is_scrollable") && ordering.getString("is_scrollable").equals("false")
                                                && ((!ordering.isNull("footer_image_url") && !ordering.getString("footer_image_url").isEmpty())
                                                || (!ordering.isNull("footer_name_override") && !ordering.getString("footer_name_override").isEmpty()))) {
                                            HPChannels footer = new HPChannels(LobbyActivity.this, "", headerName, null, null, null);
                                            footer.isFooter = true;
                                            footer.setGuid(ordering.getString("attachedToVcmId"));
                                            populateGroup(footer, ordering);
                                            mMainAdapter.addGroup(footer, headerIdx + 1);
                                        }

                                        // The list is redrawn and all groups expanded, so the
                                        // newly added group shows its rows at once.
                                        mListView.postInvalidate();
                                        expandAllChildNode();

                                        String showOutbrainInBottomLine = ConfigDataMakoMobile.getTagInGroup("defaults", "show-outbrain-in-bottom-line");

                                        // The null check on whiteSpaceForBottomBanner keeps this
                                        // spacer to a single footer, even when several Outbrain
                                        // orderings succeed. It is added when the global tag is
                                        // missing or "false".
                                        if (showOutbrainInBottomLine == null || showOutbrainInBottomLine.equals("false")) {
                                            if (mListView != null && whiteSpaceForBottomBanner == null) {
                                                LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                whiteSpaceForBottomBanner = mInflater.inflate(R.layout.lobby_empty_footer, null, false);
                                                mListView.addFooterView(whiteSpaceForBottomBanner);
                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    MakoLogger.error("ERROR", e.getMessage());
                                }
                            }
                        });

                    } else {

                        String URLFromConfig = ordering.getString("item_data_from_url");
                        String ContentURL = ConfigDataMakoMobile.getTagInGroup("sources", "article-domain");
                        String friendlyUrl = "";
                        if (mFriendlyUrl != null)
                            friendlyUrl = mFriendlyUrl;
                        // Two placeholders are filled in the configured feed URL: %CONTENT_URL%
                        // becomes the article domain plus the friendly URL, and %ADVERTISER_ID%
                        // becomes the stored advertising ID.
                        URLFromConfig = URLFromConfig.replace("%CONTENT_URL%", ContentURL + friendlyUrl);
                        URLFromConfig = URLFromConfig.replace("%ADVERTISER_ID%", ConfigDataMakoMobile.sAdvertisingID);


                        // this is the activity itself, because the call sits outside any anonymous
                        // class.
                        Utils.getJSONObjectAsync(URLFromConfig, this, false, new AsyncHTTPJSONResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject obj) {

                                try {

                                    // When the ordering names an impression property, the URL
                                    // found under that key in the response is requested once. Its
                                    // result is ignored either way.
                                    String impressionUrlProperty = ordering.optString("impression_url_property", "");
                                    if (impressionUrlProperty.length() > 0) {
                                        String urlToPing = obj.optString(impressionUrlProperty, "");
                                        if (urlToPing.length() > 0) {
                                            Utils.getStringAsync(urlToPing, LobbyActivity.this, true, new AsyncHTTPStringResponseHandler() {
                                                @Override
                                                public void onSuccess(String string) {

                                                }

                                                @Override
                                                public void onFailure(String error) {

                                                }
                                            });
                                        }
                                    }


                                    JSONArray items = null;

                                    String arrayJsonPath = ordering.getString("item_data_array_json_path");
                                    // Same walk as getFromJsonByPath, except the last segment must
                                    // name an array. For example "response;items" reads
                                    // obj.response.items. Any missing key throws and is caught
                                    // below, so the ordering adds no group.
                                    String[] segments = arrayJsonPath.split(";");
                                    JSONObject currObjProgress = obj;

                                    for (int i = 0; i < segments.length; i++) {
                                        if (i == segments.length - 1) {
                                            items = currObjProgress.getJSONArray(segments[i]);
                                        } else {
                                            currObjProgress = currObjProgress.getJSONObject(segments[i]);
                                        }
                                    }

                                    // An empty array adds no group.
                                    if (items == null || items.length() == 0)
                                        return;

                                    ArrayList<XmlHashtable> virtualItems = new ArrayList<>();

                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject currItem = items.getJSONObject(i);
                                        XmlHashtable groupItem = new XmlHashtable();
                                        String pathInJson;

                                        putFieldInVirtualItem(groupItem, "Title", ordering, "item_data_title_property", currItem);
                                        putFieldInVirtualItem(groupItem, "SubTitle", ordering, "item_data_subtitle_property", currItem);
                                        putFieldInVirtualItem(groupItem, "Image", ordering, "item_data_pic_property", currItem);
                                        putFieldInVirtualItem(groupItem, "FlahText", ordering, "item_data_flach_text_property", currItem);
                                        putFieldInVirtualItem(groupItem, "ReportUrl", ordering, "item_data_report_url_property", currItem);
                                        if (!ordering.isNull("image_width") && !ordering.isNull("image_height")) {
                                            String width = ordering.getString("image_width");
                                            String height = ordering.getString("image_height");
                                            groupItem.put("image_width", width);
                                            groupItem.put("image_height", height);
                                        }
                                        //URL

                                        pathInJson = ordering.getString("item_data_url_property");
                                        String url = getFromJsonByPath(pathInJson, currItem);
                                        if (!ordering.isNull("item_data_url_prefix")) {
                                            String prefix = ordering.getString("item_data_url_prefix");
                                            if (!prefix.isEmpty())
                                                url = prefix + url;
                                        }
                                        groupItem.put("URL", url);

                                        // Overrides apply by position, and items past the end of
                                        // the array reuse the last entry. With 2 overrides and 5
                                        // items, items 2, 3 and 4 take override 1. A present but
                                        // empty array has no last entry to read.
                                        if (itemProperties != null) {
                                            if (itemProperties.length() > i)
                                                groupItem.put("BigItem", itemProperties.getJSONObject(i).getString("isBig"));
                                            else
                                                groupItem.put("BigItem", itemProperties.getJSONObject(itemProperties.length() - 1).getString("isBig"));
                                        }

                                        virtualItems.add(groupItem);
                                    }

                                    String headerName = "";
                                    if (!ordering.isNull("header_name_override"))
                                        headerName = ordering.getString("header_name_override");

                                    HPChannels virtualGroup = new HPChannels(LobbyActivity.this, "", headerName, null, virtualItems, null);
                                    virtualGroup.isVirtual = true;
                                    populateGroup(virtualGroup, ordering);

                                    mMainAdapter.addGroup(virtualGroup, ordering);
                                    mListView.postInvalidate();
                                    expandAllChildNode();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MakoLogger.error("ERROR", e.getMessage());
                                }

                            }

                            @Override
                            public void onFailure(String error) {

                            }
                        });
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }

    public void registerOBTextView(OBTextView obtv, String widgetId, String requestUrl) {
        Outbrain.registerOBTextView(obtv, widgetId, requestUrl);
    }

    /**
     * Copies the optional header, footer, scroll and button-row settings from the ordering onto
     * the group. Absent or null keys leave the group's existing values untouched.
     */
    private void populateGroup(HPChannels group, JSONObject ordering) throws JSONException {
        // is_scrollable is required here. A missing key throws, and every ordering passes through
        // this method, so that ordering adds no group. org.json getBoolean accepts a JSON boolean
        // or the strings "true"/"false".
        group.setScrollable(ordering.getBoolean("is_scrollable"));
        if (!ordering.isNull("header_image_url"))
            group.setHeaderImageUrl(ordering.getString("header_image_url"));
        if (!ordering.isNull("header_image_margin"))
            group.setHeaderMargin(ordering.getInt("header_image_margin"));
        if (!ordering.isNull("header_click_url")) {
            group.setHeaderClickUrl(ordering.getString("header_click_url"));
        }
        if (!ordering.isNull("header_image_height")) {
            group.setHeaderHeight(ordering.getInt("header_image_height"));
        }
        if (!ordering.isNull("header_image_highlighted_url"))
            group.setHeaderImageClickUrl(ordering.getString("header_image_highlighted_url"));
        if (!ordering.isNull("footer_image_url"))
            group.setFooterImageUrl(ordering.getString("footer_image_url"));
        if (!ordering.isNull("footer_image_margin"))
            group.setFooterMargin(ordering.getInt("footer_image_margin"));
        if (!ordering.isNull("footer_click_url"))
            group.setFooterClickUrl(ordering.getString("footer_click_url"));
        if (!ordering.isNull("footer_image_highlighted_url"))
            group.setFooterImageClickUrl(ordering.getString("footer_image_highlighted_url"));
        if (!ordering.isNull("footer_image_margin_top"))
            group.setTopFooterMargin(ordering.getInt("footer_image_margin_top"));
        if (!ordering.isNull("footer_image_margin_bottom"))
            group.setBottomFooterMargin(ordering.getInt("footer_image_margin_bottom"));
        if (!ordering.isNull("footer_image_height"))
            group.setFooterHeight(ordering.getInt("footer_image_height"));
        if (!ordering.isNull("footer_name_override"))
            group.setFooterText(ordering.getString("footer_name_override"));
        if (!ordering.isNull("background_color"))
            group.setBackgroundColor(ordering.getString("background_color"));
        if (!ordering.isNull("more_on_channel_enabled"))
            group.setShowMoreOn(ordering.getBoolean("more_on_channel_enabled"));
        if (!ordering.isNull("scroll_right_image"))
            group.setRightImageUrl(ordering.getString("scroll_right_image"));
        if (!ordering.isNull("scroll_right_image_width"))
            group.setRightImageWidth(ordering.getInt("scroll_right_image_width"));
        if (!ordering.isNull("is_button_row"))
            group.setButtonRow(ordering.getBoolean("is_button_row"));
        if (!ordering.isNull("button_row_background_image"))
            group.setButtonRowImage(ordering.getString("button_row_background_image"));
        if (!ordering.isNull("button_row_height"))
            group.setButtonRowHeight(ordering.getInt("button_row_height"));
        if (!ordering.isNull("button_row_margin_bottom"))
            group.setButtonRowBottomMargin(ordering.getInt("button_row_margin_bottom"));
        if (!ordering.isNull("button_row_margin_top"))
            group.setButtonRowTopMargin(ordering.getInt("button_row_margin_top"));
        if (!ordering.isNull("button_row_margin"))
            group.setButtonRowMargin(ordering.getInt("button_row_margin"));
    }

    /**
     * Copies one value from a feed item into the cat3 field. Nothing is written when the ordering
     * lacks the path property or has an empty path, or when the value read is empty. The item then
     * has no entry for that field rather than an empty one.
     */
    private void putFieldInVirtualItem(XmlHashtable xmlHashtable, String cat3xmlField, JSONObject ordering, String orderingPathField, JSONObject item) throws JSONException {

        if (ordering.isNull(orderingPathField))
            return;

        String pathInJson = ordering.getString(orderingPathField);
        if (pathInJson.isEmpty())
            return;

        String valueForField = getFromJsonByPath(pathInJson, item);
        if (!valueForField.isEmpty())
            xmlHashtable.put(cat3xmlField, valueForField);
    }

    // path segments are separated by ';', the last one names the string value
    private String getFromJsonByPath(String pathInJson, JSONObject currItem) throws JSONException {
        // Path segments are separated by ';': every segment but the last names a nested object and
        // the last names a string. For example "data;media;title" reads currItem.data.media.title.
        // A missing key or a wrong type throws JSONException to the caller.
        String[] segments = pathInJson.split(";");
        for (int i = 0; i < segments.length; i++) {
            if (i == segments.length - 1) {
                pathInJson = currItem.getString(segments[i]);
                return pathInJson;
            } else {
                currItem = currItem.getJSONObject(segments[i]);
            }
        }
        // Reached only when split yields no segments, which happens for a path made only of ';'
        // separators.
        return "";
    }



}
