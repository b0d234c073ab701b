package objects;

/**
 * The lobby's monster banner from the configuration: after how many items it shows, its size and
 * its page.
 */
public class MonsterBannerDetails {
	private int displayAfterXItems;
	private int bannerWidth;
	private int bannerHeight;
	private String bannerUrl;

	public int getDisplayAfterXItems() {
		return displayAfterXItems;
	}

	public void setDisplayAfterXItems(int displayAfterXItems) {
		this.displayAfterXItems = displayAfterXItems;
	}

	public int getBannerWidth() {
		return bannerWidth;
	}

	public void setBannerWidth(int bannerWidth) {
		this.bannerWidth = bannerWidth;
	}

	public int getBannerHeight() {
		return bannerHeight;
	}

	public void setBannerHeight(int bannerHeight) {
		this.bannerHeight = bannerHeight;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}
}
