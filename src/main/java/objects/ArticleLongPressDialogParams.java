/*
 * Mutable settings holder for an article long-press dialog: active flag, background color and
 * alpha, cache item limit, report URL, a string-to-string button table, an analytics flag and a
 * title.
 */
package objects;

import java.util.Hashtable;

public class ArticleLongPressDialogParams {
	private boolean isActive = false;
	private String bgColor;
	private Float bgAlpha = 0.0f;
	/**
	 * Until a setter runs: inactive, alpha 0.0, 300 cache items, analytics off, empty title;
	 * bgColor, reportUrl and buttons start null.
	 */
	private int maxCacheItems = 300;
	private String reportUrl;
	private Hashtable<String, String> buttons;
	private boolean reportToGoogleAnalytics = false;
	private String dialogTitle = "";

	public boolean isActive() {
		return isActive;
	}

	public void setIsActive(boolean active) {
		isActive = active;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	/**
	 * Returns a boxed Float, which is null if null was set; unboxing it then throws
	 * NullPointerException.
	 */
	public Float getBgAlpha() {
		return bgAlpha;
	}

	public void setBgAlpha(Float bgAlpha) {
		this.bgAlpha = bgAlpha;
	}

	public int getMaxCacheItems() {
		return maxCacheItems;
	}

	public void setMaxCacheItems(int maxCacheItems) {
		this.maxCacheItems = maxCacheItems;
	}

	public String getReportUrl() {
		return this.reportUrl;
	}

	public void setReportUrl(String reportUrl) {
		this.reportUrl = reportUrl;
	}

	// google analytics
	public boolean isReportToGoogleAnalytics() {
		return this.reportToGoogleAnalytics;
	}

	public void setReportToGoogleAnalytics(boolean value) {
		this.reportToGoogleAnalytics = value;
	}

	/**
	 * Returns the stored table itself, so changes made by the caller show up here.
	 */
	public Hashtable<String, String> getButtons() {
		return this.buttons;
	}

	public void setButtons(Hashtable<String, String> buttons) {
		this.buttons = buttons;
	}

	public String getDialogTitle() {
		return this.dialogTitle;
	}

	public void setDialogTitle(String title) {
		this.dialogTitle = title;
	}

}
