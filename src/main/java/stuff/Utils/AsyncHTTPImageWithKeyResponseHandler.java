/*
 * Image callback in which both outcomes also carry a String key.
 */
package stuff.Utils;

import android.graphics.Bitmap;

public interface AsyncHTTPImageWithKeyResponseHandler {
    void onSuccess(String key, Bitmap bitmap);
    void onFailure(String key, String error);
}
