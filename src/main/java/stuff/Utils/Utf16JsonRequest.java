package stuff.Utils;

import base.MakoLogger;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom JsonRequest that reads the body as UTF-8 and falls back to UTF-16
 * when the result does not look like a JSON object.
 */

public class Utf16JsonRequest extends JsonRequest<JSONObject> {

    public Utf16JsonRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Because the superclass gets a null body, the request sends no JSON body.
        super(method, url, null, listener, errorListener);
    }

    // The default implementation using HttpHeaderParser by default applies a charset to the result
    // and this method overrides this behavior.
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {

            String jsonString = new String(response.data, "UTF-8");

            // The UTF-16 retry is a parse test, not a charset check. Any decoded text that does not
            // parse as a JSON object is decoded again, so a
            // top-level array is always re-decoded.
            JSONObject json;
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException utf8Ex) {
                json = new JSONObject(new String(response.data, "UTF-16"));
            }
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException ex) {
            MakoLogger.error("ERROR", ex.getMessage());
            return Response.error(new ParseError(ex));
        } catch (JSONException ex) {
            MakoLogger.error("ERROR", ex.getMessage());
            return Response.error(new ParseError(ex));
        }
    }
}
