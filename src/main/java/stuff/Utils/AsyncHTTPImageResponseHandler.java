/*
 * Callback for an asynchronous request that yields a Bitmap or an error message.
 */
package stuff.Utils;

import android.graphics.Bitmap;

public interface AsyncHTTPImageResponseHandler {
    void onSuccess(Bitmap bitmap);
    void onFailure(String error);
}
