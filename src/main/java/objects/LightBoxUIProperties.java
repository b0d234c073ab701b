/*
 * Mutable light-box layout: four margins, an ad interval and two ordered lists of image size
 * names, one per orientation.
 */
package objects;

import java.util.ArrayList;

/**
 * Light box layout from the configuration: margins, ad frequency, and the image size names to
 * try, in order, for each orientation.
 */
public class LightBoxUIProperties {
	/**
	 * Margins are plain ints, 0 until set; no unit is fixed here.
	 */
	private int marginTop;
	private int marginBottom;
	private int marginLeft;
	private int marginRight;
	/**
	 * 0 until set.
	 */
	private int showAdEveryXImages;
	/**
	 * Both lists are final, start empty and have no setter; callers fill them through the returned
	 * reference, and their order is the order sizes are tried.
	 */
	private final ArrayList<String> landscapeImageSize = new ArrayList<String>();
	private final ArrayList<String> portrateImageSize = new ArrayList<String>();

	public int getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	public int getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}

	public int getMarginLeft() {
		return marginLeft;
	}

	public void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	public int getMarginRight() {
		return marginRight;
	}

	public void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	public int getShowAdEveryXImages() {
		return showAdEveryXImages;
	}

	public void setShowAdEveryXImages(int showAdEveryXImages) {
		this.showAdEveryXImages = showAdEveryXImages;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getLandscapeImageSize() {
		return landscapeImageSize;
	}

	public ArrayList<String> getPortrateImageSize() {
		return portrateImageSize;
	}
}
