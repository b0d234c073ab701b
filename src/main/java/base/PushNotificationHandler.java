/*
 * Downloads a JSON list of notification groups and flattens their options into a map keyed
 * "groupId|optionId". It also mirrors the device's push tags as reported by PNS. The constructor
 * that takes a context creates the map and starts the download; the result arrives later through
 * the download listener. The device tag list is fetched separately, and
 * updateRegisteredNotifications copies it into each option's registered flag, so the flags are
 * only accurate after both responses have arrived. The register and unregister methods forward tag
 * changes to PNS, treat a null tag list in the reply as failure, and leave the options' flags
 * unchanged.
 */
package base;

import android.content.Context;

import infra.ConfigDataMakoMobile;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import listeners.IDownloadNotificationFromServiceListener;
import listeners.IRegisterToPushNotificationListener;
import listeners.IUnRegisterFromPushNotificationListener;

import objects.PushNotificationOption;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Notifications.IDeviceTagsResponse;
import stuff.Notifications.PNS;
import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.Utils;

public class PushNotificationHandler {

    private Context mContext;

    /**
     * Raw "notifications" array from the last successful download. The group-based lookups read it
     * again later.
     */
    private JSONArray mNotificationsFromService;
    /**
     * Options from every group, keyed "groupId|optionId". It is a Hashtable, so iteration order is
     * unspecified.
     */
    private Hashtable<String, PushNotificationOption> mCurrentOptions;

    /**
     * Tags the device has, as last reported by PNS.getDeviceTags; it stays null until that
     * callback runs.
     */
    private ArrayList<String> mRegisteredTags;


    /**
     * The map must exist before the download starts, because parseNotifications fills it when the
     * response arrives.
     */
    public PushNotificationHandler(Context context, final IDownloadNotificationFromServiceListener listener) {
        mContext = context;
        mCurrentOptions = new Hashtable<String, PushNotificationOption>();

        downloadNotificationFromService(listener);
    }

    /**
     * Leaves every field null; isUserRegisteredToNotification then returns false and
     * getPushNotificationOption returns null.
     */
    public PushNotificationHandler() {

    }

