package stuff.Utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import infra.ConfigDataMakoMobile;

/**
 * The app-wide placeholder dictionary. Keys are written with their percent signs ("%DEVICE_ID%");
 * replaceDictionaryValues fills every known key in a text, such as a configured URL.
 */
public class DictionaryUtils {

    private static final Map<String, String> sDictionary = new ConcurrentHashMap<String, String>();

    private DictionaryUtils() {
    }

    /**
     * Fills the keys that describe the app, the device and the user. A null id leaves the value
     * that key already holds.
     */
    public static void initDictionary(Context context, String appId, String deviceId, String regId, Object extra) {
        putIfNotNull("%APP_ID%", appId);
        putIfNotNull("%DEVICE_ID%", deviceId);
        putIfNotNull("%REG_ID%", regId);
        putIfNotNull("%ADVERTISER_ID%", ConfigDataMakoMobile.sAdvertisingID);
        putValue("%OS_TYPE%", "android");
        putValue("%OS_VERSION%", Build.VERSION.RELEASE);
        putValue("%VERSION%", getAppVersionName(context));
        putValue("%APP_VERSION%", getAppVersionName(context));
        putValue("%LOCALE%", Locale.getDefault().toString());
        putValue("%LANGUAGE%", Locale.getDefault().getLanguage());
        putValue("%PRODUCT_BUNDLE_ID%", context.getPackageName());
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        putValue("%CARRIER%", telephony != null && telephony.getNetworkOperatorName() != null ? telephony.getNetworkOperatorName() : "");
        putValue("%IS_PAYING_USER%", "false");
        if (!sDictionary.containsKey("%PUSH_TRIGGER%")) {
            putValue("%PUSH_TRIGGER%", "0");
        }
    }

    private static void putIfNotNull(String key, String value) {
        if (value != null) {
            putValue(key, value);
        }
    }

    /**
     * A null value removes the key.
     */
    public static void putValue(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            sDictionary.remove(key);
        } else {
            sDictionary.put(key, value);
        }
    }

    /**
     * The value of a key, or "" for a key the dictionary doesn't hold.
     */
    public static String getValue(String key) {
        String value = key == null ? null : sDictionary.get(key);
        return value == null ? "" : value;
    }

    /**
     * Replaces each key the dictionary holds with its value; unknown placeholders stay as they
     * are. A null text gives null.
     */
    public static String replaceDictionaryValues(String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> entry : sDictionary.entrySet()) {
            if (result.contains(entry.getKey())) {
                result = result.replace(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public static String getAppVersionName(Context context) {
        return Utils.getAppVersionName(context);
    }
}
