package objects;

import java.io.Serializable;

/**
 * One image of the light box: its place in the gallery, the image for each orientation, caption
 * and credit. The list of these is kept in the activity's saved state.
 */
public class LightBoxData implements Serializable {
	private static final long serialVersionUID = 1L;

	private int index;
	private String portraitImageUrl;
	private String landscapeImageUrl;
	private String caption;
	private String photoCredit;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getPortraitImageUrl() {
		return portraitImageUrl;
	}

	public void setPortraitImageUrl(String portraitImageUrl) {
		this.portraitImageUrl = portraitImageUrl;
	}

	public String getLandscapeImageUrl() {
		return landscapeImageUrl;
	}

	public void setLandscapeImageUrl(String landscapeImageUrl) {
		this.landscapeImageUrl = landscapeImageUrl;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getPhotoCredit() {
		return photoCredit;
	}

	public void setPhotoCredit(String photoCredit) {
		this.photoCredit = photoCredit;
	}
}
