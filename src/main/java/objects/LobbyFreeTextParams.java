/*
 * Groups the font types, sizes and color for free text, along with an optional JSON override. It
 * only stores values; fields start as null or 0.
 */
package objects;

import org.json.JSONObject;

public class LobbyFreeTextParams {
	private	String			titleFontType;
	private String			subtitleFontType;
	private int titleSize;
	private int subtitleSize;
	/**
	 * Kept as the very JSONObject the caller passes, so later edits to that object show through
	 * getFreeTextOverride.
	 */
	private	JSONObject		freeTextOverride;
	private String freeTextColor;
		
	
	public String getTitleFontType() {
		return titleFontType;
	}
	public void setTitleFontType(String titleFontType) {
		this.titleFontType = titleFontType;
	}
	public String getSubtitleFontType() {
		return subtitleFontType;
	}
	public void setSubtitleFontType(String subtitleFontType) {
		this.subtitleFontType = subtitleFontType;
	}
	public int getTitleSize() {
		return titleSize;
	}
	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}
	public int getSubtitleSize() {
		return subtitleSize;
	}
	public void setSubtitleSize(int subtitleSize) {
		this.subtitleSize = subtitleSize;
	}
	public JSONObject getFreeTextOverride ()
	{
		return freeTextOverride;
	}
	public void setFreeTextOverride (JSONObject freeTextOverride){
		this.freeTextOverride = freeTextOverride;
	}
	public String getFreeTextColor() {
		return freeTextColor;
	}
	public void setFreeTextColor(String freeTextColor) {
		this.freeTextColor = freeTextColor;
	}

}
