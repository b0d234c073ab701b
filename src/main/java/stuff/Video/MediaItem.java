/*
 * Mutable holder for one media source: a URL, a name string and three float values, each float
 * reading 0 until it is set.
 */
package stuff.Video;

public class MediaItem {
    private String cdnName;
    /**
     * The explicit 0f equals Java's default for float fields, so an unset value and a value set to
     * zero read the same.
     */
    private float cdnLB = 0f;
    private String url;
    private float fromCdn = 0f;
    private float toCdn = 0f;

    public String getCdnName() {
        return cdnName;
    }

    public void setCdnName(String cdnName) {
        this.cdnName = cdnName;
    }

    public float getCdnLB() {
        return cdnLB;
    }

    public void setCdnLB(float cdnLB) {
        this.cdnLB = cdnLB;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public float getFromCdn() {
        return fromCdn;
    }

    public void setFromCdn(float fromCdn) {
        this.fromCdn = fromCdn;
    }

    public float getToCdn() {
        return toCdn;
    }

    public void setToCdn(float toCdn) {
        this.toCdn = toCdn;
    }
}
