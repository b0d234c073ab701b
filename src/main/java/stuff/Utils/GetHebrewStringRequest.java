package stuff.Utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;

/**
 * A string request whose body is read as UTF-8 when the response names no charset, so that
 * Hebrew text arrives intact (Volley's default would be ISO-8859-1).
 */
public class GetHebrewStringRequest extends StringRequest {

    public GetHebrewStringRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
        String parsed = new String(response.data, Charset.forName(charset));
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
