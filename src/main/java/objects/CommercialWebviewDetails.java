/*
 * Style settings for a commercial web view: background color, opacity and left-right, top and
 * bottom margins.
 */
package objects;

public class CommercialWebviewDetails {
	private String bgColor;
	private Float bgOpacity;
	/**
	 * Boxed types, so each value is null until set; callers must check for null before unboxing to
	 * int or float.
	 */
	private Integer marginLeftRight, marginTop, marginBottom;

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public Float getBgOpacity() {
		return bgOpacity;
	}

	public void setBgOpacity(Float bgOpacity) {
		this.bgOpacity = bgOpacity;
	}

	public Integer getMarginLeftRight() {
		return marginLeftRight;
	}

	public void setMarginLeftRight(Integer marginLeftRight) {
		this.marginLeftRight = marginLeftRight;
	}

	public Integer getMarginTop() {
		return marginTop;
	}

	public void setMarginTop(Integer marginTop) {
		this.marginTop = marginTop;
	}

	public Integer getMarginBottom() {
		return marginBottom;
	}

	public void setMarginBottom(Integer marginBottom) {
		this.marginBottom = marginBottom;
	}
}
