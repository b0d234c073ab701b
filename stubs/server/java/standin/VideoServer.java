// The video servers' work, over their catalogue (data/video.foodsite.example/videos.json): the
// playlist of a video (video.foodsite.example, and the video portal's playlist page that the
// video feed asks), tickets for protected content, and the portal's suggestions (the requested
// video first, then more).
// The CDNs (cdn1/cdn2.video.foodsite.example) are plain data files.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class VideoServer implements StandInServer.Handler {
    private static final String JSON = "application/json; charset=utf-8";
    private final File catalogue;

    public VideoServer(File dataDir) {
        catalogue = new File(dataDir, "video.foodsite.example/videos.json");
    }

    @Override
    public Response handle(Request r) throws IOException {
        boolean portal = r.host.equals("www.video-portal.example");
        if (!r.host.equals("video.foodsite.example") && !portal) return null;
        try {
            JSONArray videos = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8)).getJSONArray("videos");
            if (r.path.equals("/playlist") || (portal && r.path.equals("/AjaxPage"))) {
                JSONObject video = find(videos, r.param("vcmid"));
                return video == null ? Response.text(404, JSON, "{}") : Response.text(200, JSON, playlist(video).toString());
            }
            if (r.path.equals("/ticket")) return Response.text(200, JSON, ticket(r, find(videos, r.param("guid"))).toString());
            if (portal && r.path.equals("/SuggestMoreVideos")) return Response.text(200, "text/xml; charset=utf-8", suggest(r, videos));
        } catch (JSONException e) {
            return Response.text(500, "text/plain", e.getMessage());
        }
        return null;
    }

    private static JSONObject find(JSONArray videos, String vcmid) throws JSONException {
        for (int i = 0; i < videos.length(); i++) {
            if (videos.getJSONObject(i).getString("vcmid").equals(vcmid)) return videos.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject playlist(JSONObject video) throws JSONException {
        JSONArray media = new JSONArray();
        JSONArray sources = video.getJSONArray("media");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject m = sources.getJSONObject(i);
            media.put(new JSONObject().put("url", m.getString("url")).put("cdn", m.getString("cdn")).put("cdnLB", m.getString("cdnLB"))
                    .put("format", m.getString("url").endsWith(".m3u8") ? "HLS" : "MP4").put("isLive", String.valueOf(video.getBoolean("live"))));
        }
        JSONObject details = new JSONObject().put("vidId", video.getString("vcmid")).put("title", video.getString("title"))
                .put("desc", video.getString("desc")).put("extraParams", video.getString("extraParams"))
                .put("directLink", video.getString("directLink")).put("picUrlF", video.getString("picUrlF"))
                .put("picUrlI", video.getString("picUrlI")).put("duration", video.getString("duration"))
                .put("numViews", video.getString("numViews")).put("tagMap", new JSONObject().put(video.getString("tag"), "1"));
        JSONObject dfp = new JSONObject().put("iu", "/NETWORK_CODE/mako_mobile/food/video")
                .put("cust_params", new JSONObject().put("LEVEL4", "video").put("LEVEL5", video.getString("vcmid")));
        return new JSONObject().put("media", media).put("videoDetails", details).put("makoCatDFP", dfp);
    }

    /** A ticket for a protected video's address: its expiry and a digest of the video, device and address. */
    private static JSONObject ticket(Request r, JSONObject video) throws JSONException {
        if (video == null || r.param("lp") == null) return new JSONObject().put("caseId", "-1");
        long expires = System.currentTimeMillis() / 1000 + 30 * 60;
        String digest;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((video.getString("vcmid") + "|" + r.param("device") + "|" + r.param("lp") + "|" + expires).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 16; i++) hex.append(String.format("%02x", hash[i]));
            digest = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return new JSONObject().put("caseId", "1").put("tickets", new JSONArray().put(new JSONObject().put("ticket", "hdnts=exp=" + expires + "~hmac=" + digest)));
    }

    /** The requested video, then the catalogue's others, as many as asked. */
    private static String suggest(Request r, JSONArray videos) throws JSONException {
        int num = r.param("num") == null ? 10 : Integer.parseInt(r.param("num"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Suggestions>\n");
        JSONArray order = new JSONArray();
        JSONObject requested = find(videos, r.param("videoVCMId"));
        if (requested != null) order.put(requested);
        for (int i = 0; i < videos.length(); i++) {
            if (!videos.getJSONObject(i).getString("vcmid").equals(r.param("videoVCMId"))) order.put(videos.getJSONObject(i));
        }
        for (int i = 0, n = 0; i < order.length() && n < num; i++) {
            JSONObject v = order.getJSONObject(i);
            xml.append("    <ContentEntry>\n        <Id>").append(v.getString("vcmid")).append("</Id>\n        <ChannelId>food-videos</ChannelId>\n")
                    .append("        <GalleryChannelId>food-gallery</GalleryChannelId>\n    </ContentEntry>\n");
            n++;
        }
        return xml.append("</Suggestions>\n").toString();
    }
}
