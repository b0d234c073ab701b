package stuff.Video;

/**
 * A live channel of the player's channel strip: the page that plays it and its picture.
 */
public class LiveChannel {
	private final String url;
	private final String picUrl;

	public LiveChannel(String url, String picUrl) {
		this.url = url;
		this.picUrl = picUrl;
	}

	public String getUrl() {
		return url;
	}

	public String getPicUrl() {
		return picUrl;
	}
}
