/*
 * Callback for an asynchronous request that yields a JSONArray or an error message.
 */
package stuff.Utils;

import org.json.JSONArray;

public interface AsyncHTTPJSONArrayResponseHandler {
    void onSuccess(JSONArray response);
    void onFailure(String error);
}
