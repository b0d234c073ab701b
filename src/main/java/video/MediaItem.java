/*
 * Describes one playable stream variant and its load-balancing weight, parsed from JSON with null
 * or absent keys defaulting to empty, zero or false. getTicket fills a configured ticket-service
 * URL template with app, device, video and stream values. It then fetches that URL asynchronously
 * and reports the URL-decoded first ticket, or a failure reason, through the caller's handler.
 * getUrl returns the stream address after dictionary substitution, while getTicket sends the raw
 * address. The fromLB and toLB fields are written by Playlist.selectMediaItem, not by this class.
 */
package video;

import android.content.Context;

import base.App;
import base.MakoLogger;

import infra.ConfigDataMakoMobile;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

/**
 * Hold data of media item (video) and its metadata.<br>
 * <br>
 * 1. url        - the url<br>
 * 2. cdn        - the cdn<br>
 * 3. format     - the format<br>
 * 4. isLive     - wether live stream or standard stream<br>
 * and methods<br>
 * 5. getTicket  - return auth ticket <br>
 * 6. getUrl     - return url with dictionary applied
 */
public class MediaItem {
    //==============================================================================================
    // Attributes
    //==============================================================================================
    private String url;
    public String  cdn;
    public String  format;
    /**
     * Relative weight in load balancing; 0 when absent, which gives this item an empty range so
     * the random pick never lands on it, unless every weight is 0 and the first item is taken by
     * default.
     */
    public Integer cdnLB;
    /**
     * Start (inclusive) and, with toLB, end (exclusive) of this item's slice of the cumulative
     * weight range; with weights 2 and 3 the items get [0,2) and [2,5), and a random value in 0..4
     * picks the item whose slice contains it.
     */
    public double  fromLB;
    public double  toLB;
    public Boolean isLive;

    //==============================================================================================
    // Methods
    //==============================================================================================
    public static ArrayList<MediaItem> fromJsonArray(JSONArray jsonArray) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (int i = 0; i < jsonArray.length(); i++){
            try {
                items.add(MediaItem.fromJsonObject(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
            	e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
        return items;
    }

    public static MediaItem fromJsonObject(JSONObject obj){
        MediaItem item = new MediaItem();
        try{
            item.url     = obj.isNull("url")    ? "" : obj.getString("url");
            item.cdn     = obj.isNull("cdn")    ? "" : obj.getString("cdn");
            item.format  = obj.isNull("format") ? "" : obj.getString("format");
            // The weight is read with getString and parsed as a decimal integer, so "3" gives
            // weight 3.
            item.cdnLB   = obj.isNull("cdnLB")  ? 0  : Integer.parseInt(obj.getString("cdnLB"));
            // Only the exact text "true" counts as live; any other value, including "True", gives
            // false.
            item.isLive  = obj.isNull("isLive") ? false : obj.getString("isLive").equals("true") ? true : false;
        } catch (JSONException e) {
            // As in the other parsers, keys read before a failure keep their values and later
            // fields stay null.
            MakoLogger.error("ERROR", e.getMessage());
        }
        return item;
    }

    /**
     * Get the media item ticket string.
     * @param context            the calling context
     * @param contentItemId      the content item id
     * @param callback           the callback
     */
    public void getTicket(final Context context, String contentItemId, final AsyncHTTPStringResponseHandler callback) {
        // Build getTicket's URL
        String serviceURL = ConfigDataMakoMobile.getTagInGroup("sources", "get-ticket-service");
        // Without a configured template no request is made and the callback fails at once, on the
        // caller's thread.
        if (serviceURL == null){
            callback.onFailure("no ticket service url in configuration");
        } else {
            // Each placeholder is replaced at every occurrence, and a null value is substituted as
            // an empty string, never as the text null.
            String ticketURL = serviceURL.replace("%APP_ID%",
                    App.sVideoConfigDetails.getAppID() != null ? App.sVideoConfigDetails.getAppID() : "");
            ticketURL = ticketURL.replace("%APP_VERSION%",
                    App.sVideoConfigDetails.getAppVersion() != null ? App.sVideoConfigDetails.getAppVersion() : "");
            ticketURL = ticketURL.replace("%DEVICE_ID%",
                    App.sVideoConfigDetails.getDeviceID() != null ? App.sVideoConfigDetails.getDeviceID() : "");
            ticketURL = ticketURL.replace("%VIDEO_GUID%",
                    contentItemId == null ? "" : contentItemId);
            ticketURL = ticketURL.replace("%CDN_PROVIDER%",
                    cdn == null ? "" : cdn);
            // Uses the raw url field rather than getUrl, so dictionary values are not applied; the
            // value is percent-encoded so its own ? and & characters do not break the ticket URL's
            // query.
            String encodedUrl = url == null ? "" : url;
            try {
                encodedUrl = URLEncoder.encode(encodedUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If encoding ever failed, the unencoded url would still be substituted below.
                MakoLogger.error("ERROR", e.getMessage());
            }
            ticketURL = ticketURL.replace("%VIDEO_URL%", encodedUrl);

            // Get the ticket as a JSON object
            Utils.getJSONObjectAsync(ticketURL, context, false,
                    new AsyncHTTPJSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            if (response != null) {
                                // Only the first ticket is used; optJSONArray returns null when
                                // "tickets" is missing or not an array, which is reported the same
                                // as an empty array.
                                JSONArray ticketsArray = response.optJSONArray("tickets");
                                if ((ticketsArray != null) && (ticketsArray.length() != 0)) {
                                    JSONObject ticketItem = ticketsArray.optJSONObject(0);
                                    // optString yields an empty string when "ticket" is absent, so
                                    // onSuccess can receive an empty ticket.
                                    String rawTicketString = ticketItem.optString("ticket");
                                    String ticketString = rawTicketString;
                                    try {
                                        // The ticket is URL-decoded before delivery; if decoding
                                        // fails the raw string is passed on unchanged.
                                        ticketString = URLDecoder.decode(rawTicketString, "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                    	e.printStackTrace();
                                        MakoLogger.error("ERROR", e.getMessage());
                                    }
                                    callback.onSuccess(ticketString);
                                } else {
                                    callback.onFailure("No tickets from getTicket");
                                }
                            } else {
                                callback.onFailure("getTicket returned empty response");
                            }
                        }
                        @Override
                        public void onFailure(String reason) {
                            // Failures of the async fetch are forwarded to the caller with their
                            // original reason.
                            callback.onFailure(reason);
                        }
                    });
        }
    }
    //==============================================================================================
    // Properties
    //==============================================================================================
    /**
     * Get the url with dictionary values applied.
     * @return the url with dictionary values applied
     */
    public String getUrl() {
        // Substitution happens on every call, so changes to the dictionary are reflected without
        // re-parsing the item.
        return DictionaryUtils.replaceDictionaryValues(url);
    }
}
