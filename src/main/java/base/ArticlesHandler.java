/*
 * Keeps the user's favorite, read and removed article lists in one static SavedArticles object,
 * saved to a private file and, for favorites, mirrored to a remote service keyed by device id.
 * loadSavedArticlesFromFile must run first, because it sets the shared context and the holder that
 * the other methods use. Adding an id first stores a placeholder Object under it, then fetches the
 * article's XML, replaces the placeholder with the parsed item, writes the file and calls the
 * listener. A failed or empty fetch removes the id again. Server calls ignore their responses.
 */
package base;

import android.content.Context;
import android.util.Log;

import infra.ConfigDataMakoMobile;
import infra.DataParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import objects.SavedArticles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stuff.Utils.AsyncHTTPJSONResponseHandler;
import stuff.Utils.AsyncHTTPStringResponseHandler;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.OrderedHashTable;
import stuff.Utils.Utils;
import stuff.Utils.XmlHashtable;

public class ArticlesHandler {

    /**
     * Name of the file that holds the whole serialized SavedArticles object, with all three lists,
     * written by saveArticlesInFile and read back when loading.
     */
    public static final String FILE_NAME_SAVED_ARTICLES = "saved_articles";
    /**
     * Shared holder of the three lists; it stays null until loadSavedArticlesFromFile runs, so the
     * other methods depend on that call having happened.
     */
    private static SavedArticles sSavedArticles;
    /**
     * Set by loadSavedArticlesFromFile and used later by file writes and async requests, including
     * those started from callbacks.
     */
    private static Context context;

