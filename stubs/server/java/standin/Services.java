// The work the stand-in servers do on what they are sent (StandInServer answers the rest from its
// data files): favourites and push tags kept per device, short links that redirect, the
// statistics endpoints, whether a caller is abroad, and the recipes' votes with the choices made.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class Services implements StandInServer.Handler {
    private static final String JSON = "application/json; charset=utf-8";

    /** device → vcmId → the recipe as it was added. */
    public final Map<String, Map<String, Map<String, String>>> favourites = new ConcurrentHashMap<>();
    /** device (push registration id) → its push tags. */
    public final Map<String, Set<String>> pushTags = new ConcurrentHashMap<>();
    /** recipe (vcm id) → device → the option it chose. */
    public final Map<String, Map<String, String>> votes = new ConcurrentHashMap<>();
    private final File dataDir;

    public Services(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public Response handle(Request r) throws IOException {
        if (r.host.equals("apps.example") && r.path.startsWith("/mobile/favorites/")) return favourites(r);
        if (r.host.equals("push.apps.example") && r.path.startsWith("/pns/")) return pushTags(r);
        if (r.host.equals("go.foodsite.example")) return shortLink(r);
        if (r.host.equals("apps.example") && (r.path.equals("/mobile/vote") || r.path.equals("/mobile/vote/save"))) return vote(r);
        // statistics and the mails sent through the mail service are kept in the request log
        if (r.host.equals("stats.apps.example") || (r.host.equals("apps.example") && r.path.equals("/mobile/send-mail"))) {
            return Response.text(200, "text/plain", "ok");
        }
        // a caller on this machine or its private network is at home; any other address is abroad
        if (r.host.equals("apps.example") && r.path.equals("/mobile/is-abroad")) {
            boolean home = r.from.isLoopbackAddress() || r.from.isSiteLocalAddress() || r.from.isLinkLocalAddress();
            return Response.text(200, "text/plain", home ? "0" : "1");
        }
        return null;
    }

    private Response favourites(Request r) {
        String device = r.param("device");
        if (device == null || device.isEmpty()) return Response.text(400, JSON, "{\"error\":\"no device\"}");
        Map<String, Map<String, String>> list;
        synchronized (favourites) {
            list = favourites.computeIfAbsent(device, d -> new LinkedHashMap<>());
        }
        synchronized (list) {
            switch (r.path.substring("/mobile/favorites/".length())) {
                case "list": {
                    JSONArray items = new JSONArray();
                    for (Map<String, String> f : list.values()) items.put(new JSONObject(f));
                    return Response.text(200, JSON, "{\"favorites\":" + items + "}");
                }
                case "add": {
                    Map<String, String> f = new LinkedHashMap<>();
                    for (String key : new String[] {"vcmId", "title", "subtitle", "image", "url", "author", "time", "difficulty"}) {
                        if (r.param(key) != null) f.put(key, r.param(key));
                    }
                    if (f.get("vcmId") == null) return Response.text(400, JSON, "{\"error\":\"no vcmId\"}");
                    list.put(f.get("vcmId"), f);
                    return Response.text(200, JSON, "{\"status\":\"ok\"}");
                }
                case "remove":
                    return Response.text(list.remove(r.param("vcmId")) != null ? 200 : 404, JSON, "{\"status\":\"ok\"}");
                case "remove-all":
                    list.clear();
                    return Response.text(200, JSON, "{\"status\":\"ok\"}");
                default:
                    return null;
            }
        }
    }

    private Response pushTags(Request r) {
        String device = r.param("device");
        if (device == null || device.isEmpty() || device.startsWith("%")) return Response.text(400, "text/plain", "no device");
        Set<String> tags = pushTags.computeIfAbsent(device, d -> new LinkedHashSet<>());
        synchronized (tags) {
            if (r.path.equals("/pns/set")) {
                tags.clear();
                for (String t : r.param("tags") == null ? new String[0] : r.param("tags").split(",")) {
                    if (!t.isEmpty() && !t.equals("removeAll")) tags.add(t);
                }
            } else if (!r.path.equals("/pns/tags")) {
                return null;
            }
            return Response.text(200, "text/plain; charset=utf-8", "[" + String.join(",", new ArrayList<>(tags)) + "]");
        }
    }

    /**
     * /mobile/vote?vcm=: the recipe's vote from votes.json, each option's result counted from the
     * choices stored; {} for a recipe with none. /mobile/vote/save?vcm=&device=&option=: a device's
     * choice, which replaces its earlier one.
     */
    private Response vote(Request r) throws IOException {
        String vcm = r.param("vcm");
        Map<String, String> choices = votes.computeIfAbsent(vcm == null ? "" : vcm, v -> new ConcurrentHashMap<>());
        if (r.path.equals("/mobile/vote/save")) {
            if (r.param("device") == null || r.param("option") == null) return Response.text(400, "text/plain", "no device or option");
            choices.put(r.param("device"), r.param("option"));
            return Response.text(200, JSON, "{\"status\":\"ok\"}");
        }
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "apps.example/mobile/votes.json").toPath()), StandardCharsets.UTF_8));
            JSONObject vote = all.optJSONObject(vcm == null ? "" : vcm);
            if (vote == null) return Response.text(200, JSON, "{}");
            JSONArray options = vote.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                String id = options.getJSONObject(i).getString("id");
                options.getJSONObject(i).put("result", String.valueOf(choices.values().stream().filter(id::equals).count()));
            }
            return Response.text(200, JSON, vote.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A short link's target is the text of data/go.foodsite.example/<code>. */
    private Response shortLink(Request r) throws IOException {
        File f = new File(new File(dataDir, r.host), r.path);
        if (!f.isFile()) return null;
        String target = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        return Response.text(302, "text/plain", "").header("Location", target);
    }

    /** The recipes of a device's favourites, newest last. */
    public List<String> favouriteIds(String device) {
        Map<String, Map<String, String>> list = favourites.get(device);
        return list == null ? new ArrayList<>() : new ArrayList<>(list.keySet());
    }
}
