/*
 * Callback for an asynchronous request that yields a JSONObject or an error message; MakoUID uses
 * it for the blacklist.
 */
package stuff.Utils;

import org.json.JSONObject;

public interface AsyncHTTPJSONResponseHandler {
    void onSuccess(JSONObject response);
    void onFailure(String error);
}
