/*
 * Mutable holder of the vote options' colours and a flag that turns the options on.
 */
package objects;

/**
 * Colours of the article vote options, and whether the vote is enabled, from the configuration.
 */
public class ArticleVoteOptionUIDetails {
	/**
	 * Colours stay as unparsed text and are null until set.
	 */
	private String bgColor;
	private String rateColor;
	private String titleColor;
	/**
	 * Primitive, so false until set.
	 */
	private boolean enableArticleVoteOptions;

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getRateColor() {
		return rateColor;
	}

	public void setRateColor(String rateColor) {
		this.rateColor = rateColor;
	}

	public String getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(String titleColor) {
		this.titleColor = titleColor;
	}

	public boolean isEnableArticleVoteOptions() {
		return enableArticleVoteOptions;
	}

	public void setEnableArticleVoteOptions(boolean enableArticleVoteOptions) {
		this.enableArticleVoteOptions = enableArticleVoteOptions;
	}
}
