/*
 * Turns a VOD statistics URL template into a concrete request by replacing placeholders with
 * device, session, video, timing and bundle values, then sends it asynchronously and ignores the
 * response. Nothing is sent when the template is null.
 */
package stuff.Analytics;

import android.content.Context;

import base.MakoLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;
import stuff.Video.VideoDetails;

public class ReportGatherVODStat {

    static public void report(String strVODStatInterval, boolean bTV, String strDeviceID,
                              Context applicationContext, VideoDetails videoDetails, String url, String strSessionID,
                              int nTotalViewTimeSeconds, int nTimeFrame, boolean bFree, String strBundles, String userId) {

        if (strVODStatInterval != null) {

            try {
                // Plain text substitution: each placeholder is replaced everywhere it occurs, and
                // any placeholder absent from the template is simply skipped.
                strVODStatInterval = strVODStatInterval.replace("%DEVICE_ID%", strDeviceID).
                        replace("%SESSION_ID%", strSessionID).
                        replace("%TIME_FRAME%", String.valueOf(nTimeFrame)).
                        replace("%VIDEO_ID%", videoDetails.getGuid()).
                        replace("%CHANNEL_ID%", videoDetails.getChannelID());

                // The video URL is percent-encoded as UTF-8 so it can sit inside a query string;
                // VIDEO_LEN receives the view time in seconds exactly as passed in.
                strVODStatInterval = strVODStatInterval.replace("%VIDEO_URL%", URLEncoder.encode(url, "UTF-8")).
                        replace("%VIDEO_LEN%", String.valueOf(nTotalViewTimeSeconds));

                // Shorts always report "short"; any other video reports "free" or "premium" from
                // bFree, so a non-short with bFree false yields "premium".
                if (videoDetails.getVodType() == VideoDetails.VODType.SHORTS)
                    strVODStatInterval = strVODStatInterval.replace("%VIDEO_TYPE%", "short");
                else
                    strVODStatInterval = strVODStatInterval.replace("%VIDEO_TYPE%", (bFree) ? "free" : "premium");
                strVODStatInterval = strVODStatInterval.replace("%BUNDLE%", strBundles);

                // Append the user name when one is given
                if (userId != null)
                    strVODStatInterval += "&userName=" + URLEncoder.encode(userId, "UTF-8");

                Utils.getStringAsync(strVODStatInterval, applicationContext, bTV, new AsyncHTTPStringResponseHandler() {
                    @Override
                    public void onFailure(String errorString) {

                    }

                    @Override
                    public void onSuccess(String jsonString) {
                    }
                });
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 encoding fails, the error is logged and no request is sent, because the
                // send comes after every encode step in the same try block.
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
    }
}