    private static void saveFavoritesToServer(XmlHashtable articleDataFromService) {
        String url = ConfigDataMakoMobile.getTagInGroup("sources", "add_favorite_item");
        if (url != null) {
            try {
                url = url.replace("%TITLE%", encode(articleDataFromService.containsKey("Title") ? articleDataFromService.getString("Title") : articleDataFromService.getString("recipeTitle")));
                url = url.replace("%SUBTITLE%", encode(articleDataFromService.getString("recipeSubTitle")));
                url = url.replace("%IMAGE_URL%", encode(articleDataFromService.containsKey("image/@src") ? articleDataFromService.getString("image/@src") : articleDataFromService.getString("Image")));
                url = url.replace("%IMAGE_URL%", encode(articleDataFromService.containsKey("image/@src") ? articleDataFromService.getString("image/@src") : articleDataFromService.getString("Image")));
                url = url.replace("%DURATION%", encode(articleDataFromService.getString("recipeTitle")));
                url = url.replace("%URL%", encode(articleDataFromService.getString("url")));
                url = url.replace("%AUTHOR%", articleDataFromService.containsKey("writer/@name") ? encode(articleDataFromService.getString("writer/@name")) : "");
                url = url.replace("%PREPPER_TIME%", articleDataFromService.containsKey("preparationTime") ? encode(articleDataFromService.getString("preparationTime")) : "");
                url = url.replace("%DIFFICULTY%", articleDataFromService.containsKey("difficultyLevel") ? encode(articleDataFromService.getString("difficultyLevel")) : "");
                url = url.replace("%VCM_ID%", articleDataFromService.getString("id"));
                url = url.replace("%DEVICE_ID%", DictionaryUtils.getValue("%DEVICE_ID%"));
            } catch (Exception e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
        Log.i("SAVED_ARTICLES", "saving to server: " + url);
        Utils.getStringAsync(url, context, false, new AsyncHTTPStringResponseHandler() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(String message) {
            }
        });
    }

    /**
     * Returns the UTF-8 form encoding, so "a b&c" becomes "a+b%26c", and null becomes "". UTF-8 is
     * a charset every Java platform supports, so the catch path is not expected to run.
     */
    private static String encode(String string) {
        try {
            if (string == null) {
                return "";
            }
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
        return "";
    }

    /**
     * Stores context for all later file and network calls. If no articles are held yet, reads
     * them from the file saveArticlesInFile writes, or starts with an empty set when there is
     * none. For the food app it then syncs favorites with the server, and on request failure the
     * local list stays as it is.
     */
    public static void loadSavedArticlesFromFile(final Context context) {
        // Stored before anything else because the file writes and request callbacks below read the
        // static field.
        ArticlesHandler.context = context;
        // The file is read only on the first call; later calls keep the in-memory lists, which
        // every change already writes back to the file.
        if (sSavedArticles == null) sSavedArticles = (SavedArticles) Utils.readObjectFromFile(context, FILE_NAME_SAVED_ARTICLES);
        if (sSavedArticles == null) {
            Log.i("SAVED_ARTICLES", "Read file returned null");
            sSavedArticles = new SavedArticles();
        }
        Log.i("SAVED_ARTICLES", "Number of favorites: " + sSavedArticles.getFavoriteArticles().size());
        // Favorites are synced with the server only in the food app; other apps rely on the file
        // alone.
        if (App.sIsFoodApp) {
            String requestUrl = ConfigDataMakoMobile.getTagInGroup("sources", "get_favorite_items");
            requestUrl = requestUrl.replace("%DEVICE_ID%", DictionaryUtils.getValue("%DEVICE_ID%"));
            Log.i("SAVED_ARTICLES", "requesting server favorites: " + requestUrl);
            Utils.getJSONObjectAsync(requestUrl, context, true, new AsyncHTTPJSONResponseHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        // A response without a "favorites" array throws here, which is logged and
                        // leaves the local lists untouched.
                        JSONArray serverFavorites = result.getJSONArray("favorites");

                        OrderedHashTable localFavoritesList = sSavedArticles.getFavoriteArticles();
                        // On the first sync for this device, local favorites whose data has
                        // arrived (XmlHashtable, not a pending placeholder) are uploaded, the flag
                        // is set, and then server ids are merged in. Ids already held locally are
                        // skipped by downloadArticleDataFromServiceAndSaveInFile.
                        if (Utils.isFirstTimeFavoritesTransferToServer(context)) {
                            for (int i = 0; i < localFavoritesList.size(); i++) {
                                if (localFavoritesList.getElementByIndex(i) instanceof XmlHashtable)
                                saveFavoritesToServer((XmlHashtable) localFavoritesList.getElementByIndex(i));
                            }
                            Utils.setFirstTimeFavoritesTransferToServer(context);
                            addAllFavoritesFromServerToLocal(serverFavorites);
                        } else {
                            // On later syncs the server decides: local favorites are cleared and
                            // rebuilt from the server ids, each article downloaded again.
                            removeAllFavoritesFromLocalOnly();
                            addAllFavoritesFromServerToLocal(serverFavorites);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        MakoLogger.error("ERROR", e.getMessage());
                    }
                }

                @Override
                public void onFailure(String message) {

                }
            });
        }
    }

    /**
     * Writes the whole holder, so a change to any one list also persists pending changes to the
     * others.
     */
    private static void saveArticlesInFile(Context context) {
        Utils.saveObjectToFile(context, FILE_NAME_SAVED_ARTICLES, sSavedArticles);
    }

    /**
     * Read marks are kept only while the visited-article feature is active, and they are never
     * sent to the server.
     */
    public static void addArticleToReadList(String id, SaveArticleListener listener) {
        if (id != null && isReadTeezerActive()) {
            OrderedHashTable readList = sSavedArticles.getReadArticles();
            downloadArticleDataFromServiceAndSaveInFile(readList, false, id, listener);
        }
    }

    /**
     * While the read feature is active, the id is also taken off the read list, so an article is
     * not both read and removed. That removal reaches the file with the next write.
     */
    public static void addArticleToRemovedList(String id, SaveArticleListener listener) {
        if (id != null && isTeezerLongPressActive()) {
            OrderedHashTable removeList = sSavedArticles.getRemovedArticles();
            if (isArticleInReadList(id)) {
                sSavedArticles.getReadArticles().remove(id);
            }
            downloadArticleDataFromServiceAndSaveInFile(removeList, false, id, listener);
        }
    }

