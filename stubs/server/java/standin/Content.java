// The content server's work, over its catalogue of recipes (data/apps.example/mobile/recipes.json):
// the recipe pages (www.foodsite.example/recipes/<id>), the article data service, search by a term
// (recipes and apps), and the recipes recommended beside one.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

public class Content implements StandInServer.Handler {
    private static final String SITE = "www.foodsite.example", APPS = "apps.example";
    private final File catalogue;

    public Content(File dataDir) {
        catalogue = new File(dataDir, APPS + "/mobile/recipes.json");
    }

    @Override
    public Response handle(Request r) throws IOException {
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
            JSONArray recipes = all.getJSONArray("recipes");
            if (r.host.equals(SITE) && r.path.startsWith("/recipes/")) {
                JSONObject recipe = find(recipes, r.path.substring("/recipes/".length()));
                return recipe == null ? null : Response.text(200, "text/html; charset=utf-8", page(recipe, recipes));
            }
            if (!r.host.equals(APPS)) return null;
            if (r.path.startsWith("/mobile/article-data/") && r.path.endsWith(".xml")) {
                String id = r.path.substring("/mobile/article-data/".length(), r.path.length() - 4);
                JSONObject recipe = find(recipes, id);
                return recipe == null ? null : Response.text(200, "text/xml; charset=utf-8", contentItem(recipe));
            }
            if (r.path.equals("/mobile/search")) return Response.text(200, "text/xml; charset=utf-8", search(r, recipes, all.getJSONArray("apps")));
            if (r.path.equals("/mobile/recommendations")) return Response.text(200, "application/json; charset=utf-8", recommend(r, recipes));
        } catch (JSONException e) {
            return Response.text(500, "text/plain", e.getMessage());
        }
        return null;
    }

    private static JSONObject find(JSONArray recipes, String id) throws JSONException {
        for (int i = 0; i < recipes.length(); i++) {
            if (recipes.getJSONObject(i).getString("id").equals(id)) return recipes.getJSONObject(i);
        }
        return null;
    }

    private static String x(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The article page, with what the app reads from it: header meta tags, the page's ids and ad data, and its share and light box links. */
    private static String page(JSONObject recipe, JSONArray recipes) throws JSONException {
        String id = recipe.getString("id"), url = recipe.getString("url"), channel = recipe.getString("channel");
        JSONObject lightbox = new JSONObject().put("selected_index", "0").put("images", new JSONArray()
                .put(new JSONObject().put("large", recipe.getString("image")).put("medium", recipe.getString("image"))
                        .put("caption", recipe.getString("title")).put("photo_credit", recipe.getString("author")))
                .put(new JSONObject().put("large", "/images/plating.png").put("medium", "/images/plating.png")
                        .put("caption", "הגשה").put("photo_credit", recipe.getString("author"))));
        StringBuilder more = new StringBuilder();
        for (int i = 0; i < recipes.length(); i++) {
            JSONObject other = recipes.getJSONObject(i);
            if (other.getString("channel").equals(channel) && !other.getString("id").equals(id)) {
                more.append("<li><a href=\"").append(other.getString("url")).append("\">").append(x(other.getString("title"))).append("</a></li>");
            }
        }
        String bridge = "js-bridge:%s:app:onShare:0:" + url;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + x(recipe.getString("title")) + "</title>"
                + "<meta name=\"headertext\" content=\"" + x(recipe.getJSONArray("tags").getString(0)) + "\">"
                + "<meta name=\"headertextChannel\" content=\"" + channel + "\">"
                + "<script>var vcmidOfContent=\"" + id + "\";var currentChannelId=\"" + channel + "\";"
                + "var makoCatDFP={\"iu\":\"/NETWORK_CODE/mako_mobile/food/" + channel + "\",\"cust_params\":{\"recipe\":\"" + id + "\"}};</script>"
                + "</head><body dir=\"rtl\"><h1>" + x(recipe.getString("title")) + "</h1><h2>" + x(recipe.getString("subtitle")) + "</h2>"
                + "<a href=\"js-bridge:makoOpenLightbox:app:onLightbox:0:" + enc(lightbox.toString()) + "\"><img src=\"" + recipe.getString("image") + "\"></a>"
                + "<p>" + x(recipe.getString("author")) + " · " + x(recipe.getString("time")) + " · " + x(recipe.getString("difficulty")) + "</p>"
                + "<p><a href=\"" + String.format(bridge, "shareOnFacebook") + "\">פייסבוק</a> <a href=\"" + String.format(bridge, "shareOnWhatsapp")
                + "\">וואטסאפ</a> <a href=\"" + String.format(bridge, "shareOnMail") + "\">מייל</a> <a href=\"sms:?body=" + enc(url) + "\">SMS</a></p>"
                + "<ul>" + more + "</ul><p><a href=\"http://www.foodsite.example/channel/" + channel + "\">לכל המתכונים</a> "
                + "<a href=\"http://www.foodsite.example/promo/holiday.html\">מבצע החג</a> <a href=\"http://shop.foodsite.example/\">לחנות</a></p></body></html>";
    }

    /** The article data service's item (ArticlesHandler reads it). */
    private static String contentItem(JSONObject recipe) throws JSONException {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ContentItem>\n"
                + "    <id>" + recipe.getString("id") + "</id>\n"
                + "    <Title>" + x(recipe.getString("title")) + "</Title>\n"
                + "    <recipeSubTitle>" + x(recipe.getString("subtitle")) + "</recipeSubTitle>\n"
                + "    <image src=\"" + recipe.getString("image") + "\"/>\n"
                + "    <url>" + recipe.getString("url") + "</url>\n"
                + "    <writer name=\"" + x(recipe.getString("author")) + "\"/>\n"
                + "    <preparationTime>" + x(recipe.getString("time")) + "</preparationTime>\n"
                + "    <difficultyLevel>" + x(recipe.getString("difficulty")) + "</difficultyLevel>\n"
                + "</ContentItem>\n";
    }

    private static boolean matches(String term, JSONObject o, String... fields) throws JSONException {
        for (String f : fields) {
            Object v = o.opt(f);
            if (v != null && v.toString().toLowerCase(Locale.ROOT).contains(term)) return true;
        }
        return false;
    }

    /** Recipes whose title, subtitle or tags hold the term, a page at a time, then the apps whose keywords hold it. */
    private static String search(Request r, JSONArray recipes, JSONArray apps) throws JSONException {
        String term = r.param("q") == null ? "" : r.param("q").trim().toLowerCase(Locale.ROOT);
        int size = r.param("size") == null ? 20 : Integer.parseInt(r.param("size"));
        int page = r.param("page") == null ? 1 : Integer.parseInt(r.param("page"));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < recipes.length() && !term.isEmpty(); i++) {
            if (matches(term, recipes.getJSONObject(i), "title", "subtitle", "tags")) found.add(recipes.getJSONObject(i));
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<search>\n");
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            JSONObject f = found.get(i);
            xml.append("    <item>\n        <title>").append(x(f.getString("title"))).append("</title>\n        <subtitle>")
                    .append(x(f.getString("subtitle"))).append("</subtitle>\n        <author>").append(x(f.getString("author")))
                    .append("</author>\n        <difficulty>").append(x(f.getString("difficulty"))).append("</difficulty>\n        <totalCookingTime>")
                    .append(x(f.getString("time"))).append("</totalCookingTime>\n        <image src=\"").append(f.getString("image"))
                    .append("\"/>\n        <URL>").append(f.getString("url")).append("</URL>\n    </item>\n");
        }
        for (int i = 0; i < apps.length() && page == 1 && !term.isEmpty(); i++) {
            JSONObject a = apps.getJSONObject(i);
            if (!matches(term, a, "name", "keywords")) continue;
            xml.append("    <item>\n        <search_app_list>1</search_app_list>\n        <name>").append(x(a.getString("name")))
                    .append("</name>\n        <description>").append(x(a.getString("description"))).append("</description>\n        <image-url>")
                    .append(a.getString("image")).append("</image-url>\n        <google-url>").append(a.getString("store")).append("</google-url>\n    </item>\n");
        }
        return xml.append("</search>\n").toString();
    }

    /** The recipes of the same channel as the one asked about, then the others; never the one itself. */
    private static String recommend(Request r, JSONArray recipes) throws JSONException {
        String id = r.param("id");
        JSONObject self = find(recipes, id == null ? "" : id);
        List<JSONObject> same = new ArrayList<>(), other = new ArrayList<>();
        for (int i = 0; i < recipes.length(); i++) {
            JSONObject o = recipes.getJSONObject(i);
            if (o.getString("id").equals(id)) continue;
            (self != null && o.getString("channel").equals(self.getString("channel")) ? same : other).add(o);
        }
        same.addAll(other);
        JSONArray items = new JSONArray();
        for (JSONObject o : same.subList(0, Math.min(4, same.size()))) {
            items.put(new JSONObject().put("title", o.getString("title")).put("image", o.getString("image")).put("url", o.getString("url"))
                    .put("report", "http://stats.apps.example/recommendation?id=" + o.getString("id")));
        }
        return new JSONObject().put("items", items).toString();
    }
}
