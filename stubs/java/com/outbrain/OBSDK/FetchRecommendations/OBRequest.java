// Stand-in for an Outbrain request: page URL, widget id and page-view index.
package com.outbrain.OBSDK.FetchRecommendations;

public class OBRequest {
    private final String url;
    private final int widgetIndex;
    private final String widgetId;

    public OBRequest(String url, String widgetId) { this(url, 0, widgetId); }

    public OBRequest(String url, int widgetIndex, String widgetId) {
        this.url = url;
        this.widgetIndex = widgetIndex;
        this.widgetId = widgetId;
    }

    public String getUrl() { return url; }
    public int getWidgetIndex() { return widgetIndex; }
    public String getWidgetId() { return widgetId; }
}
