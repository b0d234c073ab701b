/*
 * Keeps a device's push tags in a static in-memory list, caches them in the MAKO_PNS preferences
 * as a comma-joined string with a save time, and syncs them with two service URLs. init supplies
 * the Context, the cache lifetime in days and the get and set URLs that the other methods read;
 * without it, getDeviceTags returns an empty list and sendTags does nothing. getDeviceTags serves
 * the cache while it is fresh and otherwise fetches from the get URL. The add and remove methods
 * edit device_tags, store the joined list under %PUSH_TAGS% and call sendTags, which requests the
 * set URL and refreshes the cache on success.
 */
package stuff.Notifications;

import android.content.Context;
import android.content.SharedPreferences;

import base.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;

public class PNS {
    /**
     * Null until init; a null URL disables the fetch in getDeviceTags or the request in sendTags.
     */
    private static String get_push_tags_service_url, set_push_tags_service_url;
    private static Context mContext;
    /**
     * Cache lifetime in whole days; 0 makes the cache count as expired right away, since saveDate
     * + 0 > now fails for any past save.
     */
    private static int cache_days;
    /**
     * Callbacks receive this same list object, so later edits also show up in lists that callers
     * kept.
     */
    private static ArrayList<String> device_tags = new ArrayList<String>();

    public static void init(Context context, String getURL, String setURL, int days) {
        mContext = context;
        cache_days = days;
        get_push_tags_service_url = getURL;
        set_push_tags_service_url = setURL;
    }

    public static void getDeviceTags(final IDeviceTagsResponse response) {
        if (mContext == null) {
            response.tagsReceived(new ArrayList<String>());
            return;
        }

        // Mode 0 is MODE_PRIVATE. A missing save date reads as 0, so on a first run the cache
        // counts as expired.
        final SharedPreferences settings = mContext.getSharedPreferences("MAKO_PNS", 0);
        long saveDate = settings.getLong("PNS_Save_Date", 0);
        long curTime = new Date().getTime();
        String strTags = settings.getString("PNS_Tags", "");

        // The 24L keeps the product in long arithmetic; in int, cache_days 25 would overflow (25 *
        // 86,400,000 = 2,160,000,000 > Integer.MAX_VALUE). Example: cache_days 7 adds 604,800,000
        // ms, so tags saved less than a week ago come from the cache.
        if (saveDate + cache_days * 24L * 60 * 60 * 1000 > curTime) {
            // StringUtils.split merges adjacent commas and gives an empty array for an empty
            // string; unlike the network path, this path keeps duplicates.
            String[] separated_strTags = StringUtils.split(strTags, ",");
            device_tags = new ArrayList<String>(Arrays.asList(separated_strTags));

            response.tagsReceived(device_tags);
        } else if (get_push_tags_service_url != null) {
            Utils.getStringAsync(get_push_tags_service_url, mContext, true, new AsyncHTTPStringResponseHandler() {
                @Override
                public void onSuccess(String strTags) {
                    // A reply such as [a,b,a] becomes a,b,a and is cached as is, duplicates
                    // included, before deduplication.
                    strTags = StringUtils.remove(strTags, "[");
                    strTags = StringUtils.remove(strTags, "]");

                    SharedPreferences.Editor prefs = settings.edit();
                    prefs.putString("PNS_Tags", strTags);
                    prefs.putLong("PNS_Save_Date", new Date().getTime());
                    prefs.apply();

                    String[] separated_strTags = StringUtils.split(strTags, ",");
                    ArrayList<String> tagList = new ArrayList<>(Arrays.asList(separated_strTags));

                    // drop duplicate tags
                    Set<String> tagSet = new HashSet<>();
                    // A HashSet drops the server's order: [a,b,a] ends up as the two entries a and
                    // b, in no fixed order.
                    tagSet.addAll(tagList);

                    device_tags = new ArrayList<String>();
                    for (String s : tagSet) {
                        device_tags.add(s);
                    }

                    response.tagsReceived(device_tags);
                }

                @Override
                public void onFailure(String error) {
                    // A failed fetch reports an empty list and leaves the cache and device_tags
                    // unchanged, so the next call tries again.
                    response.tagsReceived(new ArrayList<>());
                }
            });
        } else {
            response.tagsReceived(new ArrayList<String>());
        }
    }

