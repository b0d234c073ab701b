// Stand-in for the Outbrain SDK (an ad-recommendation service, not rebuilt here): a request answers
// the app's listener, on the main thread, with an empty list of recommendations.
package com.outbrain.OBSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Viewability.OBTextView;

import java.util.ArrayList;

public final class Outbrain {
    private static String partnerKey;
    private static boolean testMode;

    private Outbrain() {}

    public static void register(Context context, String key) throws OutbrainException {
        if (key == null || key.isEmpty()) throw new OutbrainException("No partner key");
        partnerKey = key;
    }

    public static void setTestMode(boolean mode) { testMode = mode; }

    /**
     * Once registered, answers an empty list; the SDK fetches recommendations from its servers.
     */
    public static void fetchRecommendations(OBRequest request, RecommendationsListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (partnerKey == null) listener.onOutbrainRecommendationsFailure(new OutbrainException("Outbrain is not registered"));
            else listener.onOutbrainRecommendationsSuccess(new OBRecommendationsResponse(new ArrayList<>()));
        });
    }

    /**
     * Only tags the view with the widget id; the SDK tracks its viewability.
     */
    public static void registerOBTextView(OBTextView view, String widgetId, String url) {
        view.setTag(widgetId);
    }

    public static String getUrl(OBRecommendation rec) { return rec.getUrl(); }

    public static String getOutbrainAboutURL(Context context) { return "https://www.outbrain.com/what-is/"; }
}
