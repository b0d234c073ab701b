/*
 * String-result callback whose failure method receives Volley's VolleyError instead of a message.
 */
package stuff.Utils;

import com.android.volley.VolleyError;

public interface AsyncHTTPResponseHandler {
    public void onSuccess(String data);
    public void onFailure(VolleyError se);
}
