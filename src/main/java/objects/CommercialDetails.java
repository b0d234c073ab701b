/*
 * Mutable holder of one commercial item's texts, URLs, size, screen position and animation.
 */
package objects;

/**
 * One commercial-dot item: title, image, size, position on screen, the page it opens, its
 * impression URL and how it animates.
 */
public class CommercialDetails {

	/**
	 * How the item animates: not at all, or hidden while the content scrolls.
	 */
	public enum Animations {
		NONE,
		HIDE_WHEN_SCROLL
	}

	private String title;
	private String imageUrl;
	/**
	 * Width and height are 0 until set.
	 */
	private int width;
	private int height;
	/**
	 * Position is kept as free text; nothing here checks its values.
	 */
	private String position;
	private String pageUrl;
	private String impressionUrl;
	/**
	 * Defaults to NONE, so an item without a set animation stays still.
	 */
	private Animations animation = Animations.NONE;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getImpressionUrl() {
		return impressionUrl;
	}

	public void setImpressionUrl(String impressionUrl) {
		this.impressionUrl = impressionUrl;
	}

	public void setAnimation(Animations animation) {
		this.animation = animation;
	}
}
