/*
 * Plain mutable holder of one article vote: its texts, type, background colour, options and the
 * last option the user picked, all null until set.
 */
package objects;

import java.util.ArrayList;

/**
 * An article vote: id, title, description, type, background colour, its options and the option
 * the user chose last.
 */
public class ArticleVoteDetails {
	private String id;
	private String title;
	private String voteDescription;
	private String voteType;
	/**
	 * The colour is kept as text and not parsed here.
	 */
	private String bgColor;
	/**
	 * The getter hands back the stored list itself, so changes made through it show here.
	 */
	private ArrayList<ArticleVoteOptions> options;
	/**
	 * Held as its own reference, apart from the options list.
	 */
	private ArticleVoteOptions lastSelectedOption;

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

	public String getVoteDescription() {
		return voteDescription;
	}

	public void setVoteDescription(String voteDescription) {
		this.voteDescription = voteDescription;
	}

	public String getVoteType() {
		return voteType;
	}

	public void setVoteType(String voteType) {
		this.voteType = voteType;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public ArrayList<ArticleVoteOptions> getOptions() {
		return options;
	}

	public void setOptions(ArrayList<ArticleVoteOptions> options) {
		this.options = options;
	}

	public ArticleVoteOptions getLastSelectedOption() {
		return lastSelectedOption;
	}

	public void setLastSelectedOption(ArticleVoteOptions lastSelectedOption) {
		this.lastSelectedOption = lastSelectedOption;
	}
}
