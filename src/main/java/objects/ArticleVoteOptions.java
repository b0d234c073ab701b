package objects;

import java.io.Serializable;

/**
 * One option of an article vote: its id, title, place, result text and rate colour. The option
 * the user chose is kept in a file, so it is Serializable.
 */
public class ArticleVoteOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private int index;
	private String result;
	private String rateBgColor;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getRateBgColor() {
		return rateBgColor;
	}

	public void setRateBgColor(String rateBgColor) {
		this.rateBgColor = rateBgColor;
	}
}
