/*
 * Bridges a web page to Facebook login. handleFB parses a login request URL's query string and
 * works out which requested read permissions the current token lacks. It then answers at once,
 * opens the login dialog, or fails. Results go back to the page by loading a javascript: URL that
 * calls JSObjectName.JSObjectMethod with JSCallBack and either the user id or a FAILED JSON
 * string. handleFB stores the query map and the WebView, and the login callbacks read them, so
 * handleFB must run first, and the host activity must forward onActivityResult.
 */
package stuff.AdLib;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import base.MakoLogger;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FBHandler {

    private CallbackManager callbackManager;
    private AccessToken accessToken;
    private Activity activity;
    private WebView view;
    /**
     * Parameters of the latest handleFB request; the callbacks registered in the constructor read
     * it whenever they fire.
     */
    private Map<String, String> finalParamsMap;
    private boolean allowLoginDialog;

    public FBHandler(Activity activity) {

        this.activity = activity;
        callbackManager = CallbackManager.Factory.create();
        accessToken = AccessToken.getCurrentAccessToken();
        // Registered once per instance on the shared LoginManager; success stores the new token
        // and reports the user id to the page.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                accessToken = loginResult.getAccessToken();
                doOperation();
            }

            @Override
            public void onCancel() {

                sendFail("Failed to login");
            }

            @Override
            public void onError(FacebookException error) {

                sendFail("Failed to login");
                MakoLogger.error("ERROR", error.getMessage());
            }
        });
    }

    public void handleFB(WebView view, String fbUrl) {

        this.view = view;
        // Takes the text between the first and any second '?'; for "x?a=1&b=2" this is "a=1&b=2".
        String params = fbUrl.split("\\?")[1];
        String[] paramArray = params.split("&");
        Map<String, String> parmsMap = new HashMap<String, String>();
        for (String p : paramArray) {
            // Splits at the first '=' so values may contain '='; pairs without '=' are dropped and
            // a repeated key keeps its last value.
            int index = p.indexOf("=");
            if (index != -1) {
                String paramKey = p.substring(0, index);
                String paramValue = p.substring(index + 1);
                try {
                    parmsMap.put(paramKey, URLDecoder.decode(paramValue, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    MakoLogger.error("ERROR", e.getMessage());
                }
            }
        }

        finalParamsMap = parmsMap;

        // Missing or anything other than "true", ignoring case, gives false.
        allowLoginDialog = Boolean.parseBoolean(parmsMap.get("allowLoginDialog"));

        // Only the login operation is acted on; other operations get no reply.
        if ("login".equals(finalParamsMap.get("operation"))) {

            List<String> finalPermissions = new ArrayList<String>();

            // Without a permissions parameter the list stays empty, so an existing token goes
            // straight to doOperation.
            if (finalParamsMap.get("permissions") != null) {
                if (accessToken != null) {
                    String[] permissionsKeys = finalParamsMap.get("permissions").split(",");

                    Set<String> permissionMap = accessToken.getPermissions();

                    // Example: permissions=email,user_friends with a token already granting email
                    // leaves only user_friends to request.
                    for (String key : permissionsKeys) {
                        if (!permissionMap.contains(key)) {
                            finalPermissions.add(key);
                        }
                    }
                } else {
                    finalPermissions = Arrays.asList(finalParamsMap.get("permissions").split(","));
                }
            }

            // The dialog is shown only if the page allowed it; otherwise a missing token or
            // missing permissions fails at once.
            if (accessToken != null && finalPermissions.size() == 0) {//no access permissions needed, do the login
                doOperation();
            } else if (allowLoginDialog) {
                LoginManager.getInstance().logInWithReadPermissions(activity, finalPermissions);
            } else {
                sendFail("Failed to login");
            }
        }
    }


    private void doOperation() {

        if ("login".equals(finalParamsMap.get("operation"))) {

            // Builds e.g. javascript:obj.method(cb,'12345'); JSCallBack is inserted as raw script
            // text, not quoted.
            String strUrl = "javascript:" + finalParamsMap.get("JSObjectName") + "." + finalParamsMap.get("JSObjectMethod");
            strUrl += "(" + finalParamsMap.get("JSCallBack") + ",";
            strUrl += "'" + accessToken.getUserId() + "')";

            view.loadUrl(strUrl);
        }
    }

    public void sendFail(String error) {

        String strUrl = "javascript:" + finalParamsMap.get("JSObjectName") + "." + finalParamsMap.get("JSObjectMethod");
        strUrl += "(" + finalParamsMap.get("JSCallBack") + ",";
        // The error is wrapped as JSON inside single quotes, e.g. cb,'{"FAILED" : "Failed to
        // login"}'.
        strUrl += "'{\"FAILED\" : \"" + error + "\"}')";

        view.loadUrl(strUrl);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook login result reaches the callbacks registered in the constructor only
        // through this call.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
