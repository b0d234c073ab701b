/*
 * Intercepts the navigations and page events of the app's WebViews and routes each one. Special
 * schemes go to system intents, and js-bridge and js-frame URLs are parsed into commands whose
 * replies are sent back into the page. Any other URL is matched against the routing handler so it
 * can open a native screen. Page events inject small JavaScript snippets that push page metadata
 * into the host activity through the page's Android object, and they set loading flags when the
 * host is an ArticleViewer. Per-load state lives in fields: one-shot started and loaded callbacks,
 * an iframe-ready flag with its listener, and a queue of bridge replies held until the page
 * finishes.
 */
package activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import base.App;
import base.ChromeCustomTabsApi;
import base.MakoLogger;
import base.OnJavascriptStuff;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.jalnovan.foodApp.R;
import com.outbrain.OBSDK.OBBridge;
import com.evtenia.speed.PZWebViewClient;

import handlers.MakoDisplayScreenHandler;

import infra.AnalyticsAPI;
import infra.ConfigDataMakoMobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import stuff.AdLib.FBHandler;
import stuff.Notifications.IDeviceTagsResponse;
import stuff.Notifications.PNS;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.HiddenWebviewHandler;
import stuff.Utils.PageViewDetails;
import stuff.Utils.Utils;
import stuff.Utils.WebViewUtils;

/**
 * WebViewClient built on PZWebViewClient. It also serves as the listener passed to the
 * HiddenWebviewHandler that the openTransparentWebview command creates.
 */
public class MakoWebViewClient extends PZWebViewClient implements HiddenWebviewHandler.WebviewListener {
    /**
     * Host activity, used to start intents, show error dialogs, finish itself, and be cast to
     * ArticleViewer for article-specific flags and metadata.
     */
    private MMActivityBase mActivity;
    /**
     * The bridge sets this true when the page sends an iframeReady command.
     */
    private boolean iframeReady;
    private IframeReadyListener iframeReadyListener;
    /**
     * Supplies the device id and app id that the appId and makoDeviceID bridge commands return to
     * the page.
     */
    private final OnJavascriptStuff mJSListener;
    /**
     * Replies built while the page is still loading are held here. onPageFinished runs them in
     * insertion order and then replaces the list with an empty one.
     */
    private ArrayList<String> javascriptToRunOnPageEnd = new ArrayList<>();
    /**
     * Set true by the first onPageFinished and never reset in this class, so notificationsGet
     * replies that arrive later are loaded at once instead of queued.
     */
    private boolean pageLoaded = false;

    public interface IframeReadyListener {
        void onIframeReady(boolean iframeReady);
    }

    public interface IWebviewLoaded {
        void onLoaded();
    }

    public interface IWebviewStarted {
        void onStarted();
    }

    public boolean iframeReadyGetValue() {
        return iframeReady;
    }

    /**
     * Notifies the listener synchronously on every call, even when the value does not change.
     */
    public void iframeReadySetValue(boolean iframeReady) {
        this.iframeReady = iframeReady;
        signalChanged();
    }

    public void setIframeReadyListener(IframeReadyListener listener) {
        this.iframeReadyListener = listener;
    }

    private void signalChanged() {
        // Reads the field into a local once, so the null check and the call use the same listener
        // even if setIframeReadyListener runs in between.
        IframeReadyListener listener = this.iframeReadyListener;
        if (listener != null) {
            listener.onIframeReady(iframeReady);
        }
    }

    /**
     * One-shot callbacks: each fires at most once per assignment, because the page callbacks clear
     * it after calling it. A caller must set it again for the next load.
     */
    private IWebviewLoaded onLoaded;
    private IWebviewStarted onStarted;

    public MakoWebViewClient(OnJavascriptStuff scriptObject, MMActivityBase activity) {
        mActivity = activity;
        mJSListener = scriptObject;
    }

    public void setOnLoaded(IWebviewLoaded runnable) {
        this.onLoaded = runnable;
    }

    public void setOnStarted(IWebviewStarted started) {
        this.onStarted = started;
    }


