/*
 * Decides whether to show a rating prompt, and the whole flow starts from the constructor. A
 * configured page is loaded in a hidden WebView; when it finishes loading, a JavaScript function
 * is called on the UI thread. If the script returns true and the config default also allows the
 * prompt, shared-preference flags and a postponement time are checked before RatingActivity is
 * started. Each outcome, whether a result, a script error or a load error, ends in destroy, which
 * tears down the WebView on the UI thread.
 */
package handlers;

import activities.RatingActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import base.MakoLogger;

import infra.ConfigDataMakoMobile;

import java.util.Date;

import stuff.Utils.HiddenWebviewHandler;

public class RatingManager {

    private HiddenWebviewHandler mReOrderingChannelsWebView;
    private SharedPreferences ratingManagerSharedPreferences;
    /**
     * The preference key for the flag set when the script asks for a rating.
     */
    private String shouldShowRatingPopup = "shouldShowRatingPopup";

    public RatingManager (Activity activity) {
        ratingManagerSharedPreferences = activity.getSharedPreferences("ratingManager", Context.MODE_PRIVATE); // 0 - for private mode

        // WebView methods must be called on the UI thread, so the page-finished callback moves
        // there before running the script.
        mReOrderingChannelsWebView = new HiddenWebviewHandler(activity.getApplicationContext(),false,new HiddenWebviewHandler.WebviewListener() {
            @Override
            public void onPageFinish() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mReOrderingChannelsWebView.callJavascriptFunction("P13N.shouldRequestRating()", new HiddenWebviewHandler.CallJSFunctionListener() {
                            @Override
                            public void javaScriptResult(String result) {
                                if (result != null) {
                                    String shouldShowPopupTag = ConfigDataMakoMobile.getTagInGroup("defaults", "shouldShowRatingPopup");
                                    // Boolean.parseBoolean is true only for "true", ignoring case;
                                    // any other result leaves the prompt unshown.
                                    boolean resultParsed = Boolean.parseBoolean(result);
                                    if(resultParsed && shouldShowPopupTag != null  && shouldShowPopupTag.equals("true")) {
                                        // The flag is written true right before it is read, so
                                        // here the prompt depends on doNotShowPopupAgain and
                                        // timeToShowPopup.
                                        ratingManagerSharedPreferences.edit().putBoolean(shouldShowRatingPopup, true).apply();

                                        boolean ratingInvoke = ratingManagerSharedPreferences.getBoolean(shouldShowRatingPopup, false);
                                        boolean doNotShowAgain = ratingManagerSharedPreferences.getBoolean("doNotShowPopupAgain", false);
                                        long now = new Date().getTime();
                                        // A missing postponement time defaults to now and counts
                                        // as due; a stored time later than now skips the prompt
                                        // for this run.
                                        long postponedTimePlus =  ratingManagerSharedPreferences.getLong("timeToShowPopup", now);

                                        if (ratingInvoke && (postponedTimePlus <= now) && !doNotShowAgain) {
                                            Intent ratingActivity = new Intent(activity, RatingActivity.class);
                                            activity.startActivity(ratingActivity);
                                        }
                                    }
                                }
                                // The WebView is torn down whether or not the prompt was shown.
                                destroy(activity);
                            }
                            @Override
                            public void JSError(String error) {
                                MakoLogger.error("ERROR", error);
                                destroy(activity);
                            }
                        });
                    }
                });

            }

            @Override
            public void onError() {
                destroy(activity);
            }
        });
        mReOrderingChannelsWebView.prepareAndLoadWebView(ConfigDataMakoMobile.getTagInGroup("sources", "reordering-hp-url"),null);
    }

        /**
         * Stops loading, blanks the page and destroys the WebView on the UI thread; any exception
         * is logged rather than thrown.
         */
        private void destroy (Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mReOrderingChannelsWebView.mWebview.stopLoading();
                    mReOrderingChannelsWebView.mWebview.loadUrl("about:blank");
                    mReOrderingChannelsWebView.mWebview.destroy();
                } catch (Exception e) {
                    MakoLogger.error("ERROR", e.getMessage());
                }
            }
        });
    }
}
