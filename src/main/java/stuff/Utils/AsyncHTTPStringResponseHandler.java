/*
 * Callback for an asynchronous string request; PNS uses it to fetch and update tags.
 */
package stuff.Utils;

public interface AsyncHTTPStringResponseHandler {
    void onSuccess(String response);
    void onFailure(String error);
}
