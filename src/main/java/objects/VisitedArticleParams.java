/*
 * Holds the display settings used for visited articles: an active flag, a Position, a Mode, an
 * image URL with its alpha, sizes for big and small items, and a generic-picture flag. Fields
 * start inactive, at CENTER and READ_SIGN, with zero sizes and an empty URL. Setters store
 * whatever they are given, without checks.
 */
package objects;

public class VisitedArticleParams {
	/**
	 * Starts false, and its setter is named setIsActive rather than setActive.
	 */
	private boolean isActive =false;
	private Position position=Position.CENTER;
	private Mode mode=Mode.READ_SIGN;
	/**
	 * Starts at 0 and is never clamped, so any float, including one outside 0 to 1, is kept as
	 * given.
	 */
	private float imageAlpah=0;
	/**
	 * An empty string rather than null by default, so getImageUrl returns non-null until a caller
	 * sets null.
	 */
	private String imageUrl="";
	private int bigItemWidth=0;
	private int bigItemHeight=0;
	private int smallItemWidth=0;
	private int smallItemHeight=0;
	private boolean enableGenericPic=false;
	
	public boolean isActive() {
		return isActive;
	}

	public void setIsActive(boolean isActive) {
		this.isActive = isActive;
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public float getImageAlpah() {
		return imageAlpah;
	}

	public void setImageAlpah(float imageAlpah) {
		this.imageAlpah = imageAlpah;
	}


	public int getBigItemWidth() {
		return bigItemWidth;
	}

	public void setBigItemWidth(int bigItemWidth) {
		this.bigItemWidth = bigItemWidth;
	}

	public int getBigItemHeight() {
		return bigItemHeight;
	}

	public void setBigItemHeight(int bigItemHeight) {
		this.bigItemHeight = bigItemHeight;
	}

	public int getSmallItemWidth() {
		return smallItemWidth;
	}

	public void setSmallItemWidth(int smallItemWidth) {
		this.smallItemWidth = smallItemWidth;
	}

	public int getSmallItemHeight() {
		return smallItemHeight;
	}

	public void setSmallItemHeight(int smallItemHeight) {
		this.smallItemHeight = smallItemHeight;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isEnableGenericPic() {
		return enableGenericPic;
	}

	public void setEnableGenericPic(boolean enableGenericPic) {
		this.enableGenericPic = enableGenericPic;
	}

	/**
	 * These nested enums fix the choices for placement and mode; the fields above default to
	 * CENTER and READ_SIGN.
	 */
	public static enum Position {TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT,CENTER}
	public static enum Mode {READ_SIGN,GRAY_SCALE}
}