    public void downloadNotificationFromService(final IDownloadNotificationFromServiceListener listener) {
        // Cache days default to 3 unless the defaults group supplies pns-cache-days. The value is
        // parsed as an int, so a non-numeric setting throws NumberFormatException.
        String cacheDays = "3";
        if (ConfigDataMakoMobile.getTagInGroup("defaults", "pns-cache-days") != null) {
            cacheDays = ConfigDataMakoMobile.getTagInGroup("defaults", "pns-cache-days");
        }

        // PNS is initialised again on every download, with the tag-lookup and report-service
        // sources taken from configuration.
        PNS.init(mContext,
                ConfigDataMakoMobile.getTagInGroup("sources", "pns_get_push_tags"),
                ConfigDataMakoMobile.getTagInGroup("sources", "mako-report-service"),
                Integer.parseInt("" + cacheDays + ""));

        // The device-tag lookup runs separately from the config download below, and neither waits
        // for the other.
        PNS.getDeviceTags(new IDeviceTagsResponse() {
            @Override
            public void tagsReceived(ArrayList<String> tags) {
                mRegisteredTags = tags;
            }
        });

        // Without a notification-config source, the listener fails at once and no options are
        // parsed.
        String url = ConfigDataMakoMobile.getTagInGroup("sources", "notification-config");

        if (url != null) {
            Utils.getJSONObjectAsync(url, mContext, ConfigDataMakoMobile.replacePlaceholders,
                    new AsyncHTTPJSONResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject jsonResponse) {
                            try {
                                // A response with no notifications array reaches the catch and
                                // reports failure. A malformed single group does not, because
                                // parseNotifications catches that itself. A repeated download adds
                                // to the existing map, replacing entries that have the same key.
                                mNotificationsFromService = jsonResponse.getJSONArray("notifications");

                                parseNotifications();

                                listener.onDownloadSuccess();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                MakoLogger.error("ERROR", e.getMessage());
                                listener.onDownloadFailed();

                            }
                        }

                        @Override
                        public void onFailure(String failureMsg) {
                            listener.onDownloadFailed();
                        }
                    });
        } else {
            listener.onDownloadFailed();
        }
    }

    /**
     * Flattens every group's options into mCurrentOptions. A malformed group is skipped, along
     * with its options not yet added.
     */
    private void parseNotifications() {
            for (int i = 0; i < mNotificationsFromService.length(); i++) {
                try {
                JSONObject obj = mNotificationsFromService.getJSONObject(i);

                String groupId = obj.getString("id");
                // "default" holds the id of the group's default option, which is compared below
                // with each option's id.
                String groupDefault = obj.getString("default");
                String groupTitle = obj.getString("title");
                String groupIcon = obj.getString("icon");

                JSONArray options = obj.getJSONArray("options");
                for (int o = 0; o < options.length(); o++) {

                    JSONObject optionObj = options.getJSONObject(o);
                    String optionId = optionObj.getString("id");
                    String optionTag = optionObj.getString("tag");

                    PushNotificationOption option = new PushNotificationOption();
                    // Every parsed option starts as unregistered; updateRegisteredNotifications
                    // later sets the flag from the device tags.
                    option.setRegistered(false);

                    if (optionId != null && optionId.equals(groupDefault)) {
                        option.setDefault(true);
                    } else {
                        option.setDefault(false);
                    }

                    option.setTag(optionTag);
                    // Title and icon come from the group, so all options in one group share them.
                    option.setNotificationTitle(groupTitle);
                    option.setIcon(groupIcon);

                    // options are keyed as "groupId|optionId"
                    optionId = groupId + "|" + optionId;
                    // Group "news" with option "1" is stored under "news|1"; a repeated key
                    // replaces the earlier option.
                    mCurrentOptions.put(optionId, option);

                }
                } catch (JSONException e) {
                    e.printStackTrace();
                    MakoLogger.error("ERROR", e.getMessage());
                }
            }
    }

    /**
     * The callback result is ignored, and the registered flags in mCurrentOptions are not changed.
     */
    public void unregisterFromAllTags() {
        PNS.removeAllTagsFromDevice(new IDeviceTagsResponse() {
            @Override
            public void tagsReceived(ArrayList<String> tags) {

            }
        });
    }

    /**
     * Keeps the device's current tags if it has real ones; otherwise it adds the tag of every
     * option marked as its group's default.
     */
    public void registerToDefaultNotificationIfNotRegistered(final IRegisterToPushNotificationListener listener) {
        PNS.getDeviceTags(new IDeviceTagsResponse() {
            @Override
            public void tagsReceived(ArrayList<String> tags) {

                if (tags == null) {
                    listener.failedToRegisteredToPushNotification();
                } else if (tags.size() != 0 && !(tags.size() == 1 && tags.get(0).equals("removeAll")) || mCurrentOptions == null) {
                    listener.successfullyRegisteredToPushNotification(StringUtils.join(tags, ","));
                } else {
                    ArrayList<String> defaultNotifications = new ArrayList<String>();

                    Enumeration<String> e = mCurrentOptions.keys();
                    while (e.hasMoreElements()) {
                        String key = e.nextElement();

                        PushNotificationOption option = mCurrentOptions.get(key);
                        if (option.isDefault()) {
                            defaultNotifications.add(option.getTag());
                        }
                    }

                    // When no group has a default option, this fails without contacting PNS.
                    if (defaultNotifications.size() > 0) {
                        PNS.addTagsToDevice(defaultNotifications, new IDeviceTagsResponse() {
                            @Override
                            public void tagsReceived(ArrayList<String> tags) {
                                if (tags == null) {
                                    listener.failedToRegisteredToPushNotification();
                                } else {
                                    // The joined tag list that PNS returns after the add is
                                    // reported, not only the defaults that were added.
                                    listener.successfullyRegisteredToPushNotification(StringUtils.join(tags, ","));
                                }
                            }
                        });
                    } else {
                        listener.failedToRegisteredToPushNotification();
                    }
                }
            }
        });
    }

    /**
     * Looks for an option in the same group that is registered and is not optionId. Groups are
     * matched by the "groupId|" prefix of optionId.
     */
    public void unregisterFromOtherOptionsInTheSameGroup(String optionId, final IUnRegisterFromPushNotificationListener listener) {
        try {
            if (mNotificationsFromService != null) {
                for (int i = 0; i < mNotificationsFromService.length(); i++) {
                    JSONObject obj = mNotificationsFromService.getJSONObject(i);

                    String groupId = obj.getString("id");

                    // The "|" in the prefix keeps group "new" from matching option "news|2".
                    if (optionId.startsWith(groupId + "|")) {
                        ArrayList<String> otherNotificationsToRemove = new ArrayList<String>();
                        ArrayList<String> tags = new ArrayList<String>();

                        JSONArray otherNotifications = obj.getJSONArray("options");

                        boolean canRemove = false;
                        // The loop stops at the first other registered option, so at most one tag
                        // per matching group is removed.
                        for (int o = 0; o < otherNotifications.length() && !canRemove; o++) {

                            JSONObject optionObj = otherNotifications.getJSONObject(o);
                            String otherOptionId = optionObj.getString("id");

                            otherOptionId = groupId + "|" + otherOptionId;
                            if (!otherOptionId.equals(optionId) && isUserRegisteredToNotification(otherOptionId)) {
                                // The map lookup here is non-null, because
                                // isUserRegisteredToNotification returned true for this key.
                                tags.add(mCurrentOptions.get(otherOptionId).getTag());
                                otherNotificationsToRemove.add(otherOptionId);
                                canRemove = true;
                            }

                        }

                        if (canRemove) {
                            unRegisterFromNotifications(tags, otherNotificationsToRemove, listener);
                        } else {
                            // With nothing to remove, success is reported for optionId itself.
                            listener.successfullyUnRegisteredFromPushNotification(optionId);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error is logged, and the listener is not called.
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
    }

    /**
     * Counts the options across all groups, not the number of groups.
     */
    public int getOptionsSize() {
        return mCurrentOptions.size();
    }

    /**
     * Returns the first group's first option tag. It returns null before a download, and an empty
     * array also gives null through the caught JSONException.
     */
    public String getFirstOptionTag() {
        try {

            if (mNotificationsFromService != null) {
                JSONObject obj = mNotificationsFromService.getJSONObject(0);
                JSONArray options = obj.getJSONArray("options");
                if (options != null) {
                    obj = options.getJSONObject(0);
                    return obj.getString("tag");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
        return null;
    }

    /**
     * Returns the field itself, so changes the caller makes affect this handler.
     */
    public JSONArray getNotificationFromService() {
        return mNotificationsFromService;
    }

    /**
     * Reads the flag set by updateRegisteredNotifications; unknown keys and a null map give false.
     */
    public boolean isUserRegisteredToNotification(String key) {
        if (mCurrentOptions != null && mCurrentOptions.get(key) != null) {
            return mCurrentOptions.get(key).isRegistered();
        }
        return false;
    }

    public PushNotificationOption getPushNotificationOption(String key) {
        if (mCurrentOptions != null) {
            return mCurrentOptions.get(key);
        }
        return null;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Hashtable<String, PushNotificationOption> getNotificationsDetails() {
        return mCurrentOptions;
    }

    /**
     * On success the requested tag is reported, not the device's tag list.
     */
    public void registerToNotification(final String notificationTag,
                                       final IRegisterToPushNotificationListener listener) {
        PNS.addTagToDevice(notificationTag, new IDeviceTagsResponse() {
            @Override
            public void tagsReceived(ArrayList<String> tags) {
                if (tags == null) {
                    listener.failedToRegisteredToPushNotification();
                } else {
                    listener.successfullyRegisteredToPushNotification(notificationTag);
                }
            }
        });
    }

    /**
     * Only the tags are sent to PNS. The option ids are used only for the callbacks, one success
     * per id in list order.
     */
    public void unRegisterFromNotifications(final ArrayList<String> notificationTags, final ArrayList<String> optionIds,
                                            final IUnRegisterFromPushNotificationListener listener) {
        PNS.removeTagsFromDevice(notificationTags, new IDeviceTagsResponse() {
            @Override
            public void tagsReceived(ArrayList<String> tags) {
                if (tags == null) {
                    listener.failedToUnRegisteredFromPushNotification();
                } else {
                    for (int i = 0; i < optionIds.size(); i++) {
                        String key = optionIds.get(i);

                        listener.successfullyUnRegisteredFromPushNotification(key);
                    }
                }
            }
        });
    }

    /**
     * On success this reports notificationId, not the tag.
     */
    public void unRegisterFromNotification(final String notificationId, final String notificationTag,
                                           final IUnRegisterFromPushNotificationListener listener) {
        PNS.removeTagFromDevice(notificationTag, new IDeviceTagsResponse() {
            @Override
            public void tagsReceived(ArrayList<String> tags) {
                if (tags == null) {
                    listener.failedToUnRegisteredFromPushNotification();
                } else {
                    listener.successfullyUnRegisteredFromPushNotification(notificationId);
                }
            }
        });
    }

    /**
     * Sets each option's registered flag from mRegisteredTags. With options tagged "a" and "b" and
     * device tags ["a"], they become registered and unregistered. When no tags have arrived yet,
     * or the list is empty, every flag keeps its previous value.
     */
    public void updateRegisteredNotifications() {

        if (mCurrentOptions != null && mRegisteredTags != null && mRegisteredTags.size() > 0) {
            Enumeration<String> enumList = mCurrentOptions.keys();
            while (enumList.hasMoreElements()) {
                String key = enumList.nextElement();

                PushNotificationOption option = mCurrentOptions.get(key);

                if (option.getTag() != null && mRegisteredTags.contains(option.getTag())) {
                    option.setRegistered(true);
                } else {
                    option.setRegistered(false);
                }
            }
        }

    }
}
