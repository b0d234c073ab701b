/*
 * Shows an ad's landing URL in a full-screen WebView activity and sends links that belong outside
 * the page to other apps. onCreate reads the URL and the open-external flag from the launching
 * Intent, then sets up the WebView and loads it hidden behind a progress bar. It also installs a
 * WebViewClient that decides for each navigation whether to keep it in the WebView, pass it to
 * FBHandler, or fire an ACTION_VIEW intent. Once another app has been started,
 * mOpenedInExternalBrowser keeps the page hidden and makes the next onResume close the activity.
 * Every exit goes through quit.
 */
package stuff.AdLib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import base.MakoLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import stuff.Utils.Utils;
import stuff.Utils.WebViewUtils;

public class AdLandingPage extends Activity {

    /**
     * Intent extra keys; AdLoader fills both when it starts this activity for a clicked ad.
     */
    public static final String EXTRA_KEY_BANNER_URL = "banner-url";
    public static final String EXTRA_KEY_OPEN_EXTERNAL = "open-external";

    private ProgressBar   mProgressBar;
    private WebView mWebView = null;
    private String mURL = "";
    private boolean mShouldOpenInExternalBrowser = false;
    /**
     * Set once another app has been started; onPageFinished reads it to keep the page hidden, and
     * onResume reads it to close the activity.
     */
    private boolean mOpenedInExternalBrowser = false;

    /**
     * Created lazily on the first bridge URL and then kept, so later bridge URLs and activity
     * results reach the same instance.
     */
    private FBHandler mFBHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero for both the enter and exit animation resources, so the activity appears without a
        // transition.
        overridePendingTransition(0, 0);

        // The layout and view ids are looked up by name at run time through Utils.getResourceId
        // instead of through R constants.
        setContentView(Utils.getResourceId(this, "ad_landing_page","layout"));

        mShouldOpenInExternalBrowser = getIntent().getBooleanExtra(EXTRA_KEY_OPEN_EXTERNAL, false);

        // getExtras() is dereferenced directly, so the activity must be started with at least one
        // extra; the URL is null if only the boolean was supplied.
        mURL = getIntent().getExtras().getString(EXTRA_KEY_BANNER_URL);
        mWebView = (WebView) findViewById(Utils.getResourceId(this, "landingPage", "id"));
        mProgressBar = (ProgressBar) findViewById(Utils.getResourceId(this, "landingPageProgressBar", "id"));

        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(true);
        // Kept invisible until onPageFinished so a partly rendered page is not shown; the progress
        // bar covers the wait.
        mWebView.setVisibility(View.INVISIBLE);

        mWebView.loadUrl(mURL);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Facebook bridge URLs are handled by FBHandler
                if (url.contains("?fb-bridge"))
                {
                    // Lazily creates the handler with this activity, so its onActivityResult
                    // forwarding has a target.
                    if (mFBHandler == null)
                        mFBHandler = new FBHandler(AdLandingPage.this);

                    mFBHandler.handleFB(view, url);
                    return true;
                }

                // In external mode every non-bridge navigation leaves the WebView, including plain
                // http and https links.
                if (mShouldOpenInExternalBrowser)
                {
                    launchExternalApplication(url);
                    return true;
                }

                if(url.contains("market.android.com")){
                    try {
                        String[] messageParts = url.split("=");
                        if (messageParts.length == 2) {
                            url = "market://details?id=" + messageParts[1];
                            launchExternalApplication(url);
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MakoLogger.error("ERROR", e.getMessage());
                    }
                }
                else{
                    if(url.startsWith("market://")){
                        launchExternalApplication(url);
                        return true;
                    }
                    else if (url.startsWith("intent:")){
                        int start = url.indexOf("scheme=") + 7;
                        int end = url.indexOf(";package=");
                        if (end < start)
                            end = url.indexOf(";", start);
                        if (end < 0)
                            end = url.length();
                        url = url.substring(start, end);
                        try {
                            url = URLDecoder.decode(url,"UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            MakoLogger.error("ERROR", e.getMessage());
                        }
                        launchExternalApplication(url);
                        return true;
                    } else if (url.startsWith("sms:")) {
                        WebViewUtils.openSms(url, AdLandingPage.this);
                        return true;
                    }

                    else if ((url.startsWith("http:") || url.startsWith("https:"))) {
                        // Play Store web links leave the WebView; any other http or https URL
                        // reaches the default handling at the end and loads in place.
                        if (url.startsWith("http://play.google.com") || url.startsWith("https://play.google.com")) {
                            launchExternalApplication(url);
                            return true;
                        }
                    }
                    else {
                        // If there is no http/https, then this link belongs to other application
                        launchExternalApplication(url);
                        return true;
                    }
                }
                // Returning the superclass result lets the WebView load the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error closes the activity instead of leaving an error page on screen.
                quit();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                mProgressBar.setVisibility(View.GONE);

                // The page stays hidden when a navigation has already gone to another app, because
                // the activity closes on its next resume.
                if (!mOpenedInExternalBrowser)
                    mWebView.setVisibility(View.VISIBLE);
            };
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so FBHandler can complete flows it started; nothing is forwarded before
        // the first bridge URL has created it.
        if (mFBHandler != null)
            mFBHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning after another app was launched ends the landing page instead of showing it
        // again.
        if (mOpenedInExternalBrowser)
        {
            quit();
            mOpenedInExternalBrowser = false;
        }
    }

    private void launchExternalApplication(String url)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The intent is started only when Utils.isIntentSafe approves it; otherwise nothing
            // happens, the flag stays false and the page remains.
            if (Utils.isIntentSafe(AdLandingPage.this, intent)) {
                // Passes the host app's package name to the receiving app, read from the context
                // held by the shared AdsManager instance.
                intent.putExtra("app_package_name", AdsManager.inst.mContext.getPackageName());
                startActivity(intent);
                mOpenedInExternalBrowser = true;
            }
        }
        catch (Exception e)
        {
            // Any exception from parsing the URI or starting the activity is shown to the user as
            // a long toast and also logged.
            Toast.makeText(this, "\u05f3\ufffd\u05f3\ufffd \u05f3\u00a0\u05f3\ufffd\u05f3\u00a6\u05f3\ufffd\u05f3\u201d \u05f3\ufffd\u05f3\u20aa\u05f3\ufffd\u05f3\u2122\u05f3\u00a7\u05f3\u00a6\u05f3\u2122\u05f3\u201d \u05f3\ufffd\u05f3\u00d7\u05f3\ufffd\u05f3\u2122\u05f3\ufffd\u05f3\u201d \u05f3\ufffd\u05f3\u02dc\u05f3\u20aa\u05f3\ufffd \u05f3\u2018\u05f3\u2018\u05f3\u00a7\u05f3\u00a9\u05f3\u201d", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }

    public void quit()
    {
        // Result code 1 is returned on every close path: the back key, a load error and returning
        // from another app.
        setResult(1);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes the activity instead of moving back through the WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            quit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
