/*
 * Two static helpers for web content. openSms pulls a recipient and an optional body out of an
 * sms/smsto-style URL and starts a messaging activity, choosing the intent form by API level.
 * prepareMetricsWebView turns on JavaScript, DOM storage and file access for a given WebView,
 * installs a client that syncs cookies when a page finishes, and then loads the URL.
 */
package stuff.Utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import base.MakoLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewUtils {

    /**
     * For "smsto:123?body=Hi%20there": splitting on ';' or '?' gives "smsto:123" and
     * "body=Hi%20there". Splitting on ':' followed by any number of '/' gives recipient "123", and
     * the body decodes to "Hi there". Only the text between the first and second ';' or '?' is
     * used as the query.
     */
    public static void openSms(String url, Context context) {

        // Parse in smsto URI Scheme
        String[] queryArr = url.split("[;?]");
        String uri = queryArr[0];
        String query = (queryArr.length > 1) ? queryArr[1] : null;
        String[] uriArr = uri.split(":/*");
        String to = (uriArr.length > 1) ? uriArr[1] : "";
        String body = null;
        if (query != null) {
            try {
                String[] bodyArr = query.split("=");
                // The value after the first '=' is used whatever the parameter name is, and any
                // text after a second '=' is dropped. A query without '=' leaves body null.
                body = (bodyArr.length > 1) ? URLDecoder.decode(bodyArr[1], "UTF-8") : null;
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                MakoLogger.error("ERROR", ex.getMessage());
            }
        }

        Intent intent;

        // On KitKat and up use SendTo for default messaging application, On older Android versions use ACTION_VIEW
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Recipient in the URI, body as an extra
            intent = new Intent(android.content.Intent.ACTION_SENDTO,Uri.parse("smsto:" + Uri.encode(to)));
            // The body is added only when one was found, so an empty compose screen opens
            // otherwise.
            if (body != null) intent.putExtra("sms_body", body);
        } else {
            // On older releases the recipient goes in the "address" extra instead of the URI.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", to);
            if (body != null) intent.putExtra("sms_body", body);
        }

        // The flag lets startActivity work when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no app can handle the intent, the exception is logged and nothing is opened.
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            MakoLogger.error("ERROR", ex.getMessage());
        }


    }

    /**
     * Does nothing when either argument is null.
     */
    public static void prepareMetricsWebView(String url, WebView mWebView) {

        if (mWebView == null || url == null) return;

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setAllowFileAccess(true);

        mWebView.getSettings().setDomStorageEnabled(true);


        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Pushes cookies gathered during the page load to persistent storage once the page
                // finishes.
                CookieSyncManager.getInstance().sync();
                CookieManager.getInstance().getCookie(url);


            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {}

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

        });

        // The load comes last so that the settings and clients above already apply to this page.
        mWebView.loadUrl(url);


    }

}
