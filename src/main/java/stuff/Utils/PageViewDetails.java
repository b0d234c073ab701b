/*
 * Holds a page type, its PagePattern and a raw URL. The URL getter applies the pattern's string
 * find/replace pairs and appends its extra parameters before returning. The stored URL stays
 * unchanged, and the result is recomputed on each call.
 */
package stuff.Utils;

import base.MakoLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PageViewDetails {
    private String pageType;

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    private PagePattern pagePattern;

    public PagePattern getPagePattern() {
        return pagePattern;
    }

    public void setPagePattern(PagePattern pagePattern) {
        this.pagePattern = pagePattern;
    }

    private String pageOriginalUrl;

    public String getPageOriginalUrl() {
        // Works on a local copy so the stored field keeps the raw URL.
        String pageOriginalUrl = this.pageOriginalUrl;
        if (pagePattern != null) {
            if (pagePattern.getFindReplace() != null) {
                JSONObject findReplace = pagePattern.getFindReplace();
                Iterator findReplaceIter = findReplace.keys();
                while (findReplaceIter.hasNext()) {
                    String key = (String) findReplaceIter.next();
                    try {
                        // Values that are not strings are skipped; String.replace substitutes
                        // every literal occurrence of the key.
                        if (findReplace.get(key) instanceof String)
                            pageOriginalUrl = pageOriginalUrl.replace(key, findReplace.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MakoLogger.error("ERROR", e.getMessage());
                    }
                }

            }

            // Appended only if the URL does not already contain it, joined with "&" when a "?" is
            // present and with "?" otherwise. For example, "/a?b=1" with "c=2" gives "/a?b=1&c=2",
            // and "/a" gives "/a?c=2".
            if (pagePattern.getAdditional_parameters() != null && !pageOriginalUrl.contains(pagePattern.getAdditional_parameters())) {

                String questionMark = "?";
                if (pageOriginalUrl.contains("?")) {
                    questionMark = "&";
                }
                pageOriginalUrl = pageOriginalUrl + questionMark + pagePattern.getAdditional_parameters();
            }
        }
        return pageOriginalUrl;
    }

    public void setPageOriginalUrl(String pageOriginalUrl) {
        this.pageOriginalUrl = pageOriginalUrl;
    }


}
