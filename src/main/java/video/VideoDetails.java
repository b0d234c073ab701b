/*
 * Builds a VideoDetails from one JSON object using optString, so an absent key gives a null field
 * instead of an exception, and derives the picture, the video URL and the ticket flag from the
 * values it reads.
 */
package video;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "videoDetails" object of a playlist, as the server sends it. Content whose extraParams
 * holds "protectedContent=true" needs a ticket.
 */
public class VideoDetails {
    public String title;
    public String desc;
    public String relativeVideoUrl;
    public String picUrl;
    public String picUrlI;
    public String picUrlF;
    public String directLink;
    public String extraParams = "";
    public boolean requiresTicket;

    public static VideoDetails fromJsonObject(JSONObject obj) throws JSONException {
        VideoDetails details = new VideoDetails();
        details.title = obj.optString("title", null);
        details.desc = obj.optString("desc", null);
        details.picUrlI = obj.optString("picUrlI", null);
        details.picUrlF = obj.optString("picUrlF", null);
        // The F picture is used when present; picUrlI is used only when picUrlF is absent.
        details.picUrl = details.picUrlF != null ? details.picUrlF : details.picUrlI;
        details.directLink = obj.optString("directLink", null);
        details.relativeVideoUrl = details.directLink;
        details.extraParams = obj.optString("extraParams", "");
        // Example: extraParams "a=1&protectedContent=true" sets requiresTicket; an absent
        // extraParams gives "" and therefore false.
        details.requiresTicket = details.extraParams.contains("protectedContent=true");
        return details;
    }
}
