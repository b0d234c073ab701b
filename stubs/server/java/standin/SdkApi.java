// Stand-in for the Kotlin SDK's API (https://api.sdk-vendor.example/v2.0/, reached over TLS
// through the proxy's CONNECT). It keeps what it is sent (events, identities, alias properties,
// metrics, errors, third-party data usage) per user, and evaluates the project's queries
// (data/api.sdk-vendor.example/queries.json) on the events it has of a user. Its CDN
// (cdn.sdk-vendor.example) is plain data files.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class SdkApi implements StandInServer.Handler {
    private static final String HOST = "api.sdk-vendor.example", BASE = "/v2.0/", JSON = "application/json; charset=utf-8";

    /** userId → the events published of the user, in order. */
    public final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();
    /** userId → its aliases, as identify last gave them. */
    public final Map<String, JSONObject> identities = new ConcurrentHashMap<>();
    /** The bodies of the other posts, by path (metrics, errors, alias-properties, third-party-data/usage). */
    public final Map<String, List<String>> posts = new ConcurrentHashMap<>();
    private final File queries;

    public SdkApi(File dataDir) {
        queries = new File(new File(dataDir, HOST), "queries.json");
    }

    @Override
    public Response handle(Request r) throws IOException {
        if (!r.host.equals(HOST) || !r.path.startsWith(BASE)) return null;
        String path = r.path.substring(BASE.length());
        try {
            if (r.method.equals("POST")) {
                if (path.equals("events")) {
                    JSONArray batch = new JSONObject(r.body).getJSONArray("events");
                    for (int i = 0; i < batch.length(); i++) {
                        JSONObject event = batch.getJSONObject(i);
                        events.computeIfAbsent(event.getString("userId"), u -> Collections.synchronizedList(new ArrayList<>())).add(event);
                    }
                } else if (path.equals("identify")) {
                    JSONObject body = new JSONObject(r.body);
                    identities.put(body.getString("userId"), body.getJSONObject("aliases"));
                } else {
                    posts.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>())).add(r.body);
                }
                return Response.text(200, JSON, "{}");
            }
            String[] parts = path.split("/");
            if (parts.length == 3 && parts[0].equals("users") && parts[2].equals("query-states")) {
                return Response.text(200, JSON, queryStates(parts[1]).toString());
            }
            if (parts.length == 3 && parts[0].equals("users") && parts[2].equals("third-party-data")) {
                // no third party has sent data of any user to this stand-in
                return Response.text(200, JSON, "{\"attributes\":{},\"lists\":{}}");
            }
            if (path.equals("geo")) {
                // where the caller is, by its address: this machine and its private network are at home
                boolean home = r.from.isLoopbackAddress() || r.from.isSiteLocalAddress();
                return Response.text(200, JSON, home ? "{\"country\":\"IL\"}" : "{}");
            }
            if (path.equals("watson")) {
                // a page's topics: the words of its path
                JSONObject topics = new JSONObject();
                String pagePath = URI.create(r.param("url")).getPath();
                int n = 0;
                for (String word : pagePath == null ? new String[0] : pagePath.split("[/_-]+")) {
                    if (!word.isEmpty()) topics.put("topic" + n++, word);
                }
                return Response.text(200, JSON, topics.toString());
            }
        } catch (JSONException | IllegalArgumentException e) {
            return Response.text(400, JSON, "{\"error\":\"" + e.getMessage() + "\"}");
        }
        return null;
    }

    /**
     * Each query counts the user's events of its name whose property holds its text; at its minimum
     * count the user is in its segments and gets its reactions.
     */
    private JSONObject queryStates(String userId) throws IOException, JSONException {
        JSONArray defined = new JSONObject(new String(Files.readAllBytes(queries.toPath()), StandardCharsets.UTF_8)).getJSONArray("queries");
        List<JSONObject> userEvents = new ArrayList<>(events.getOrDefault(userId, Collections.emptyList()));
        JSONObject states = new JSONObject();
        for (int i = 0; i < defined.length(); i++) {
            JSONObject q = defined.getJSONObject(i);
            int count = 0;
            for (JSONObject e : userEvents) {
                if (!e.getString("name").equals(q.getString("event"))) continue;
                String value = e.getJSONObject("properties").optString(q.getString("property"), "");
                if (value.contains(q.getString("contains"))) count++;
            }
            boolean in = count >= q.getInt("min");
            states.put(q.getString("name"), new JSONObject()
                    .put("segments", in ? q.getJSONArray("segments") : new JSONArray())
                    .put("reactions", in ? q.getJSONArray("reactions") : new JSONArray())
                    .put("thirdParty", false));
        }
        return states;
    }
}
