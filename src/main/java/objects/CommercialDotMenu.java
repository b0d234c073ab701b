/*
 * Extends the commercial window base with a list of commercial items and a separate list of URL
 * strings, both stored as given with no check that their sizes match.
 */
package objects;

import java.util.ArrayList;

public class CommercialDotMenu extends BaseCommercialMode {

	private ArrayList<CommercialDetails> commercialItems;
	private ArrayList<String> commercialItemsUrls;

	public ArrayList<CommercialDetails> getCommercialItems() {
		return this.commercialItems;
	}

	public void setCommercialItems(ArrayList<CommercialDetails> commercialItems) {
		this.commercialItems = commercialItems;
	}

	public ArrayList<String> getCommercialItemsUrls() {
		return commercialItemsUrls;
	}

	public void setCommercialItemsUrls(ArrayList<String> commercialItemsUrls) {
		this.commercialItemsUrls = commercialItemsUrls;
	}
}
