/*
 * Creates a WebView in code, loads pages into it with JavaScript enabled, and reports page finish
 * or main-frame errors to a WebviewListener. A static list tracks registered webviews so that
 * destroyAllWebviews can stop, blank and destroy them all at once. A registration that arrives
 * while that teardown is running is retried every 500 ms. Call prepareAndLoadWebView, or loadUrl
 * (which calls it the first time), before callJavascriptFunction, because the "Android" bridge
 * object that receives script results is attached only there. callJavascriptFunction injects a
 * javascript: URL, and its value or error comes back through JavaScriptInterface to the listener
 * set most recently.
 */
package stuff.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import base.MakoLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class HiddenWebviewHandler {
    /**
     * Shared by all instances; it holds every webview built with should_kill true until
     * destroyAllWebviews empties it.
     */
    private static ArrayList<WebView> webviews = new ArrayList<>();
    /**
     * True only while destroyAllWebviews runs; addWebviewToStaticList checks it so that nothing is
     * added to the list while the loop iterates over it.
     */
    private static boolean destroyingWebviews = false;
    public WebView mWebview;
    /**
     * Set by the first prepareAndLoadWebView; loadUrl reads it to decide whether settings and
     * clients still need to be installed.
     */
    private boolean mPrepareWebView;
    private CallJSFunctionListener mCallJSFunctionListener;
    private WebviewListener mWebviewListener;

    public static void destroyAllWebviews() {
        destroyingWebviews = true;
        for (WebView currentWebview : webviews) {
            try {
                currentWebview.stopLoading();
                currentWebview.loadUrl("about:blank");
                // A failure on one webview is caught and logged below, and the loop moves on to
                // the next one.
                currentWebview.destroy();
            } catch (Exception e) {
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
        // The list is emptied only after every webview has been tried, so a failed webview is
        // dropped as well.
        webviews.clear();
        destroyingWebviews = false;
    }

    public HiddenWebviewHandler(Context context, WebviewListener webviewListener) {
        // Passes should_kill as true, so webviews built through this constructor are torn down by
        // destroyAllWebviews.
        this(context, true, webviewListener);
    }

    // should_kill - whether the webview is registered so that destroyAllWebviews() destroys it
    public HiddenWebviewHandler(Context context, boolean should_kill, WebviewListener webviewListener) {
        mWebview = new WebView(context);
        mWebviewListener = webviewListener;
        // Runs after mWebview is assigned because the deferred retry posts its Runnable on
        // mWebview.
        if (should_kill) addWebviewToStaticList();
    }

    private void addWebviewToStaticList() {
        if (destroyingWebviews) {
            // While teardown is in progress, this waits 500 ms on the webview's message queue and
            // tries again, repeating until the flag is clear; adding directly would change the
            // ArrayList during its for-each loop and throw ConcurrentModificationException.
            mWebview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addWebviewToStaticList();
                }
            }, 500);
        } else if (webviews != null) {
            webviews.add(mWebview);
        }
    }

    /**
     * Prepare and load view with an actual url
     */
    public void prepareAndLoadWebView(String url, HashMap<String, String> requestHeaders) {
        // JavaScript must be on for the javascript: URLs and bridge calls that
        // callJavascriptFunction relies on.
        mWebview.getSettings().setJavaScriptEnabled(true);
        // The script built in callJavascriptFunction calls methods on the name "Android".
        mWebview.addJavascriptInterface(new JavaScriptInterface(), "Android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Web contents debugging is enabled only when the app's ApplicationInfo carries
            // FLAG_DEBUGGABLE; the API exists from KITKAT onward.
            WebView.setWebContentsDebuggingEnabled((mWebview.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        mWebview.setWebChromeClient(new WebChromeClient());
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Flushes cookies each time a page finishes, before the listener hears about it.
                CookieSyncManager.getInstance().sync();
                if (mWebviewListener != null) {
                    mWebviewListener.onPageFinish();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String errorDescription, String faildUrl) {
                if (mWebviewListener != null) {
                    mWebviewListener.onError();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are forwarded; errors for images, scripts and other
                // subresources are ignored.
                if (request.isForMainFrame()) onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // An HTTP error status on the main frame is reported with a fixed code 500 and an
                // empty URL, whatever the real status; the listener sees only onError.
                if (request.isForMainFrame()) onReceivedError(view, 500, errorResponse.toString(), "");
            }
        });

        // Null headers select the single-argument overload.
        if (requestHeaders != null) {
            mWebview.loadUrl(url, requestHeaders);
        } else {
            mWebview.loadUrl(url);
        }

        mPrepareWebView = true;
    }

    /**
     * Call this if you want to load some more data into the webview
     *
     * @param url - url to load
     * @param requestHeaders - headers to add to the call (optional)
     */
    public void loadUrl(String url, HashMap<String, String> requestHeaders) {
        // The first call configures the view and loads; later calls only load. For example,
        // loadUrl(a, null) followed by loadUrl(b, h) sets everything up and loads a, then loads b
        // with headers h.
        if (mPrepareWebView) {
            if (requestHeaders != null) {
                mWebview.loadUrl(url, requestHeaders);
            } else {
                mWebview.loadUrl(url);
            }
        } else {
            prepareAndLoadWebView(url, requestHeaders);
        }
    }

    /**
     * Use this to call a script in the target url and get a return value
     */
    public void callJavascriptFunction(String fucntionCall, CallJSFunctionListener callJSFunctionListener) {
        // Each call replaces the stored listener, so a result that arrives after a newer call goes
        // to the newer listener.
        mCallJSFunctionListener = callJSFunctionListener;
        // fucntionCall is inserted as raw JavaScript, and its value is passed to
        // Android.CallFunction; anything it throws is sent to Android.JSError as a string. For
        // example, "getTitle()" becomes "Android.CallFunction(getTitle());".
        mWebview.loadUrl("javascript: try {\n" +
                "Android.CallFunction(" + fucntionCall + ");\n" +
                "}catch (e) {\n" +
                " Android.JSError(e.toString());\n" +
                "};");
    }

    /**
     * Page script calls these annotated methods on a WebView background thread, not on the UI
     * thread.
     */
    public class JavaScriptInterface {
        @android.webkit.JavascriptInterface
        public void CallFunction(String stringValue) {
            // When no listener has been set, the value is silently dropped.
            if (mCallJSFunctionListener != null) {
                mCallJSFunctionListener.javaScriptResult(stringValue);
            }
        }

        @android.webkit.JavascriptInterface
        public void JSError(String JSError) {
            if (mCallJSFunctionListener != null) {
                mCallJSFunctionListener.JSError(JSError);
            }
        }

    }

    /**
     * onError fires for main-frame network errors and for main-frame HTTP error statuses.
     */
    public interface WebviewListener {
        void onPageFinish();

        void onError();
    }

    public interface CallJSFunctionListener {
        void javaScriptResult(String stringValue);

        void JSError(String JSError);
    }
}
