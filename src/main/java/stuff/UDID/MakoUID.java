/*
 * Builds a device identifier from the Android ID, or falls back to a random one kept in app
 * preferences. One shared instance is used. loadBlackList fetches a list of rejected Android IDs,
 * and getCurrentUID throws while that request is still pending. A valid ID yields an A-prefixed,
 * zero-padded string. A null or blacklisted ID yields the stored R-prefixed ID or, if none is
 * stored, a new random one that is saved for later calls. Most steps append a line to a shared log
 * that callers can read or reset.
 */
package stuff.UDID;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import base.MakoLogger;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.Utils;

public class MakoUID {
    private static MakoUID sMako;
    private StringBuilder log = new StringBuilder();
    /**
     * Static flag that is true while a blacklist request is in flight; it is cleared in all three
     * handler branches (success, parse error, request failure).
     */
    private static boolean startProcessingBlackListData;
    public static final int UDID_FORMAT_VERSION = 1;
    public static final int MAX_ANDROID_UDID_LEN = 36;
    public static final int MIN_DIFFRENT_CHARACTERS = 3;
    public static final int BUILD_INFO_LEN = 10;
    public static final String SHARED_PREFERENCES_NAME = "mako-uid-preferences";
    public static final String TAG_MAKO_UDID = "MakoUDID";
    public static final String EXTERNAL_DATA_DIR_NAME = "/Mako";
    public static final String EXTERNAL_DATA_FILE_NAME = "mid.data";
    private static boolean DEBUG;
    /**
     * Null until a load succeeds, and while it is null no ID counts as blacklisted; a later
     * successful load replaces it.
     */
    private static JSONArray sBlackList;
    /**
     * The Android ID read by the latest getCurrentUID call; null before the first call.
     */
    private String androidID;


    public static MakoUID getInstance(){
        if(sMako == null){
            sMako = new MakoUID();
        }

        return sMako;
    }

    private MakoUID(){}

    public void loadBlackList(final Context context,String url,final IOnLoadBlacklistDone listener){

        startProcessingBlackListData = true;
        log.append("start loading Black list data\n");
        Utils.getJSONObjectAsync(url,context,true,new AsyncHTTPJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                try {
                    // The response must hold an array under invalid-android-ids; a missing key
                    // throws JSONException, is reported as a failure and leaves any earlier list
                    // in place.
                    sBlackList = jsonObject.getJSONArray("invalid-android-ids");

                    startProcessingBlackListData = false;
                    listener.onSuccess();
                } catch (JSONException e) {
                    e.printStackTrace();
                    MakoLogger.error("ERROR",e.getMessage());
                    log.append("failed to load Black list data from server\n");
                    startProcessingBlackListData = false;
                    listener.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(String error) {
                log.append("failed to load Black list data from server\n");
                startProcessingBlackListData = false;
                listener.onFailure(error);
            }
        });

    }

    public String getCurrentUID(Context context) throws Exception {

        // Throws instead of waiting, so no UID is built while the blacklist request is pending;
        // callers can retry after the listener fires.
        if(startProcessingBlackListData){

            log.append("failed to get udid, black list process still running\n");
            throw new Exception("failed to get udid, black list process still running");
        }
        // A null result falls through to the stored or random ID.
        androidID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        return generateAndroidUDID(context,androidID);
    }

    private String generateAndroidUDID(Context context,String androidID){

        String udid;
        // Example: the 16-character ID 0123456789abcdef gives A1 + 7 + seven zeros + the ID =
        // A1700000000123456789abcdef, which is 26 characters.
        if(isAndroidIDValid(androidID)){
            udid = "A"+ UDID_FORMAT_VERSION+fillAndroidIDWithZeroDigits(androidID);
            return udid;
        }
        else{

            log.append("Check if udid exist on the internal storage\n");
            // A previously saved random ID takes precedence over generating one, so the fallback
            // stays the same across calls until deleteInternalFile clears the preferences.
            udid = loadUIDInternal(context);
            if(udid != null){
                log.append("Udid found in internal storage = \n"+udid);
                return udid;
            }
            else{

                log.append("udid not found in internal stroage, check if udid exist on the device SDcard\n");
                log.append("Generage random udid\n");
                udid = generateCustomRandomUDIDAndSave(context);
                return udid;
            }

        }



    }


    private boolean isAndroidIDValid(String androidID){

        boolean result = true;
        // Null, or an exact match in the blacklist, makes the ID invalid.
        if(androidID==null){
            result = false;
        }
        else if(isAndroidIDInBlackList(androidID)){
            result = false;
        }

        return result;
    }

    private boolean isAndroidIDInBlackList(String androidID){

        if(sBlackList!=null){

            try {
                for (int i = 0; i < sBlackList.length(); i++) {
                    // Compares with equals, so only exact, case-sensitive matches count.
                    if (androidID.equals(sBlackList.getString(i))){
                        return true;
                    }

                }
            } catch (JSONException e) {
                // Any JSONException ends the scan early, and the ID is then treated as not
                // blacklisted.
                e.printStackTrace();
                MakoLogger.error("ERROR",e.getMessage());

            }
        }

        return false;
    }

    private String fillAndroidIDWithZeroDigits(String androidID){

        // The padding has 23 minus the ID's length zeros, and that count is written before it: a
        // 10-character ID gets 13 followed by thirteen zeros. An ID longer than 23 characters
        // makes substring throw.
        String zeroDigits = "00000000000000000000000";
        String output = zeroDigits.substring(0,23-androidID.length());
        return output.length()+output+androidID;

    }


    private String generateCustomRandomUDIDAndSave(Context context){

        // UUID.toString gives 36 characters; removing the hyphens leaves 32 hex digits.
        String udid = UUID.randomUUID().toString();
        udid = udid.replace("-","");

        // drop the UUID version and variant characters
        udid = udid.substring(0,12)+udid.substring(13,16)+udid.substring(17);

        // Removing indexes 12 and 16 leaves 30 characters; the first 24 follow R1, giving 26
        // characters, the same length as an A-form ID from a 16-character Android ID.
        udid = "R"+UDID_FORMAT_VERSION+udid.substring(0,24);

        // commit writes synchronously, so the ID is stored before it is returned.
        saveUIDInternal(context,udid);
        return udid;

    }


    private String getMakoFolderPath(){

        return Environment.getExternalStorageDirectory().getPath() + EXTERNAL_DATA_DIR_NAME+"/";
    }


    private String loadUIDInternal(Context context){
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getString("makoUdid",null);
    }



    private void saveUIDInternal(Context context, String data){

        log.append("udid saved in internal storage\n");
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString("makoUdid", data);
        prefsEditor.commit();
    }


    public void deleteInternalFile(Context context){
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Removes every key in mako-uid-preferences, so the next invalid-ID lookup generates a new
        // random ID.
        prefsEditor.clear();
        prefsEditor.commit();
    }


    /**
     * Runs the generation path for any given ID, skipping the pending-blacklist check and the
     * Settings lookup.
     */
    public String testUdid(Context context,String androidID){
        return generateAndroidUDID(context,androidID);
    }


    public String getAndroidID() {
        return androidID;
    }

    /**
     * Returns the live builder; after clearLog swaps in a new one, a builder returned earlier
     * stops changing.
     */
    public StringBuilder getLog() {
        return log;
    }

    public void clearLog(){
        log = new StringBuilder();
    }




}
