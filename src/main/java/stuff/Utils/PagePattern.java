/*
 * A plain holder for one page pattern's settings: a match pattern with exclusions, ids and their
 * indication strings, a URL prefix, find/replace pairs, extra query parameters, logo and store
 * URLs, and flags. Only setIsSchema does any work beyond storing a value.
 */
package stuff.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PagePattern {
    private String name;
    private String pattern;
    /**
     * Stored and returned as the same JSONArray object, so a caller that edits the returned array
     * changes this pattern too.
     */
    private JSONArray excludePatterns;
    private String vcmId;
    private String channelId;
    private String galleryId;
    private String urlPrefix;
    private boolean isSchema;
    private String vcmIdIndication;
    private String channelIdIndication;
    private String galleryIdIndication;
    /**
     * PageViewDetails.getPageOriginalUrl replaces each key found in the URL with that key's value,
     * skipping values that are not strings.
     */
    private JSONObject findReplace;
    /**
     * PageViewDetails.getPageOriginalUrl appends this to the URL unless the URL already contains
     * it.
     */
    private String additional_parameters;
    private String logoUrl;
    private boolean keepScreenOn;
    private String storeUrl;
    private String iu;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public JSONArray getExcludePatterns() {
        return excludePatterns;
    }

    public void setExcludePatterns(JSONArray excludePatterns) {
        this.excludePatterns = excludePatterns;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVcmId() {
        return vcmId;
    }

    public void setVcmId(String vcmId) {
        this.vcmId = vcmId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getGalleryId() {
        return galleryId;
    }

    public void setGalleryId(String galleryId) {
        this.galleryId = galleryId;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public boolean getIsSchema() {
        return isSchema;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; null, "yes" or "1" give
     * false.
     */
    public void setIsSchema(String isSchema) {
        this.isSchema = Boolean.parseBoolean(isSchema);
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    /**
     * Writes the same field as setIsSchema, but takes a boolean directly.
     */
    public void setSchema(boolean isSchema) {
        this.isSchema = isSchema;
    }

    public String getVcmIdIndication() {
        return vcmIdIndication;
    }

    public void setVcmIdIndication(String vcmIdIndication) {
        this.vcmIdIndication = vcmIdIndication;
    }

    public String getChannelIdIndication() {
        return channelIdIndication;
    }

    public void setChannelIdIndication(String channelIdIndication) {
        this.channelIdIndication = channelIdIndication;
    }

    public String getGalleryIdIndication() {
        return galleryIdIndication;
    }

    public void setGalleryIdIndication(String galleryIdIndication) {
        this.galleryIdIndication = galleryIdIndication;
    }

    public JSONObject getFindReplace() {
        return findReplace;
    }

    /**
     * Keeps the given JSONObject itself, so later edits to it change what getPageOriginalUrl
     * produces.
     */
    public void setFindReplace(JSONObject findReplace) {
        this.findReplace = findReplace;
    }

    public String getAdditional_parameters() {
        return additional_parameters;
    }

    public void setAdditional_parameters(String additional_parameters) {
        this.additional_parameters = additional_parameters;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }


    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    public String getIu() {
        return iu;
    }

    public void setIu(String iu) {
        this.iu = iu;
    }
}
