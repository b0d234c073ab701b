/*
 * Holds favorites feature configuration: an enable flag, four UI text strings and an image URL
 * string.
 */
package objects;

public class FavoritesProperties {
	/**
	 * Favorites stay off until setEnableFavorites(true) is called.
	 */
	private boolean enableFavorites = false;
	/**
	 * The add and delete-all texts default to empty strings, while the image URL starts null, so
	 * its getter can return null.
	 */
	private String addArticleToFavoritesListText = "", deleteAllFavoritesText = "", noRecipeExistInListImageUrl ;
	/**
	 * No initializer, so getUndoRemoveText returns null until a setter runs, unlike the remove
	 * text below, which starts empty.
	 */
	private String undoRemoveText;
	private String removeArticleFromFavoritesListText = "";

	public boolean isEnableFavorites() {
		return enableFavorites;
	}

	public void setEnableFavorites(boolean enableFavorites) {
		this.enableFavorites = enableFavorites;
	}

	public String getAddArticleToFavoritesListText() {
		return addArticleToFavoritesListText;
	}

	public void setAddArticleToFavoritesListText(String addArticleToFavoritesListText) {
		this.addArticleToFavoritesListText = addArticleToFavoritesListText;

	}

	public String getDeleteAllFavoritesText() {
		return deleteAllFavoritesText;
	}

	public void setDeleteAllFavoritesText(String deleteAllFavoritesText) {
		this.deleteAllFavoritesText = deleteAllFavoritesText;
	}

	public String getNoRecipeExistInListImageUrl() {
		return noRecipeExistInListImageUrl;
	}

	public void setNoRecipeExistInListImageUrl(String noRecipeExistInListImageUrl) {
		this.noRecipeExistInListImageUrl = noRecipeExistInListImageUrl;
	}

	public String getUndoRemoveText() {
		return undoRemoveText;
	}

	public void setUndoRemoveText(String undoRemoveText) {
		this.undoRemoveText = undoRemoveText;
	}

	public String getRemoveArticleFromFavoritesListText() {
		return removeArticleFromFavoritesListText;
	}

	public void setRemoveArticleFromFavoritesListText(String removeArticleFromFavoritesListText) {
		this.removeArticleFromFavoritesListText = removeArticleFromFavoritesListText;
	}
}
