/*
 * Serializable bundle of what an article screen needs: URL, guid, ad data, a video flag and
 * whether the screen stays on.
 */
package objects;

import java.io.Serializable;

/**
 * What the article screen opens: it travels to ArticleViewer as the "article-data" extra.
 */
public class ArticleData implements Serializable {
	/**
	 * Explicit version id for Java serialization.
	 */
	private static final long serialVersionUID = 1L;

	private String url;
	private String guid;
	private String adData;
	/**
	 * Boxed, so null means unset and is distinct from false; keepScreenOn is primitive and
	 * defaults to false.
	 */
	private Boolean video;
	private boolean keepScreenOn;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getAdData() {
		return adData;
	}

	public void setAdData(String adData) {
		this.adData = adData;
	}

	public Boolean getVideo() {
		return video;
	}

	public void setVideo(Boolean video) {
		this.video = video;
	}

	public boolean isKeepScreenOn() {
		return keepScreenOn;
	}

	public void setKeepScreenOn(boolean keepScreenOn) {
		this.keepScreenOn = keepScreenOn;
	}
}
