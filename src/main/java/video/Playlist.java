package video;

import base.MakoLogger;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Hold a representation of Mako playlist.</p>
 * <p>
 * 1. videoDetails - Details of the video<br>
 * 2. makoCatDFP   - Data for real-time advertising<br>
 * 3. media        - Array of MediaItem<br>
 * +. selectMediaItem - Select the most suitable media item, apply Load Balancer
 */
public class Playlist {
    //==============================================================================================
    // Attributes
    //==============================================================================================
    public ArrayList<MediaItem>  media;
    public VideoDetails videoDetails;
    public MakoCatDFP   makoCatDFP;
    private MediaItem selectedMediaItem;
    private String openerUrl;
    private String closerUrl;

    //==============================================================================================
    // Methods
    //==============================================================================================
    public static ArrayList<Playlist> fromJsonArray(JSONArray jsonArray){
        ArrayList<Playlist> items = new ArrayList<Playlist>();
        for (int i = 0; i < jsonArray.length(); i++){
            try {
                items.add(Playlist.fromJsonObject(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
            	e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
        return items;
    }

    /**
     * A missing section becomes an empty object, and a missing opener or closer becomes "". If a
     * section fails to parse, every field after it stays null.
     */
    public static Playlist fromJsonObject(JSONObject obj) {
        Playlist  tp = new Playlist();
        try {
            tp.media        = obj.isNull("media")        ? new ArrayList<MediaItem>()       : MediaItem.fromJsonArray(obj.getJSONArray("media"));
            tp.videoDetails = obj.isNull("videoDetails") ? new VideoDetails()               : VideoDetails.fromJsonObject(obj.getJSONObject("videoDetails"));
            tp.makoCatDFP   = obj.isNull("makoCatDFP")   ? new MakoCatDFP()                 : MakoCatDFP.fromJsonObject(obj.getJSONObject("makoCatDFP"));
            tp.openerUrl    = obj.optString("ChannelOpener", "");
            tp.closerUrl    = obj.optString("ChannelCloser", "");
        } catch (JSONException e) {
            MakoLogger.error("ERROR", e.getMessage());
        }
        return tp;
    }

    /**
     * True when any media item is marked live.
     */
    public boolean isLive() {
        for (int i = 0;i < media.size(); i++) {
            if (media.get(i).isLive)
                return true;
        }

        return false;
    }

    /**
     * If the selected item is removed, the next selectMediaItem picks again, because the cached
     * choice is used only while it is still in the list.
     */
    public void removeMediaItem(MediaItem mediaItem) {
        media.remove(mediaItem);
        if (!media.contains(selectedMediaItem))
            selectedMediaItem = null;
    }

    /**
     * Select the most suitable media item from the playlist.<br>
     * Uses simple LoadBalancing mechanism
     * Uses the selected MediaItem field if selected before.
     * @return the most suitable media item
     */
    public MediaItem selectMediaItem(){
        // Returns null when media is null or empty.
        if (media != null && media.size() > 0 ) {
            // If media item was already selected before, use it
            if ( (selectedMediaItem != null)
                 && (media.contains(selectedMediaItem)) ) {
                return selectedMediaItem;
            }

            // Prepare a default selection - the simple first
            MediaItem selectedItem = media.get(0);
            // Apply LoadBalancer and select the actual media item
            // Setup LB array
            Integer LBmax = 0;
            // Each item gets the range [fromLB, toLB) of total width LBmax. With weights 3, 0, 7
            // the ranges are [0,3), [3,3), [3,10), and LBmax is 10. A zero-weight item has an
            // empty range and is never picked. These fields are overwritten on every selection.
            for (int i = 0; i < media.size(); i++) {
                MediaItem m = media.get(i);
                m.fromLB = LBmax;
                LBmax += m.cdnLB;
                m.toLB = LBmax;
            }
            // Generate random
            Random rand = new Random();
            // nextInt needs a positive bound. When all weights are 0, value is 0, no range
            // matches, and the first item stays selected.
            Integer value =  LBmax == 0 ? 0 : rand.nextInt(LBmax);
            for (int i = 0; i < media.size(); i++) {
                MediaItem m = media.get(i);
                // Values 0-2 pick the first item and 3-9 the third in the example above.
                if (m.fromLB <= value && value < m.toLB) {
                    selectedItem = m;
                    break;
                }
            }

            // Save selected media item for later use
            selectedMediaItem = selectedItem;

            // Return selected item
            return selectedItem;
        }
        return null;
    }

    //==============================================================================================
    // Properties
    //==============================================================================================
    public MediaItem getSelectedMediaItem() {
        // Still null after this when media is null or empty.
        if (selectedMediaItem == null)
            selectMediaItem();

        return selectedMediaItem;
    }

    public String getOpenerUrl() {
        return openerUrl;
    }

    public void setOpenerUrl(String openerUrl) {
        this.openerUrl = openerUrl;
    }

    public String getCloserUrl() {
        return closerUrl;
    }

    public void setCloserUrl(String closerUrl) {
        this.closerUrl = closerUrl;
    }
}