    /**
     * Each server item's "vcmId" is added with addToServer false, so it is not sent back to the
     * server. An item that fails to parse is logged and skipped while the loop continues.
     */
    private static void addAllFavoritesFromServerToLocal(JSONArray serverFavorites) {
        for (int i = 0; i < serverFavorites.length(); i++) {
            try {
                JSONObject spItem = serverFavorites.getJSONObject(i);
                addArticleToFavoriteList(false, spItem.getString("vcmId"), false, new SaveArticleListener() {
                    @Override
                    public void onArticleSaved() {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                MakoLogger.error("ERROR", e.getMessage());
            }
        }
    }

    /**
     * Clears favorites on this device only, with no server request. The count is taken once and
     * the key at index 0 is removed each time, so the loop never relies on indices that shift as
     * the table shrinks.
     */
    private static void removeAllFavoritesFromLocalOnly() {
        OrderedHashTable favoritesList = sSavedArticles.getFavoriteArticles();
        if (favoritesList != null) {
            int sizeLength = favoritesList.size();
            for (int i = 0; i < sizeLength; i++) {
                String id = (String) favoritesList.getKeyByIndex(0);
                favoritesList.remove(id);
            }
            saveArticlesInFile(context);
        }
    }

    /**
     * With swipeSort, a new id on a non-empty list goes to the front: [a,b] plus c gives [c,a,b],
     * with no cache trim. Otherwise the id is appended, and with a limit of 2 the list [a,b] plus
     * c becomes [b,c].
     */
    public static void addArticleToFavoriteList(boolean swipeSort, String id, boolean addToServer, SaveArticleListener listener) {
        if (id != null) {
            OrderedHashTable favoritesList = sSavedArticles.getFavoriteArticles();
            if (swipeSort) {
                if (favoritesList.size() > 0 && !favoritesList.containsKey(id)) {
                    favoritesList.putByIndex(0, id, new Object());
                    downloadArticleDataFromService(favoritesList, addToServer, id, listener);
                    return;
                }
            }
            downloadArticleDataFromServiceAndSaveInFile(favoritesList, addToServer, id, listener);
        }
    }

    /**
     * The local removal is written at once, then the server is told. Both happen even if the id
     * was not a favorite.
     */
    public static void removeArticleFromFavoriteList(String id) {
        if (id != null) {
            OrderedHashTable favoritesList = sSavedArticles.getFavoriteArticles();
            if (isArticleInFavoriteList(id)) {
                favoritesList.remove(id);
            }
            saveArticlesInFile(context);
            String url = ConfigDataMakoMobile.getTagInGroup("sources", "remove_favorite_item");
            url = url.replace("%VCM_ID%", id);
            url = url.replace("%DEVICE_ID%", DictionaryUtils.getValue("%DEVICE_ID%"));
            Utils.getStringAsync(url, context, false, new AsyncHTTPStringResponseHandler() {
                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onFailure(String message) {
                }
            });
        }
    }

    /**
     * Clears local favorites and writes the file, then asks the server to drop every favorite for
     * this device.
     */
    public static void removeAllArticlesFromFavoriteList() {
        OrderedHashTable favoritesList = sSavedArticles.getFavoriteArticles();
        if (favoritesList != null) {
            int sizeLength = favoritesList.size();
            for (int i = 0; i < sizeLength; i++) {
                String id = (String) favoritesList.getKeyByIndex(0);
                favoritesList.remove(id);
            }
            saveArticlesInFile(context);
        }
        String url = ConfigDataMakoMobile.getTagInGroup("sources", "remove_all_favorite_items");
        url = url.replace("%DEVICE_ID%", DictionaryUtils.getValue("%DEVICE_ID%"));
        Utils.getStringAsync(url, context, false, new AsyncHTTPStringResponseHandler() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailure(String message) {
            }
        });

    }

    /**
     * Returns false while the read feature is inactive, even if the stored list holds the id.
     */
    public static boolean isArticleInReadList(String id) {
        if (id != null && isReadTeezerActive()) {
            OrderedHashTable readList = sSavedArticles.getReadArticles();
            return readList.containsKey(id);
        }
        return false;
    }

    public static boolean isArticleInRemovedList(String id) {
        if (id != null && isTeezerLongPressActive()) {
            OrderedHashTable removeList = sSavedArticles.getRemovedArticles();
            return removeList.containsKey(id);
        }
        return false;
    }

    /**
     * Returns true while a download is still pending, because the placeholder already holds the
     * key.
     */
    public static boolean isArticleInFavoriteList(String id) {
        if (id != null) {
            OrderedHashTable favoritesList = sSavedArticles.getFavoriteArticles();
            return favoritesList.containsKey(id);
        }
        return false;
    }

    /**
     * Ids already in the list are ignored. That includes ids still downloading, so a repeated tap
     * does not start a second request.
     */
    private static void downloadArticleDataFromServiceAndSaveInFile(OrderedHashTable savedList, boolean addToServer, String id, SaveArticleListener listener) {
        if (id != null && !savedList.containsKey(id)) {
            if (App.sArticleLongPressDialogParams != null) {
                // when the cache is full, drop the entry at index 0
                if (savedList.size() >= App.sArticleLongPressDialogParams.getMaxCacheItems()) {
                    savedList.removeElementByIndex(0);
                }
            }
			// Placeholder value; downloadArticleDataFromService replaces it with the parsed item
			// or removes the key.
			savedList.put(id, new Object());
			downloadArticleDataFromService(savedList, addToServer, id, listener);
		}
	}

    /**
     * Long-press removal is enabled only when its dialog parameters exist and report active.
     */
    public static boolean isTeezerLongPressActive() {
        return App.sArticleLongPressDialogParams != null && App.sArticleLongPressDialogParams.isActive();
    }

    /**
     * Read tracking is enabled only when the visited-article parameters exist and report active.
     */
    public static boolean isReadTeezerActive() {
        return App.sVisitedArticleParams != null && App.sVisitedArticleParams.isActive();
    }

    /**
     * Returns only entries whose data has arrived. A pending placeholder Object fails the cast and
     * is skipped. Returns null before any lists are loaded.
     */
    public static ArrayList<XmlHashtable> getFavoritesList() {
        if (sSavedArticles != null && sSavedArticles.getFavoriteArticles() != null) {
            ArrayList<XmlHashtable> list = new ArrayList<>();
            for (int i = 0; i < sSavedArticles.getFavoriteArticles().size(); i++) {
                try {
                    list.add((XmlHashtable) sSavedArticles.getFavoriteArticles().getElementByIndex(i));
                } catch (Exception e) {
                    continue;
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Fetches the article by id from the "article-data-service" template and parses its
     * ContentItem. Every outcome that does not save the item removes the id from savedList.
     */
    private static void downloadArticleDataFromService(final OrderedHashTable savedList, final boolean addToServer, final String id, final SaveArticleListener listener) {
        String articleUrl = ConfigDataMakoMobile.getTagInGroup("sources", "article-data-service");
        if (articleUrl != null && id != null) {
            articleUrl = articleUrl.replace("%CONTENT_ITEM_ID%", id);
            Utils.getStringAsync(articleUrl, context, false, new AsyncHTTPStringResponseHandler() {
                @Override
                public void onSuccess(String result) {
                    XmlHashtable contentItem = new DataParser(result).getItemByXPath("//ContentItem");
                    // An item without an id is discarded, and removing the placeholder lets the
                    // same id be added again later.
                    if (contentItem == null || !contentItem.containsKey("id")) {
                        savedList.remove(id);
                        return;
                    }
                    if (contentItem != null) {
                        if (contentItem.containsKey("id")) {
                            // Copies "mainTitle" into "Title" when neither title key exists, so
                            // saveFavoritesToServer finds a title.
                            if (!contentItem.containsKey("Title") && !contentItem.containsKey("recipeTitle")) {
                                contentItem.put("Title", contentItem.getString("mainTitle"));
                            }
                            if (contentItem.containsKey("preparationTime")) {
                                // The preparation time is also stored under "totalCookingTime".
                                contentItem.put("totalCookingTime", contentItem.getString("preparationTime"));
                            }
                            // With no image key, the same response is searched for MainPicture.
                            // Failing that, an attached video's item is fetched and its picture is
                            // used.
                            if (!contentItem.containsKey("image/@src") && !contentItem.containsKey("Image")) {
                                XmlHashtable pictureData = new DataParser(result).getItemByXPath("//MainPicture");
                                if (pictureData == null && contentItem.getString("video/@vcmId") != null) {
                                    // no picture in the article, take it from the attached video item
                                    String videoId = contentItem.getString("video/@vcmId");
                                    String url = ConfigDataMakoMobile.getTagInGroup("sources", "article-data-service");
                                    url = url.replace("%CONTENT_ITEM_ID%", videoId);
                                    final XmlHashtable finalContentItem = contentItem;
                                    Utils.getStringAsync(url, context, false, new AsyncHTTPStringResponseHandler() {
                                        @Override
                                        public void onSuccess(String result) {
                                            // The video path saves only when the video has a
                                            // usable picture. Otherwise the id is removed and the
                                            // listener is not called.
                                            if (getImageUrlFromService(result) != null) {
                                                finalContentItem.put("Image", getImageUrlFromService(result));
                                                savedList.put(finalContentItem.getString("id"), finalContentItem);
                                                saveArticlesInFile(context);
                                                if (listener != null) {
                                                    listener.onArticleSaved();
                                                }
                                                if (addToServer) {
                                                    saveFavoritesToServer(finalContentItem);
                                                }
                                            } else {
                                                savedList.remove(id);
                                            }
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            savedList.remove(id);
                                        }
                                    });
                                    // Return here, because saving happens in the nested callback.
                                    return;
                                } else {
                                    // If the article's own picture has no non-empty size, the item
                                    // is still saved, without "Image".
                                    if (getImageUrlFromService(result) != null) {
                                        contentItem.put("Image", getImageUrlFromService(result));
                                    }
                                }
                                savedList.put(contentItem.getString("id"), contentItem);
                                saveArticlesInFile(context);
                                if (addToServer) {
                                    saveFavoritesToServer(contentItem);
                                }
                                if (listener != null) {
                                    listener.onArticleSaved();
                                }
                            } else {
                                // The item already has an image key, so it is saved as is.
                                savedList.put(contentItem.getString("id"), contentItem);
                                saveArticlesInFile(context);
                                if (addToServer) {
                                    saveFavoritesToServer(contentItem);
                                }
                                if (listener != null) {
                                    listener.onArticleSaved();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String message) {
                    // On a network failure the placeholder is removed and the listener gets no
                    // callback.
                    savedList.remove(id);
                }
            });
        }
    }

    /**
     * Picks the largest non-empty size, checking 426X319, then 232X175, 139X80 and 82X62. For
     * example, an empty 426X319 and a set 232X175 return the 232X175 value. Returns null when
     * there is no MainPicture or every size is empty.
     */
    private static String getImageUrlFromService(String result) {
        XmlHashtable pictureData = new DataParser(result).getItemByXPath("//MainPicture");
        if (pictureData != null) {
            if (pictureData.containsKey("MainpictureImage426X319") && pictureData.getString("MainpictureImage426X319").length() > 0) {
                return pictureData.getString("MainpictureImage426X319");
            } else if (pictureData.containsKey("MainpictureImage232X175") && pictureData.getString("MainpictureImage232X175").length() > 0) {
                return pictureData.getString("MainpictureImage232X175");
            } else if (pictureData.containsKey("MainpictureImage139X80") && pictureData.getString("MainpictureImage139X80").length() > 0) {
                return pictureData.getString("MainpictureImage139X80");
            } else if (pictureData.containsKey("MainpictureImage82X62") && pictureData.getString("MainpictureImage82X62").length() > 0) {
                return pictureData.getString("MainpictureImage82X62");
            }
        }
        return null;
    }
}
