/*
 * Builds ad-targeting parameter records from JSON. fromJsonArray walks an array and hands each
 * element to fromJsonObject. fromJsonObject copies string values out of the element's nested
 * "cust_params" object into the public fields, and takes iu from the element itself. Null or
 * absent keys become empty strings, so a fully parsed record needs no null checks. JSON errors are
 * logged rather than thrown.
 */
package video;

import base.MakoLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hold info for Doubleclick real-time advertising system.
 */
public class MakoCatDFP {
    //==============================================================================================
    // Attributes
    //==============================================================================================
    public String LEVEL4;
    public String LEVEL5;
    public String deviceid;
    public String appid;
    public String devicetype;
    public String advertiserId;
    public String MAKOPAGE;
    public String bundleId;
    public String payinguser;
	public String paidContent;
	public String makoHN;
	public String version;
	public String language;
	public String carrier;
	public String locale;
    public String pushTrigger;
    public String deviceModel;
    public String osType;
    public String osVersion;
    public String pushTags;
    public String location_sub_campaign;
    public String video_from_time;
    public String random_number;
      
    public String iu;

    //==============================================================================================
    // Methods
    //==============================================================================================
    /**
     * Convert JSONArray to a list of MakoCatDFP.
     */
    public static ArrayList<MakoCatDFP> fromJsonArray(JSONArray jsonArray){
        ArrayList<MakoCatDFP> items = new ArrayList<MakoCatDFP>();
        for (int i = 0; i < jsonArray.length(); i++){
            try {
                // An element that is not a JSON object throws here and is skipped after logging,
                // so the list can be shorter than the array; fromJsonObject catches its own
                // JSONException and so never causes a skip.
                items.add(MakoCatDFP.fromJsonObject(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
            	e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
        return items;
    }

    /**
     * Returns a new instance for every input, even when parsing fails partway, so callers cannot
     * tell a failed parse from a sparse one by a null result.
     */
    public static MakoCatDFP fromJsonObject(JSONObject obj) {
        MakoCatDFP  tp = new MakoCatDFP();
        try {
            // "iu" is read from the outer object, the rest from "cust_params"
            JSONObject outer = obj;
            // Rebinding obj means every read below except iu targets cust_params; if that key is
            // missing or not an object, getJSONObject throws before any field is set, leaving all
            // of them null rather than empty.
            obj = obj.getJSONObject("cust_params");
            // isNull is true both for a JSON null and for an absent key, so {"LEVEL4":null} and {}
            // both yield LEVEL4 = "".
            tp.LEVEL4 = obj.isNull("LEVEL4") ? "" : obj.getString("LEVEL4");
            tp.LEVEL5 = obj.isNull("LEVEL5") ? "" : obj.getString("LEVEL5");
            tp.deviceid = obj.isNull("deviceid") ? "" : obj.getString("deviceid");
            tp.appid = obj.isNull("appid") ? "" : obj.getString("appid");
            tp.devicetype = obj.isNull("devicetype") ? "" : obj.getString("devicetype");
            tp.advertiserId = obj.isNull("advertiserId") ? "" : obj.getString("advertiserId");
            tp.MAKOPAGE = obj.isNull("MAKOPAGE") ? "" : obj.getString("MAKOPAGE");
            tp.bundleId = obj.isNull("bundleId") ? "" : obj.getString("bundleId");
            tp.payinguser = obj.isNull("payinguser") ? "" : obj.getString("payinguser");
            tp.paidContent = obj.isNull("paidContent") ? "" : obj.getString("paidContent");
            tp.makoHN = obj.isNull("makoHN") ? "" : obj.getString("makoHN");
            tp.version = obj.isNull("version") ? "" : obj.getString("version");
            tp.language = obj.isNull("language") ? "" : obj.getString("language");
            tp.carrier = obj.isNull("carrier") ? "" : obj.getString("carrier");
            tp.locale = obj.isNull("locale") ? "" : obj.getString("locale");
            tp.pushTrigger = obj.isNull("pushTrigger") ? "" : obj.getString("pushTrigger");
            tp.deviceModel = obj.isNull("deviceModel") ? "" : obj.getString("deviceModel");
            tp.osType = obj.isNull("osType") ? "" : obj.getString("osType");
            tp.osVersion = obj.isNull("osVersion") ? "" : obj.getString("osVersion");
            tp.pushTags = obj.isNull("pushTags") ? "" : obj.getString("pushTags");
            tp.location_sub_campaign = obj.isNull("location_sub_campaign") ? "" : obj.getString("location_sub_campaign");
            tp.video_from_time = obj.isNull("video_from_time") ? "" : obj.getString("video_from_time");
            tp.random_number = obj.isNull("random_number") ? "" : obj.getString("random_number");
            // Assigned last, so an exception anywhere in cust_params leaves iu null even when the
            // outer object has it.
            tp.iu = outer.isNull("iu") ? "" : outer.getString("iu");
        } catch (JSONException e) {
            // Fields assigned before the failing key keep their values and later ones stay null,
            // so a caught error can yield a partly filled object.
            MakoLogger.error("ERROR", e.getMessage());
        }
        return tp;
    }
}