    /**
     * Returns true when this class handled the URL itself, so the WebView does not load it.
     * Returns false, or the superclass result, when the WebView should load it. The checks run in
     * a fixed order, so an earlier prefix wins over a later one.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // When the config tag ignore_from_mActivity_isActive equals "true", the activity's
        // isActive flag is not consulted. Otherwise an inactive host makes the method return false
        // at the next check.
        boolean isActive = true;
        if (ConfigDataMakoMobile.getTagInGroup("defaults", "ignore_from_mActivity_isActive").equals("true")) {
            isActive = true;
        } else {
            isActive = ((MMActivityBase) mActivity).isActive;
        }

        // With no URL, no view or an inactive host, nothing is intercepted and the WebView
        // performs its own load.
        if (url == null || view == null || !isActive)
            return false;
        // Paid links found by OBBridge open in a Chrome Custom Tab and are consumed here.
        if (OBBridge.isOutbrainPaidUrl(url)) {
            new ChromeCustomTabsApi().openLinkInChromeCustomTabs(mActivity, url);
            return true;
        }

        // handle Facebook close popup.
        if (url.startsWith("https://www.facebook.com/plugins/close_popup.php") && view.canGoBack()) {
            // Going back instead of loading the close page returns the WebView to the page shown
            // before the popup.
            view.goBack();
            return true;
        }
        // found the real Facebook url ?
        else if (url.contains(".facebook.com"))
            return super.shouldOverrideUrlLoading(view, url);
        else if (url.startsWith("http://facebook.com"))
            return super.shouldOverrideUrlLoading(view, url);
        else if (url.startsWith("https://fbapi"))
            return super.shouldOverrideUrlLoading(view, url);
        else if (url.startsWith("https://fbauth"))
            return super.shouldOverrideUrlLoading(view, url);
        else if (url.startsWith("https://fb-messenger-api"))
            return super.shouldOverrideUrlLoading(view, url);
        else if (url.contains("access_token="))
            return super.shouldOverrideUrlLoading(view, url);

        // A hit-test type above 0 (0 is the unknown type) means the WebView recorded a touched
        // element. Later branches use this to decide whether an unmatched URL opens a new Webview
        // screen or loads in place.
        final boolean isFromHitResult = (view.getHitTestResult() != null && view.getHitTestResult().getType() > 0);

        // Store links open in an external viewer, and the current activity is finished.
        if (url.startsWith("market://")) {
            view.getContext().startActivity((new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
            mActivity.finish();
            return true;
        }

        // This asset URL is consumed without loading anything.
        if (url.equals("file:///android_asset/webkit/"))
            return true;
        else if (url.startsWith("sms:")) {
            WebViewUtils.openSms(url, mActivity);
            return true;
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            mActivity.startActivity(intent);
            return true;
        }

        // The FBHandler is created on the activity the first time a fb-bridge URL arrives and is
        // reused after that.
        if(url.contains("?fb-bridge")){
            if(((MMActivityBase)mActivity).mFBHandler == null) {
                ((MMActivityBase)mActivity).mFBHandler = new FBHandler( mActivity);
            }
            ((MMActivityBase)mActivity).mFBHandler.handleFB(view , url);
            return true;
        }



        // Bridge URLs are consumed at once and run later on the main looper, so handleJS always
        // runs after this method returns. Lightbox requests wait 10 ms and every other bridge
        // command waits 500 ms.
        if (url.startsWith("js-frame") || url.startsWith("js-bridge")) {
            Handler handler = new Handler(Looper.getMainLooper());
            if (url.contains("makoOpenLightbox")) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleJS(view, url);
                    }
                }, 10);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleJS(view, url);
                    }
                }, 500);
            }
            return true;

        }
        // This matches mailto: anywhere in the URL, not only as a prefix.
        if (url.contains("mailto:")) {
            Intent mailTo = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(mailTo);
            return true;
        }

        if (url.startsWith("intent:")) {
            mActivity.parseWebIntent(url);
            return true;
        }

        // The URL is made absolute, then URL-decoded, then matched to a screen. A match always
        // opens a native screen, except that an ArticleViewer host loads another ArticleViewer
        // page in place when no tap was recorded.
        try {
            String decodedUrl = URLDecoder.decode(mActivity.getMakoAbsolutePath(url), "UTF-8");
            PageViewDetails pvd = App.sRoutingHandler.findScreen(decodedUrl);
            if (pvd != null) {
                if (isFromHitResult) {
                    MakoDisplayScreenHandler.displayScreen(mActivity, pvd, null, mActivity.mPartner, mActivity.getValueForReferer(), false);
                } else {
                    if (pvd.getPageType().equals("ArticleViewer") && mActivity.getClass().equals(ArticleViewer.class)) {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                    MakoDisplayScreenHandler.displayScreen(mActivity, pvd, null, mActivity.mPartner, mActivity.getValueForReferer(), false);
                }
                return true;
            } else {
                // With no route match, a tapped link opens a new screen of page type Webview
                // showing the decoded URL. An untapped navigation loads in the current WebView
                // through the superclass.
                if (isFromHitResult && pvd == null) {
                    pvd = new PageViewDetails();
                    pvd.setPageType("Webview");
                    pvd.setPageOriginalUrl(decodedUrl);
                    MakoDisplayScreenHandler.displayScreen(mActivity, pvd, null, mActivity.mPartner, mActivity.getValueForReferer(), false);
                    return true;

                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
            // If decoding fails, the URL gets default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }

    }

    /**
     * Runs for every resource the page loads. The exact-class test means ArticleViewer subclasses
     * are skipped here, unlike the instanceof test in onPageStarted.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        if (mActivity.getClass() == ArticleViewer.class) {
            ArticleViewer av = (ArticleViewer) mActivity;
            av.mWebviewLoaded = true;
            // While the header title is empty, the metadata scripts are injected again on every
            // resource load. This repeats until the page's callbacks give the activity a title.
            if (av.mHeaderTitle.getText() == null || av.mHeaderTitle.getText().length() == 0) {
                loadChannelName(view);
                loadVcmID(view);
                loadChannelID(view);
                loadHeaderChannelID(view);
                av.setShareFields();
            }
            // The DFP category is requested on each resource until the activity holds a value.
            if (av.getMakoCatDFP() == null) {
                loadMakoCatDFP(view);
            }

            // The presentation-article meta value is requested on each resource until the activity
            // holds one.
            if(av.getPresentationArticle()==null){
                loadPresentationArticle(view);
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Uses instanceof, so ArticleViewer subclasses are marked as started too.
        if (mActivity instanceof ArticleViewer) {
            ArticleViewer av = (ArticleViewer) mActivity;
            av.mWebviewStarted = true;
        }
        if (onStarted != null) {
            onStarted.onStarted();
            onStarted = null;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Set before the queue flush, so any bridge reply that arrives afterwards skips the queue.
        pageLoaded = true;
        loadChannelName(view);
        // Stored replies keep their javascript: prefix. In evaluateJavascript that prefix parses
        // as a JavaScript statement label, so the call still runs. Results are ignored, and before
        // KitKat the string is loaded as a URL instead.
        if(javascriptToRunOnPageEnd != null && javascriptToRunOnPageEnd.size() > 0){
            for(int i = 0; i < javascriptToRunOnPageEnd.size(); i++){
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(javascriptToRunOnPageEnd.get(i),
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String jsonResult) {

                                }
                            });
                } else {
                    view.loadUrl(javascriptToRunOnPageEnd.get(i));
                }

            }
        }
        // A fresh list drops the replies that were just run, so they are not run again on a later
        // page finish.
        javascriptToRunOnPageEnd = new ArrayList<>();
        if (mActivity.getClass() == ArticleViewer.class) {
            ArticleViewer av = (ArticleViewer) mActivity;
            av.mIsWebViewFullyLoaded = true;
            // Share fields are refreshed only when the finished URL is the article's own URL,
            // ignoring case. Redirects and other pages do not trigger it.
            if (url.equalsIgnoreCase(av.mArticleData.getUrl()))
                av.setShareFields();


            if (av.getMakoCatDFP() == null) {
                loadMakoCatDFP(view);
            }
        }
        if (onLoaded != null) {
            onLoaded.onLoaded();
            onLoaded = null;
        }
    }

    /**
     * Acts only when the config tag showNoInternetConnectionErrorInWebview is "true" and the
     * failed request URL equals the WebView's current URL, which limits it to the page itself
     * rather than its sub-resources.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        String errorTag = ConfigDataMakoMobile.getTagInGroup("defaults", "showNoInternetConnectionErrorInWebview");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                errorTag != null && errorTag.equals("true")) {
            if (view.getUrl().equals(request.getUrl().toString())) {
                // From Marshmallow, an unresolved host name shows dialog code 1008 directly. Any
                // other error starts a request to a fixed home URL, and dialog code 1001 appears
                // only if that request fails. An error while the network is reachable shows no
                // dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    //Marshmallow+

                    if (error.getDescription().equals("net::ERR_NAME_NOT_RESOLVED")) { //host name could not be resolved
                        mActivity.displayErrorDialog(1008, null, false);
                    } else {
                        // The success callback is empty: a reachable host means the error is not
                        // treated as lost connectivity.
                        Utils.getLocationHeaderAsync("http://www.mako.co.il", mActivity, ConfigDataMakoMobile.replacePlaceholders, new AsyncHTTPStringResponseHandler() {

                            @Override
                            public void onSuccess(String response) {
                            }

                            @Override
                            public void onFailure(String error) {
                                mActivity.displayErrorDialog(1001, null, false);
                            }
                        });
                    }
                } else {
                    //Lollipop

                    Utils.getLocationHeaderAsync("http://www.mako.co.il", mActivity, ConfigDataMakoMobile.replacePlaceholders, new AsyncHTTPStringResponseHandler() {

                        @Override
                        public void onSuccess(String response) {
                        }

                        @Override
                        public void onFailure(String error) {
                            mActivity.displayErrorDialog(1001, null, false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads the raw resource line by line, adding a newline after each line, and passes the text
     * to hexToString. Returns null if reading fails.
     */
    public String getSignatureKeyFile() {
        String signatureKeyFileContent = "";
        InputStream in = mActivity.getResources().openRawResource(R.raw.rabi);
        InputStreamReader inputStreamReader = new InputStreamReader(in);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
        } catch (IOException e) {
            MakoLogger.error("ERROR", e.getMessage());
            return null;
        }
        signatureKeyFileContent = stringBuilder.toString();
        return hexToString(signatureKeyFileContent);
    }

    /**
     * Turns each pair of characters into one char with the value first digit times 16 plus second
     * digit. For example, "4a" gives 4 * 16 + 10 = 74. A trailing odd character is skipped,
     * because the loop stops before the last index. A non-hex character gives -1 from
     * Character.digit, and that -1 enters the sum unchanged.
     */
    public static String hexToString(String txtInHex) {
        StringBuilder output = new StringBuilder();
        char[] array = txtInHex.toCharArray();
        for (int i = 0; i < array.length - 1; i = i + 2) {
            int firstDigit = Character.digit(array[i], 16);
            int lastDigit = Character.digit(array[i + 1], 16);
            char currentChar = (char) ((16 * firstDigit) + lastDigit);
            output.append(currentChar);
        }
        return output.toString();
    }


    /**
     * Splits the bridge URL on ':'. Index 1 is the command, and 2, 3 and 4 are the page object,
     * the method and the callback argument used to build the reply. Index 5 is the payload, which
     * is URL-decoded JSON for the data commands. For example, js-bridge:appId:obj:cb:7 loads
     * javascript:obj.cb(7,'<app id>').
     */
    public void handleJS(final WebView view, String url) {
        String[] jsbridge = url.split(":");
        if (jsbridge[1].equals("iframeReady")) {
            iframeReadySetValue(true);
        } else if (jsbridge[1].equals("appId")) {
            fetchAppId(view, jsbridge);
        } else if (jsbridge[1].equals("makoDeviceID")) {
            fetchDeviceId(view, jsbridge);
        } else if (jsbridge[1].equals("disableScreenTimeout")) {
            view.setKeepScreenOn(true);
        } else if (jsbridge[1].equals("advertisingIdentifier")) {
            fetchAdvertisingId(view, jsbridge);
        } else if ("home\u200B".contains(jsbridge[1])) {
            openHomepage();
        } else if (jsbridge[1].equals("back")) {
            mActivity.finish();
        } else if (jsbridge[1].equals("makoResolveVariable")) {
            fetchResolveVariable(view, jsbridge);
        } else if (jsbridge[1].equals("notificationsAdd")) {
            notificationsAdd(view, jsbridge);
        } else if (jsbridge[1].equals("notificationsRemove")) {
            notificationsRemove(view, jsbridge);
        } else if (jsbridge[1].equals("notificationsGet")) {
            notificationsGet(view, jsbridge);
        } else if (jsbridge[1].equals("identifyUser")) {
            // Signs the device id with the current hour and minute joined without padding. At 9:05
            // the hashed text is the device id, then makoIdentification, then "95". The timestamp
            // is epoch milliseconds from the same Calendar reading.
            JSONObject obj = new JSONObject();
            try {
                String deviceid = DictionaryUtils.replaceDictionaryValues("%DEVICE_ID%");
                obj.putOpt("device_id", deviceid);
                obj.putOpt("os_type", DictionaryUtils.replaceDictionaryValues("%OS_TYPE%"));
                obj.putOpt("os_version", DictionaryUtils.replaceDictionaryValues("%OS_VERSION%"));

                obj.putOpt("advertising_id", DictionaryUtils.replaceDictionaryValues("%ADVERTISER_ID%"));
                Calendar cal = Calendar.getInstance();
                int hours = cal.get(Calendar.HOUR_OF_DAY);
                int min = cal.get(Calendar.MINUTE);
                obj.putOpt("timestamp", cal.getTime().getTime());
                String signature = Utils.hashSHA256(deviceid + "makoIdentification" + hours + min);
                obj.putOpt("signature", signature);
            } catch (JSONException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
            // The JSON is URL-encoded so that quotes and spaces in its values cannot end the
            // single-quoted JavaScript string. The page must decode it, including '+' for spaces.
            String objString = obj.toString();
            try {
                objString = URLEncoder.encode(objString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
            String result = "javascript:" + jsbridge[2] + "." + jsbridge[3] + "(" + jsbridge[4] + ",'" + objString + "')";
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript(result, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String jsonResult) {

                    }
                });
            } else {
                view.loadUrl(result);
            }
        } else if (jsbridge[1].equals("reportGoogleAnalyticsEvent") && jsbridge.length > 5) {
            final String dataEncoded6 = jsbridge[5];

            try {
                final String data = URLDecoder.decode(dataEncoded6, "UTF-8");
                JSONObject dataJSON = new JSONObject(data);
                String ua = dataJSON.optString("ua");
                String cat = dataJSON.optString("category");
                String act = dataJSON.optString("action");
                String lab = dataJSON.optString("label");
                String val = dataJSON.optString("value", "0");
                String ecommerce_value = dataJSON.optString("ecommerce_value", "0");
                cat = DictionaryUtils.replaceDictionaryValues(cat);
                act = DictionaryUtils.replaceDictionaryValues(act);
                lab = DictionaryUtils.replaceDictionaryValues(lab);
                val = DictionaryUtils.replaceDictionaryValues(val);
                ecommerce_value = DictionaryUtils.replaceDictionaryValues(ecommerce_value);
                AnalyticsAPI.getInstance(FacebookSdk.getApplicationContext()).reportEvent(cat, act, lab, val, ecommerce_value, ua);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        } else if (jsbridge[1].equals("sendFacebookEvent") && jsbridge.length > 5) {
            final String dataEncoded6 = jsbridge[5];

            try {
                AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
                String data = URLDecoder.decode(dataEncoded6, "UTF-8");
                JSONObject eventParams = new JSONObject(data);

                Bundle parameters = new Bundle();
                Iterator<?> keys = eventParams.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = eventParams.getString(key);
                    parameters.putString(key, value);
                }

                double val = eventParams.optDouble("valueToSum", 0);
                logger.logEvent(eventParams.optString("eventName", "facebookEvent"), val, parameters);
            } catch (Exception e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        } else if (jsbridge[1].equals("openTransparentWebview") && jsbridge.length > 5) {
            final String dataEncoded6 = jsbridge[5];
            try {
                final String data = URLDecoder.decode(dataEncoded6, "UTF-8");
                JSONObject dataJSON = new JSONObject(data);
                String url2 = dataJSON.optString("url");
                url2 = DictionaryUtils.replaceDictionaryValues(url2);
                HiddenWebviewHandler hiddenWebviewHandler = new HiddenWebviewHandler(FacebookSdk.getApplicationContext(), this);
                hiddenWebviewHandler.prepareAndLoadWebView(url2, new HashMap<String, String>());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        } else if (jsbridge[1].equals("getUrl") && jsbridge.length > 5) {
            final String dataEncoded6 = jsbridge[5];
            try {
                final String data = URLDecoder.decode(dataEncoded6, "UTF-8");
                JSONObject dataJSON = new JSONObject(data);
                String url2 = dataJSON.optString("url");

                if (url2 != null) {
                    url2 = DictionaryUtils.replaceDictionaryValues(url2);
                    Utils.getStringAsync(url2, FacebookSdk.getApplicationContext(), false, new AsyncHTTPStringResponseHandler() {

                        @Override
                        public void onSuccess(String response) {

                        }

                        @Override
                        public void onFailure(String error) {

                        }
                    });
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        } else if (jsbridge[1].equals("postUrl") && jsbridge.length > 5) {
            final String dataEncoded6 = jsbridge[5];
            try {
                final String data = URLDecoder.decode(dataEncoded6, "UTF-8");
                JSONObject dataJSON = new JSONObject(data);
                String url2 = dataJSON.optString("url");
                JSONObject parameters = dataJSON.optJSONObject("parameters");
                if (parameters == null)
                    parameters = new JSONObject();


                if (url2 != null) {
                    Iterator keys = parameters.keys();
                    HashMap<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        final String next = (String) keys.next();
                        if (parameters.get(next) != null && parameters.get(next) instanceof String)
                            map.put(next, (String) parameters.get(next));
                    }

                    url2 = DictionaryUtils.replaceDictionaryValues(url2);

                    Utils.post(url2, FacebookSdk.getApplicationContext(), map, true, new AsyncHTTPStringResponseHandler() {
                        @Override
                        public void onSuccess(String response) {

                        }

                        @Override
                        public void onFailure(String error) {

                        }
                    });
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        } else if (jsbridge[1].equals("showAppBanner")) {
            showAppBanner(view, jsbridge);
        } else if (jsbridge[1].equals("shareOnFacebook") && jsbridge.length > 5) {
            String url2 = jsbridge[5];
            if (jsbridge.length > 6)
                url2 = jsbridge[5] + ":" + jsbridge[6];
            if (App.sShareArticleParams.getFbParams() != null) {
                if (url2.contains("?"))
                    url2 += "&" + App.sShareArticleParams.getFbParams();
                else
                    url2 += "?" + App.sShareArticleParams.getFbParams();
            }
            // The dialog opens only when the SDK can show link content. The analytics event is
            // tracked either way.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(url2))
                        .build();

                ShareDialog shareDialog = new ShareDialog(mActivity);
                shareDialog.show(linkContent);
            }
            AnalyticsAPI.getInstance(FacebookSdk.getApplicationContext()).trackEvent("Social", "JS Bridge Share", "Facebook|" + url2);
        } else if (jsbridge[1].equals("shareOnWhatsapp") && jsbridge.length > 5) {
            String url2 = jsbridge[5];
            if (jsbridge.length > 6)
                url2 = jsbridge[5] + ":" + jsbridge[6];
            if (App.sShareArticleParams.getWpParams() != null) {
                if (url2.contains("?"))
                    url2 += "&" + App.sShareArticleParams.getWpParams();
                else
                    url2 += "?" + App.sShareArticleParams.getWpParams();
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.setPackage("com.whatsapp");
            try {
                sendIntent.putExtra(Intent.EXTRA_TEXT, url2);
                mActivity.startActivity(sendIntent);
            } catch (Exception e) {
                mActivity.displayErrorDialog(1007, null, false);
                MakoLogger.error("ERROR", e.getMessage());
            }
            AnalyticsAPI.getInstance(FacebookSdk.getApplicationContext()).trackEvent("Social", "JS Bridge Share", "Whatsapp|" + url2);
        } else if (jsbridge[1].equals("shareOnDeviceShareDialog") && jsbridge.length > 5) {
            String url2 = jsbridge[5];
            if (jsbridge.length > 6)
                url2 = jsbridge[5] + ":" + jsbridge[6];

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, url2);
            AnalyticsAPI.getInstance(FacebookSdk.getApplicationContext()).trackEvent("Social", "JS Bridge Share", "DeviceShareDialog|" + url2);
            mActivity.startActivity(Intent.createChooser(sendIntent, "\u05e9\u05ea\u05e3"));


        } else if (jsbridge[1].equals("shareOnMail") && jsbridge.length > 5) {
            String url2 = jsbridge[5];
            if (jsbridge.length > 6)
                url2 = jsbridge[5] + ":" + jsbridge[6];
            if (App.sShareArticleParams.getMailParams() != null) {
                if (url2.contains("?"))
                    url2 += "&" + App.sShareArticleParams.getMailParams();
                else
                    url2 += "?" + App.sShareArticleParams.getMailParams();
            }
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, url2);
            Intent chooser = Intent.createChooser(emailIntent, "\u05e9\u05dc\u05d7 \u05de\u05d9\u05d9\u05dc");
            mActivity.startActivity(chooser);
            AnalyticsAPI.getInstance(FacebookSdk.getApplicationContext()).trackEvent("Social", "JS Bridge Share", "Email|" + url2);
        } else if (jsbridge[1].equalsIgnoreCase("makoOpenLightbox")) {
            String lightboxStatus = ConfigDataMakoMobile.getTagInGroup("defaults", "lightbox_active");
            if (lightboxStatus != null && lightboxStatus.equals("1"))
                openLightBox(jsbridge, url);
        }
    }

    /**
     * Needs a sixth part: "true" loads the bottom ad and any other value clears ads. Shorter
     * command URLs do nothing.
     */
    private void showAppBanner(WebView view, String[] jsbridge) {
        if (mActivity != null) {
            if (jsbridge.length >= 6) {
                if (jsbridge[5].equals("true"))
                    mActivity.loadBottomAd();
                else
                    mActivity.clearAds();
            }
        }
    }

    /**
     * Tags arrive asynchronously, and the reply is built on the UI thread. The tag list is sent as
     * its toString form, such as [a, b], or as an empty string when null. While the page has not
     * finished, the reply is queued for onPageFinished instead of being loaded.
     */
    private void notificationsGet(final WebView view, final String[] jsbridge) {
        PNS.getDeviceTags(new IDeviceTagsResponse() {

            @Override
            public void tagsReceived(final ArrayList<String> push_tags) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String result = "javascript:" + jsbridge[2] + "." + jsbridge[3] + "(" + jsbridge[4] + ",'" + (push_tags == null ? "" : push_tags.toString()) + "')";
                        if(!pageLoaded && !result.contains("makoOpenLightbox")){
                            if(javascriptToRunOnPageEnd == null){
                                javascriptToRunOnPageEnd = new ArrayList<>();
                            }
                            javascriptToRunOnPageEnd.add(result);
                        } else {
                            view.loadUrl(result);
                        }

                    }
                });
            }
        });
    }

    /**
     * Removes the tag named in index 5. The returned tags are ignored.
     */
    private void notificationsRemove(WebView view, String[] jsbridge) {
        PNS.removeTagFromDevice(jsbridge[5], new IDeviceTagsResponse() {

            @Override
            public void tagsReceived(ArrayList<String> push_tags) {

            }
        });
    }

    /**
     * Adds the tag named in index 5 only when the command URL has that part. The returned tags are
     * ignored.
     */
    private void notificationsAdd(WebView view, String[] jsbridge) {
        if (jsbridge.length > 5) {
            PNS.addTagToDevice(jsbridge[5], new IDeviceTagsResponse() {

                @Override
                public void tagsReceived(ArrayList<String> push_tags) {
                }
            });
        }
    }

    /**
     * Like fetchAppId and fetchAdvertisingId, the reply is always sent through loadUrl, whatever
     * the API level.
     */
    private void fetchDeviceId(WebView view, String[] jsbridge) {
        view.loadUrl("javascript:" + jsbridge[2] + "." + jsbridge[3] + "(" + jsbridge[4] + ",'" + mJSListener.getDeviceId() + "')");
    }

    private void fetchAppId(WebView view, String[] jsbridge) {
        view.loadUrl("javascript:" + jsbridge[2] + "." + jsbridge[3] + "(" + jsbridge[4] + ",'" + mJSListener.getAppId() + "')");
    }

    private void fetchAdvertisingId(WebView view, String[] jsbridge) {
        view.loadUrl("javascript:" + jsbridge[2] + "." + jsbridge[3] + "(" + jsbridge[4] + ",'" + ConfigDataMakoMobile.sAdvertisingID + "')");
    }

    /**
     * Placeholders are resolved before the advertising id is stored, so the stored value only
     * affects later resolutions.
     */
    private void fetchResolveVariable(WebView view, String[] jsbridgeparams) {
        String resolved = DictionaryUtils.replaceDictionaryValues(jsbridgeparams[5]);
        DictionaryUtils.putValue("%ADVERTISER_ID%", ConfigDataMakoMobile.sAdvertisingID);
        view.loadUrl("javascript:" + jsbridgeparams[2] + "." + jsbridgeparams[3] + "(" + jsbridgeparams[4] + ",'" + resolved + "')");
    }

    /**
     * Only an ArticleViewer host opens the lightbox. The whole bridge URL is decoded, and
     * everything from the first '{' is passed as page_items. Without a '{', substring(-1) throws,
     * the error is logged and nothing opens.
     */
    private void openLightBox(String[] jsbridgeparams, String url) {
        try {
            if (mActivity instanceof ArticleViewer) {
                ArticleViewer av = (ArticleViewer) mActivity;
                Intent lightbox = new Intent(mActivity, LightBoxActivity.class);
                lightbox.putExtra("article_url", av.getArticleUrl());
                lightbox.putExtra("share_url", av.getShareUrl());
                url = URLDecoder.decode(url, "UTF-8");
                int index = url.indexOf("{");
                String data = url.substring(index);
                lightbox.putExtra("page_items", data);

                lightbox.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                av.startActivity(lightbox);
            }
        } catch (Exception e) {
            MakoLogger.error("ERROR", e.getMessage());

        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing lobby and removes the activities above it,
     * and the current activity is finished as well.
     */
    private void openHomepage() {
        Intent backToHomePage = new Intent(mActivity, LobbyActivity.class);
        backToHomePage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        backToHomePage.putExtra("referer", mActivity.getValueForReferer());
        mActivity.startActivity(backToHomePage);
        mActivity.finish();
    }

    private void loadChannelName(WebView web) {
        // Calls Android.setChannelName only when the headertext meta tag exists.
        web.loadUrl("javascript: var header = document.querySelector(\"meta[name='headertext']\");header && Android.setChannelName(header.content);");
    }

    private void loadVcmID(WebView web) {
        // If the page never declared vcmidOfContent, the reference throws and the snippet stops
        // without calling back. The same holds for the globals in loadMakoCatDFP and
        // loadChannelID.
        web.loadUrl("javascript: if(vcmidOfContent && Android){Android.setVcmID(vcmidOfContent);}");
    }

    private void loadMakoCatDFP(WebView web) {
        // The category object is sent as a JSON string.
        web.loadUrl("javascript: if(makoCatDFP && Android){Android.setMakoCatDFP(JSON.stringify(makoCatDFP));}");
    }

    private void loadPresentationArticle(WebView web) {
        // Calls back only when the presentation_article meta tag exists.
        web.loadUrl("javascript: var presentation_article = document.querySelector(\"meta[name='presentation_article']\");presentation_article && Android.setPresentationArticle(presentation_article.content);");
    }

    private void loadChannelID(WebView web) {
        web.loadUrl("javascript: if(currentChannelId && Android){Android.setChannelID(currentChannelId);}");
    }

    private void loadHeaderChannelID(WebView web) {
        // Calls back only when the headertextChannel meta tag exists.
        web.loadUrl("javascript: var headerChannelID = document.querySelector(\"meta[name='headertextChannel']\");headerChannelID && Android.setHeaderChannelID(headerChannelID.content);");
    }

    /**
     * HiddenWebviewHandler callbacks: both do nothing.
     */
    @Override
    public void onPageFinish() {

    }

    @Override
    public void onError() {

    }
}
