/*
 * Keeps one shared routing table that maps page types to lists of URL patterns and uses it to
 * decide which screen should open a URL. downloadRoutingDetailsFromServer fetches a JSON object
 * asynchronously, turns each known page-type array into PagePattern objects with parseJson, and
 * fills pageViewList. findScreen reads that table: it may first rewrite the URL's host, then
 * returns the first pattern whose regex matches, or a Webview result when nothing matches. Before
 * the first successful download the table is null, so every lookup falls through to Webview.
 */
package stuff.Utils;

import android.content.Context;
import android.net.Uri;

import base.MakoLogger;

import infra.ConfigDataMakoMobile;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unchecked casts are in findScreen, where keys and values come out of the table untyped.
 */
@SuppressWarnings("unchecked")
public class RoutingHandler {

    //  Members
    private static RoutingHandler sInstance;
    /**
     * Keys are PageType strings and values are ArrayList<PagePattern>. The field is replaced as a
     * whole on each successful response and stays null until then.
     */
    private OrderedHashTable pageViewList;
    private Context mContext;


    //  region Initialization

    private RoutingHandler(Context context) {
        // The context is kept for the network calls made by downloadRoutingDetailsFromServer.
        mContext = context;
    }

    /**
     * Only the first caller's context is stored; any context passed on a later call is ignored
     * because the existing instance is returned.
     */
    public static RoutingHandler getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new RoutingHandler(context);
        }

        return sInstance;
    }

    /**
     * Results arrive through callback; a null callback is allowed and simply skips notification.
     * On success the old table is discarded, and the new one holds only the page types present in
     * the response.
     */
    public void downloadRoutingDetailsFromServer(String url, final IDownloadRoutingDetailsListener callback) {

        Utils.getJSONObjectAsync(url, mContext, false, new AsyncHTTPJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {

                try {
                    // The new table is assigned before parsing, so a lookup that runs while this
                    // block is still running sees a partly filled table rather than the previous
                    // one.
                    pageViewList = new OrderedHashTable();

                    //  "Splash"
                    JSONArray jsonChild = response.optJSONArray("Splash");
                    // A missing key or one that is not an array gives null, and that page type is
                    // left out of the table; a type absent from the response therefore can never
                    // match in findScreen.
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.Splash, pages);
                    }

                    //  "Homepage"
                    jsonChild = response.optJSONArray("Homepage");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.Homepage, pages);
                    }

                    //	"Lobby"
                    jsonChild = response.optJSONArray("Lobby");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.Lobby, pages);
                    }

                    //  "ArticleNoHeader"
                    jsonChild = response.optJSONArray("ArticleNoHeader");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.ArticleNoHeader, pages);
                    }

                    //  "ChromeCustomTabs"
                    jsonChild = response.optJSONArray("ChromeCustomTabs");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.ChromeCustomTabs, pages);
                    }

                    //  "ArticleViewer"
                    jsonChild = response.optJSONArray("ArticleViewer");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.ArticleViewer, pages);
                    }

                    //  "Search"
                    jsonChild = response.optJSONArray("Search");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.Search, pages);
                    }

                    //  "Weather"
                    jsonChild = response.optJSONArray("Weather");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.Weather, pages);
                    }

                    //  "Webview"
                    jsonChild = response.optJSONArray("Webview");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.Webview, pages);
                    }

                    //  "VideoPlayer"
                    jsonChild = response.optJSONArray("VideoPlayer");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.VideoPlayer, pages);
                    }

                    //  "VideoFeed"
                    jsonChild = response.optJSONArray("VideoFeed");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.VideoFeed, pages);
                    }

                    //  "StoryActivity"
                    jsonChild = response.optJSONArray("StoryActivity");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.StoryActivity, pages);
                    }

                    //	"Notifications"
                    jsonChild = response.optJSONArray("Notifications");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.Notifications, pages);
                    }

                    //  "Skooper"
                    jsonChild = response.optJSONArray("Skooper");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.Skooper, pages);
                    }

                    //  "NewsFlash"
                    jsonChild = response.optJSONArray("NewsFlash");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.NewsFlash, pages);
                    }

                    // Schemas is loaded the same way as the screen types, and its patterns take
                    // part in findScreen matching like any other entry.
                    jsonChild = response.optJSONArray("Schemas");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.Schemas, pages);
                    }

                    //  "AugmentedReality"
                    jsonChild = response.optJSONArray("AugmentedReality");
                    if (jsonChild != null) {
                        ArrayList<PagePattern> pages = parseJson(jsonChild);
                        pageViewList.put(PageType.AugmentedReality, pages);
                    }


                    // The success listener fires only after every page type has been read.
                    if (callback != null) callback.successfullyDownloadRoutingDetails();

                } catch (Exception ex) {
                    // Any exception raised in the block above reports failure through onFailure,
                    // so the listener hears of a bad response even though the table may already be
                    // partly filled.
                    ex.printStackTrace();
                    onFailure("json");
                    MakoLogger.error("ERROR", ex.getMessage());
                }

            }

            @Override
            public void onFailure(String errorMessage) {
                // Network errors and the JSON case above both end here with the same failure
                // callback.
                if (callback != null) callback.failedToDownloadRoutingDetails();
            }
        });

    }

    /**
     * Builds one PagePattern per array element and copies over each field that is present. isNull
     * is true for a missing key and for JSON null, so those fields keep whatever default
     * PagePattern gives them. On a JSONException the loop stops, and the patterns parsed before
     * the bad element are still returned; the bad element and all later ones are dropped.
     */
    private ArrayList<PagePattern> parseJson(JSONArray jsonArray) {

        ArrayList<PagePattern> ls = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject patternJson = jsonArray.getJSONObject(i);
                PagePattern newPattern = new PagePattern();

                // pattern is the regex that findScreen tests; an entry without it is stored but is
                // skipped during matching.
                if (!patternJson.isNull("pattern")) newPattern.setPattern(patternJson.getString("pattern"));
                if (!patternJson.isNull("exclude_patterns")) newPattern.setExcludePatterns(patternJson.optJSONArray("exclude_patterns"));
                if (!patternJson.isNull("additional_parameters")) newPattern.setAdditional_parameters(patternJson.getString("additional_parameters"));
                if (!patternJson.isNull("iu")) newPattern.setIu(patternJson.getString("iu"));
                if (!patternJson.isNull("find_replace")) newPattern.setFindReplace(patternJson.getJSONObject("find_replace"));
                if (!patternJson.isNull("name")) newPattern.setName(patternJson.getString("name"));
                if (!patternJson.isNull("vcmId")) newPattern.setVcmId(patternJson.getString("vcmId"));
                if (!patternJson.isNull("vcm_id_indication")) newPattern.setVcmIdIndication(patternJson.getString("vcm_id_indication"));
                if (!patternJson.isNull("channelId")) newPattern.setChannelId(patternJson.getString("channelId"));
                if (!patternJson.isNull("channel_id_indication")) newPattern.setChannelIdIndication(patternJson.getString("channel_id_indication"));
                if (!patternJson.isNull("galleryId")) newPattern.setGalleryId(patternJson.getString("galleryId"));
                if (!patternJson.isNull("gallery_id_indication")) newPattern.setGalleryIdIndication(patternJson.getString("gallery_id_indication"));
                if (!patternJson.isNull("logoUrl")) newPattern.setLogoUrl(patternJson.getString("logoUrl"));
                if (!patternJson.isNull("isSchema")) newPattern.setIsSchema(patternJson.getString("isSchema"));
                if (!patternJson.isNull("urlPrefix")) newPattern.setUrlPrefix(patternJson.getString("urlPrefix"));
                if (!patternJson.isNull("store_url")) newPattern.setStoreUrl(patternJson.getString("store_url"));
                // The value is read as a string; Boolean.parseBoolean returns true only for "true"
                // in any letter case, so "yes" or "1" gives false.
                if (!patternJson.isNull("screen_always_on")) newPattern.setKeepScreenOn(Boolean.parseBoolean(patternJson.getString("screen_always_on")));

                ls.add(newPattern);

            }

        } catch (JSONException ex) {
            // The exception is logged rather than rethrown, so the caller cannot tell a complete
            // list from a truncated one.
            ex.printStackTrace();
            MakoLogger.error("ERROR", ex.getMessage());
        }

        return ls;

    }

    //  endregion


    public class PageType {

        /**
         * These values are the table keys and also the JSON key names read in the download, so
         * each constant must match its server key exactly.
         */
        public static final String Splash = "Splash";
        public static final String Homepage = "Homepage";
        public static final String Lobby = "Lobby";
        public static final String ArticleNoHeader = "ArticleNoHeader";
        public static final String ChromeCustomTabs = "ChromeCustomTabs";
        public static final String ArticleViewer = "ArticleViewer";
        public static final String Search = "Search";
        public static final String Weather = "Weather";
        public static final String Webview = "Webview";
        public static final String VideoPlayer = "VideoPlayer";
        public static final String VideoFeed = "VideoFeed";
        public static final String StoryActivity = "StoryActivity";
        public static final String Notifications = "Notifications";
        public static final String Skooper = "Skooper";
        public static final String NewsFlash = "NewsFlash";
        public static final String Schemas = "Schemas";
        public static final String AugmentedReality = "AugmentedReality";

    }

    public PageViewDetails findScreen(String url) {

        String originalUrl = url;


        //  Links to the site's own hosts are rewritten to the configured article domain
        Uri incomingUri = Uri.parse(url);
        String host = incomingUri.getHost();
        // A URL without a host, such as a relative path, is left as it is.
        if (host == null) host = "";
        // The host comparison ignores letter case, and only these two hosts are rewritten.
        if (host.equalsIgnoreCase("main.newsportal.example") || host.equalsIgnoreCase("handheld.newsportal.example")) {

            Uri modifiedUri = Uri.parse(ConfigDataMakoMobile.getTagInGroup("sources", "article-domain"));
            String modifiedHost = modifiedUri.getHost();
            // The rewrite requires the configured article-domain to parse to a URI with a host;
            // otherwise a NullPointerException is thrown here.
            Objects.requireNonNull(modifiedHost);
            // String.replace swaps every occurrence of the host text in the whole URL, including
            // any copy inside the path or query.
            originalUrl = url.replace(incomingUri.getHost(), modifiedHost);

        }


        // The table is walked by index, so the order it yields decides precedence: the first
        // matching pattern wins across all page types.
        if (pageViewList != null) {

            for (int i = 0; i < pageViewList.size(); i++) {

                String pageType = (String) pageViewList.getKeyByIndex(i);
                ArrayList<PagePattern> patterns = (ArrayList<PagePattern>) pageViewList.getElementByIndex(i);

                for (int j = 0; j < patterns.size(); j++) {

                    PagePattern pattern = patterns.get(j);
                    String regex = pattern.getPattern();

                    // An entry with no pattern cannot match and is passed over.
                    if (regex == null) continue;

                    // Matching is delegated to Utils.regexMatch with the stored regex and the
                    // incoming url.
                    if (Utils.regexMatch(regex, url)) {

                        PageViewDetails ev = new PageViewDetails();
                        ev.setPageOriginalUrl(originalUrl);
                        ev.setPagePattern(pattern);
                        ev.setPageType(pageType);

                        return ev;
                    }

                }
            }

        }

        // Fallback when the table is null or no regex matched: the page type is Webview and no
        // pattern is set.
        PageViewDetails viewDetails = new PageViewDetails();
        viewDetails.setPageType(PageType.Webview);
        viewDetails.setPageOriginalUrl(originalUrl);

        return viewDetails;
    }

}
