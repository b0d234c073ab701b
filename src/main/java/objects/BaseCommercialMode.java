/*
 * Base holder for a commercial display window: start and end times, a page URL, one commercial
 * item and a dismiss URL, with the first four protected for subclasses.
 */
package objects;

public class BaseCommercialMode {

	protected long fromTime, toTime;
	protected String pageUrl;
	protected CommercialDetails commercialItem;
	private String dismissDotUrl;

	public long getFromTime() {
		return fromTime;
	}

	/**
	 * Setters take seconds and store milliseconds, so 1,700 becomes 1,700,000 and the getters
	 * return that; inputs above about 9.2e15 overflow.
	 */
	public void setFromTime(long fromTime) {
		this.fromTime = fromTime * 1000;
	}

	public long getToTime() {
		return toTime;
	}

	public void setToTime(long toTime) {
		this.toTime = toTime * 1000;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public CommercialDetails getCommercialItem() {
		return this.commercialItem;
	}

	public void setCommercialItem(CommercialDetails commercialItem) {
		this.commercialItem = commercialItem;
	}

	public String getDismissDotUrl() {
		return dismissDotUrl;
	}

	public void setDismissDotUrl(String dismissDotUrl) {
		this.dismissDotUrl = dismissDotUrl;
	}
}
