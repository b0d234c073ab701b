package stuff.Video;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import stuff.Utils.AsyncHTTPResponseHandler;
import stuff.Utils.Utils;

/**
 *         CheckGeoBlockTask
 *         <p/>
 *         tries to download from the URL we got to check GEO-blocking
 * 
 */
public class CheckGeoBlockTask
{

	/**
	 * Only HTTP 403 counts as geo-blocked. Any other failure, including one with no response, asks
	 * the caller for another URL.
	 */
	public static void checkGeoBlock(String url, Context context, final ICheckGeoBlockListener listener) {
		 Utils.getByteRangeAsync(url,context, true, new AsyncHTTPResponseHandler() {

				@Override
				public void onSuccess(String result) {
					listener.videoNotBlocked();
				}

				@Override
				public void onFailure(VolleyError error) {
					// Used when the failure carries no HTTP response at all.
					String statusCode = "0000";

					if (error != null && error.networkResponse != null) {
						NetworkResponse networkResponse = error.networkResponse;
						statusCode = String.valueOf(networkResponse.statusCode);
					}

					if (statusCode.equals("403")) {
						// we got blocking error, tell the user he can't watch the video
						listener.videoBlocked();
					} else {
						// in a case of unknown error, try another CDN provider
						listener.replaceVideoUrl(statusCode);
					}
				}
			});	
		}

}
