package objects;

/**
 * The lobby's "first report" strip: title, text, the "more details" text and when it was
 * created (milliseconds).
 */
public class FirstReportDetails {
	private String title;
	private String text;
	private String moreDetailsText;
	private long creationTime;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getMoreDetailsText() {
		return moreDetailsText;
	}

	public void setMoreDetailsText(String moreDetailsText) {
		this.moreDetailsText = moreDetailsText;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
}
