/*
 * Fills a video-views URL template with the video's GUID, channel ID and device ID and sends it
 * asynchronously; a null template sends nothing.
 */
package stuff.Analytics;

import android.content.Context;

import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.Utils;
import stuff.Video.VideoDetails;

public class ReportVideoViews {
    public static void report(Context applicationContext, VideoDetails videoDetails, String VideoViewsURL, String strDeviceID, boolean bTV) {
        if (VideoViewsURL != null) {
            VideoViewsURL = VideoViewsURL.replace("%VIDEO_GUID%", videoDetails.getGuid())
                    .replace("%CHANNEL_ID%", videoDetails.getChannelID())
                    .replace("%DEVICE_ID%", strDeviceID);

            // Both callbacks are empty, so neither success nor failure has any effect here.
            Utils.getStringAsync(VideoViewsURL, applicationContext, bTV, new AsyncHTTPStringResponseHandler() {
                public void onSuccess(String jsonString) {
                }
                @Override
                public void onFailure(String errorString) {

                }
            });
        }
    }
}