    public static void removeAllTagsFromDevice(final IDeviceTagsResponse response) {
        device_tags.clear();

        DictionaryUtils.putValue("%PUSH_TAGS%", "");
        sendTags(response);
    }

    public static void removeTagFromDevice(String tag, final IDeviceTagsResponse response) {
        // ArrayList.remove(Object) drops only the first match, so the loop repeats until every
        // copy is gone.
        while (device_tags.contains(tag)) {
            device_tags.remove(tag);
        }

        DictionaryUtils.putValue("%PUSH_TAGS%", StringUtils.join(device_tags, ","));
        sendTags(response);
    }

    public static void removeTagsFromDevice(ArrayList<String> tags, final IDeviceTagsResponse response) {
        device_tags.removeAll(tags);

        DictionaryUtils.putValue("%PUSH_TAGS%", StringUtils.join(device_tags, ","));
        sendTags(response);
    }

    public static void addTagToDevice(String tag, final IDeviceTagsResponse response) {
        // There is no duplicate check, so adding a tag that is already present stores a second
        // copy.
        device_tags.add(tag);
        DictionaryUtils.putValue("%PUSH_TAGS%", StringUtils.join(device_tags, ","));

        sendTags(response);

        // When App.sIsFoodApp is set, adding a tag also saves the
        // registered-to-default-notification state if it has not been saved yet.
        if (App.sIsFoodApp) {
            if (!Utils.isAlreadyRegisteredToDefaultNotification(mContext)) {
                Utils.saveRegisteredToDefaultNotificationState(mContext, true);
            }
        }
    }

    public static void addTagsToDevice(ArrayList<String> tags, final IDeviceTagsResponse response) {
        device_tags.addAll(tags);
        DictionaryUtils.putValue("%PUSH_TAGS%", StringUtils.join(device_tags, ","));

        sendTags(response);
    }

    /**
     * Does nothing, not even call back, when no set URL was given. It overwrites the %PUSH_TAGS%
     * value that the callers just wrote: an empty list becomes the marker removeAll, otherwise the
     * joined tags.
     */
    public static void sendTags(final IDeviceTagsResponse response) {
        if (set_push_tags_service_url != null) {
            if (device_tags.size() == 0) {
                DictionaryUtils.putValue("%PUSH_TAGS%", "removeAll");
            } else {
                // Removes the first tag literally named removeAll, so the marker is not sent as an
                // ordinary tag.
                device_tags.remove("removeAll");
                DictionaryUtils.putValue("%PUSH_TAGS%", StringUtils.join(device_tags, ","));
            }

            Utils.getStringAsync(set_push_tags_service_url, mContext, true, new AsyncHTTPStringResponseHandler() {
                @Override
                public void onSuccess(String strTags) {
                    // The cache and date are updated only on success, so after a failure the saved
                    // tags still match the last successful sync.
                    SharedPreferences settings = mContext.getSharedPreferences("MAKO_PNS", 0);
                    SharedPreferences.Editor prefs = settings.edit();
                    prefs.putString("PNS_Tags", StringUtils.join(device_tags, ","));
                    prefs.putLong("PNS_Save_Date", new Date().getTime());
                    prefs.apply();

                    response.tagsReceived(device_tags);
                }

                @Override
                public void onFailure(String error) {
                    // Failure passes null rather than an empty list, so callers must check for
                    // null; device_tags keeps the local edit while the cache keeps the old tags.
                    response.tagsReceived(null);
                }
            });
        }
    }

    /**
     * A save date of 0 marks the cache stale, so the next getDeviceTags call refetches when a get
     * URL is set. init must have supplied the Context first.
     */
    public static void resetPNSSaveDate() {
        SharedPreferences settings = mContext.getSharedPreferences("MAKO_PNS", 0);
        SharedPreferences.Editor prefs = settings.edit();
        prefs.putLong("PNS_Save_Date", 0);
        prefs.apply();
    }
}
