/*
 * Volley request that gives the success listener the response's Location header instead of the
 * body. parseNetworkResponse, which Volley runs before delivery, stores the header, or an empty
 * string when it is absent.
 */
package stuff.Utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

public class GetLocationHeaderRequest extends GetHebrewStringRequest {

    private String location = "";


    public GetLocationHeaderRequest(int method, String url, Response.Listener<String> successResponse,
                                    Response.ErrorListener errorResponse) {
        super(method, url, successResponse, errorResponse);
    }

    @Override
    protected com.android.volley.Response parseNetworkResponse(
            NetworkResponse response) {
        com.android.volley.Response <String> networkResponse = super.parseNetworkResponse(response);

        // Retrieve the required header from the response
        final String locationHeader = response.headers.get("Location");

        setLocation(locationHeader);

        if(getLocation()==null){

            setLocation("");
        }

        return networkResponse;
    }

    @Override
    protected void deliverResponse(String string) {
        // The body parsed by the superclass is dropped, and only the stored location reaches the
        // listener.
        super.deliverResponse(getLocation());
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
