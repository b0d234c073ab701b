/*
 * Builds a statistics URL from a template by filling in the device ID and dictionary placeholders,
 * keeps it in a shared static field, and sends it asynchronously.
 */
package stuff.Analytics;

import android.content.Context;

import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

public class ReportGatherStatistics {

    static public String sGatherStatisticsUrl;

    static public void reportAppStart(Context applicationContext, String VODStatInterval, String strDeviceID, boolean smartTV) {
        if (VODStatInterval != null) {

            // A null device ID becomes an empty string, so "%OLD_DEVICE_ID%" is removed from the
            // template instead of making replace throw.
            sGatherStatisticsUrl = DictionaryUtils.replaceDictionaryValues(VODStatInterval.replace("%OLD_DEVICE_ID%", strDeviceID != null ? strDeviceID : ""));

            Utils.getStringAsync(
                    sGatherStatisticsUrl,
                    applicationContext, smartTV, new AsyncHTTPStringResponseHandler() {
                        public void onSuccess(String jsonString) {
                            // Only a successful response sets "%PUSH_TRIGGER%" to "0"; a failure
                            // leaves the dictionary as it was.
                            DictionaryUtils.putValue("%PUSH_TRIGGER%", "0");
                        }

                        @Override
                        public void onFailure(String errorString) {

                        }
                    }
            );
        }
    }
}
