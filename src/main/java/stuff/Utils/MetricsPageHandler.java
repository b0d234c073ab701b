/*
 * A lazily created single instance downloads a JSON configuration that maps content types to lists
 * of metrics page URLs. Lookups fall back to the "default" entry. The download callback parses
 * every key into a new table and swaps it in only after parsing finishes, so a failed parse keeps
 * the previous table. Until one download succeeds, getMetricsPageUrl returns null.
 */
package stuff.Utils;

import android.content.Context;

import base.MakoLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsPageHandler {
    private Context context;
    private Hashtable<String, ArrayList<String>> pages;
    private static MetricsPageHandler sInstanse;

    /**
     * Not synchronized; the first caller's Context is kept, and Context arguments on later calls
     * are ignored.
     */
    public static MetricsPageHandler getInstanse(Context context) {
        if (sInstanse == null)
            sInstanse = new MetricsPageHandler(context);
        return sInstanse;
    }

    private MetricsPageHandler(Context context) {
        this.context = context;
    }

    public void downloadMetricsPageUrl(String confUrl) {
        Utils.getJSONObjectAsync(confUrl, context, false, new AsyncHTTPJSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    Iterator pagesIterator = jsonObject.keys();
                    Hashtable<String, ArrayList<String>> newPages = new Hashtable<String, ArrayList<String>>();
                    while (pagesIterator.hasNext()) {
                        String page = (String) pagesIterator.next();
                        // Each top-level value must be an array of objects with a string "url";
                        // otherwise a JSONException abandons the whole new table. For example,
                        // {"article":[{"url":"a"},{"url":"b"}]} maps "article" to [a, b].
                        JSONArray pageArray = jsonObject.getJSONArray(page);
                        ArrayList<String> urlList = new ArrayList<String>();
                        for (int i = 0; i < pageArray.length(); ++i) {
                            JSONObject metricsPageRowJSON = pageArray.getJSONObject(i);
                            urlList.add(metricsPageRowJSON.getString("url"));
                        }
                        newPages.put(page, urlList);
                    }
                    pages = newPages;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // onFailure is empty in this handler, so a parse failure only gets logged.
                    onFailure("json exception");
                    MakoLogger.error("ERROR", e.getMessage());
                }

            }

            @Override
            public void onFailure(String error) {
            }
        });
    }


    public ArrayList<String> getMetricsPageUrl(String ctype) {
        if (pages != null) {
            // An unknown ctype falls back to "default", and the result is null if that key is
            // missing too; a null ctype makes Hashtable throw NullPointerException.
            if (pages.get(ctype) == null)
                return pages.get("default");
            else
                return pages.get(ctype);
        }
        return null;
    }


}
