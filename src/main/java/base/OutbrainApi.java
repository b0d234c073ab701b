/*
 * Wraps the Outbrain SDK for registration and for recommendation fetches, and reports each fetch
 * through IOutbrainListener. On success the listener gets the response plus the URL and widget id
 * that were used; on failure it gets a call with no cause. Callers either pass the URL, widget id
 * and page-view index directly, or pass a guid so that these values are read from a configuration
 * object. That lookup runs on the activity's UI thread and is polled once a second until the
 * configuration has a host. The poll counter and the last resolved host and widget id live in
 * static fields, so every call of the class shares them.
 */
package base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;

import infra.ConfigDataMakoMobile;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.Utils;

public class OutbrainApi {

    /**
     * Host plus friendly URL built by the most recent resolved config; each config-path fetch
     * overwrites it.
     */
    private static String requestUrl;
    /**
     * Widget id read from the most recent resolved config; overwritten the same way as requestUrl.
     */
    private static String widgetId;
    /**
     * Polls made since the last reset; it is read and written only inside runnables posted to the
     * UI thread.
     */
    private static int outbrainRetryCount;

    /**
     * Registers the SDK with the given key and, in DEBUG developer mode, switches on the SDK's
     * test mode. A registration exception is printed and logged, and nothing is rethrown to the
     * caller.
     */
    public static void registerToOutbrainSDK(Context context, String securityKey) {
        try {
            Outbrain.register(context, securityKey);

            if (MakoBaseApplication.sDeveloperMode == Utils.DeveloperMode.DEBUG) {
                Outbrain.setTestMode(true);
            }

        } catch (com.outbrain.OBSDK.OutbrainException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }

    //load recommendations from outbrain using url and widget id, if exist, instead of outbrain lobby
    public static void loadOutbrainRecommendationList(String url, final String widgetId, String pageViewIndex, final IOutbrainListener listener) {
        final String requestUrl = url;
        OBRequest request;

        // A null index or "0" builds the request without a page-view index. Any other value is
        // parsed, so "3" becomes 3 and goes to the three-argument constructor.
        if (pageViewIndex != null && !pageViewIndex.equals("0")) {

            int number;
            if (pageViewIndex.isEmpty() || pageViewIndex == null) {
                number = 0;
            } else {
                number = Integer.parseInt(pageViewIndex);
            }

            request = new OBRequest(requestUrl, number, widgetId);
        } else {
            request = new OBRequest(requestUrl, widgetId);

        }

        // The success callback echoes the URL and widget id this call was given, so a listener can
        // tell apart responses from overlapping requests.
        Outbrain.fetchRecommendations(request, new RecommendationsListener() {
            @Override
            public void onOutbrainRecommendationsSuccess(com.outbrain.OBSDK.Entities.OBRecommendationsResponse recResp) {
                if (listener != null) {
                    listener.successfullyLoadOutbrainRecommendationList(requestUrl, widgetId, recResp);
                }
            }

            @Override
            public void onOutbrainRecommendationsFailure(Exception e) {
                MakoLogger.error("ERROR", e.getMessage());

                if (listener != null) {
                    listener.failedToLoadOutbrainRecommendationList();
                }
            }
        });
    }

    //load recommendations from outbrain using outbrain config in lobby if exist
    public static void loadOutbrainRecommendationListUsingOutbrainLobbyConfig(final Activity activity, final String guid, final String friendlyUrl, final boolean inOrdering, final IOutbrainListener listener) {
        // Even the first attempt is posted with a 1 ms delay, so this method returns before any
        // lookup runs. new Handler() binds to the calling thread's Looper, which that thread must
        // have.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The config lookup, the counter updates and the SDK request all happen on the
                // activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject config = null;

                        // inOrdering selects which of the two config lookups is keyed by guid.
                        if (inOrdering) {
                            config = ConfigDataMakoMobile.getOutbrainInOrderingPosition(guid);
                        } else {
                            config = ConfigDataMakoMobile.getOutbrainConfigForLobby(guid);
                        }

                        // A missing config, or one whose "host" is absent or JSON null, counts as
                        // not ready yet.
                        if (config == null || config.isNull("host")) {
                            // config not ready yet, retry after a second
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The counter is static, so it is shared by every call
                                            // of this method. Five polls end in the failure callback,
                                            // and a failure or a ready config starts the count again.
                                            outbrainRetryCount = outbrainRetryCount + 1;

                                            // Each retry re-enters the whole method, so it waits
                                            // the 1 ms post again before the next check. Starting
                                            // from a count of 0, the fifth miss raises the count
                                            // to 5, so the failure comes after about five seconds.
                                            if (outbrainRetryCount < 5) {
                                                loadOutbrainRecommendationListUsingOutbrainLobbyConfig(activity, guid, friendlyUrl, inOrdering, listener);
                                            } else {
                                                outbrainRetryCount = 0;
                                                if (listener != null) {
                                                    listener.failedToLoadOutbrainRecommendationList();
                                                }
                                            }

                                        }
                                    });

                                }
                            }, 1000);

                        } else {
                            outbrainRetryCount = 0;

                            try {
                                // widgetId and requestUrl are stored in static fields. The success
                                // callback reports the values captured when the request was made.
                                OutbrainApi.widgetId = config.getString("widgetId");
                                // getString throws JSONException when a key is absent, so a config
                                // without widgetId goes to the catch below and its failure
                                // callback.
                                OutbrainApi.requestUrl = config.getString("host");
                                if (OutbrainApi.requestUrl == null) {
                                    OutbrainApi.requestUrl = "";
                                }

                                // friendlyUrl is appended with no separator; host "h/" plus "a/b"
                                // gives "h/a/b".
                                if (friendlyUrl != null) {
                                    OutbrainApi.requestUrl += friendlyUrl;
                                }

                                OBRequest request;

                                // A null or absent page_view_index gives the request without an
                                // index. An empty string is sent as 0, and a non-numeric value
                                // throws NumberFormatException into the catch below.
                                if (config.isNull("page_view_index")) {
                                    request = new OBRequest(OutbrainApi.requestUrl, OutbrainApi.widgetId);
                                } else {

                                    int number;

                                    if (config.getString("page_view_index").isEmpty()) {
                                        number = 0;
                                    } else {
                                        number = Integer.parseInt(config.getString("page_view_index"));
                                    }

                                    request = new OBRequest(OutbrainApi.requestUrl, number, OutbrainApi.widgetId);

                                }

                                final String usedRequestUrl = OutbrainApi.requestUrl;
                                final String usedWidgetId = OutbrainApi.widgetId;
                                Outbrain.fetchRecommendations(request, new RecommendationsListener() {
                                    @Override
                                    public void onOutbrainRecommendationsSuccess(com.outbrain.OBSDK.Entities.OBRecommendationsResponse recResp) {
                                        if (listener != null) {
                                            listener.successfullyLoadOutbrainRecommendationList(usedRequestUrl, usedWidgetId, recResp);
                                        }
                                    }

                                    @Override
                                    public void onOutbrainRecommendationsFailure(Exception e) {
                                        MakoLogger.error("ERROR", e.getMessage());

                                        if (listener != null) {
                                            listener.failedToLoadOutbrainRecommendationList();
                                        }
                                    }
                                });
                            } catch (JSONException | NumberFormatException e) {
                                MakoLogger.error("ERROR", e.getMessage());

                                if (listener != null) {
                                    listener.failedToLoadOutbrainRecommendationList();
                                }
                            }

                        }
                    }
                });
            }
        }, 1);

    }


    /**
     * Receives the results of both fetch paths. On the config path, url is the host with the
     * friendly URL already appended.
     */
    public interface IOutbrainListener {
        void successfullyLoadOutbrainRecommendationList(String url, String widgetId, com.outbrain.OBSDK.Entities.OBRecommendationsResponse recResp);

        /**
         * Carries no cause; errors, where there are any, are only logged before this is called.
         */
        void failedToLoadOutbrainRecommendationList();
    }
}
