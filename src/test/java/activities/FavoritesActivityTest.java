/*
 * Drives the favourites screen through full app launches. Each test but the last seeds the server
 * with favourites for this device and relaunches the app so that the lobby loads them. It then
 * opens the screen from the side menu, taps rows and their buttons, and checks what the server
 * holds afterwards. startWithFavourites has to run before the server lookups, since it is what
 * sets the device field they key on. openFavourites waits for the loaded count before opening the
 * screen. The last test plants the older per-recipe preferences before the first launch and waits
 * for them to reach the server.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import com.jalnovan.foodApp.R;
import standin.AppHost;
import standin.Servers;
import stuff.Utils.DictionaryUtils;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/** "My recipes": the favourites kept on the server for this device, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest extends OnDevice {
    /**
     * Set only by startWithFavourites, after the first launch, and used by later server lookups,
     * so it is null until that helper has run.
     */
    private String device;

    /** The app started once (which gives the device its id), the server told of these favourites, then started again. */
    private LobbyScreen startWithFavourites(String... ids) {
        // The first launch comes before any seeding because the device id only exists once the app
        // has started, and the server's favourites are keyed by that id.
        host = AppHost.launch(null);
        LobbyScreen.start(host);
        device = DictionaryUtils.getValue("%DEVICE_ID%");
        Map<String, Map<String, String>> list = new LinkedHashMap<>();
        // LinkedHashMap keeps the ids in the order they were passed, so ("cheesecake", "soup")
        // reaches the server as two entries in that order, each carrying its own id under vcmId.
        for (String id : ids) list.put(id, Map.of("vcmId", id));
        Servers.services().favourites.put(device, list);
        // Closing and relaunching makes the new lobby fetch the list the server now holds; the
        // lobby of this second launch is the one returned.
        host.close();
        host = AppHost.launch(null);
        return LobbyScreen.start(host);
    }

    /** "My recipes" opened from the side menu, with its list. */
    private ListView openFavourites(LobbyScreen lobby, int count) {
        // Waits until the handler's list holds exactly count entries, so the menu never opens the
        // screen over a half-loaded list; passing a count that differs from the seeded one keeps
        // this wait from succeeding.
        host.runUntil(() -> base.ArticlesHandler.getFavoritesList().size() == count);
        lobby.menu("המתכונים שלי");
        FavoritesActivity favourites = host.await(FavoritesActivity.class);
        ListView list = favourites.findViewById(R.id.favorites_list);
        // Tests pick rows with getChildAt, which only sees laid-out rows, so the adapter, the item
        // count and the child count must all be present before returning.
        host.runUntil(() -> list.getAdapter() != null && list.getCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    @Test
    public void theListComesFromTheServerAndARecipeOpensAndShares() {
        ListView list = openFavourites(startWithFavourites("cheesecake", "soup"), 2);
        assertEquals(2, list.getCount());
        assertTrue(AppHost.texts(list).contains("עוגת גבינה אפויה"));
        View row = list.getChildAt(0);
        // The share buttons of a row only come into use after its closed share toggle is clicked,
        // so that click has to come before the whatsup_btn click.
        row.findViewById(R.id.share_btns_closed).performClick();
        row.findViewById(R.id.whatsup_btn).performClick();
        host.runUntil(() -> host.handedOut(Intent.ACTION_SEND) != null);
        assertTrue(host.handedOut(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT).contains("http://www.foodsite.example/recipes/"));
        row.performClick();
        assertTrue(host.await(ArticleViewer.class).getArticleUrl().startsWith("http://www.foodsite.example/recipes/"));
    }

    @Test
    public void oneIsRemovedWithUndoAndAllAreRemovedOnTheServer() {
        ListView list = openFavourites(startWithFavourites("cheesecake", "soup", "salad"), 3);
        FavoritesActivity favourites = (FavoritesActivity) host.top();
        View first = list.getChildAt(0), second = list.getChildAt(1);
        // removed, then brought back with undo: kept
        first.findViewById(R.id.favoriteBtn).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.undoRemoveBtn).getVisibility());
        first.findViewById(R.id.undoRemoveBtn).performClick();
        // removed: gone from the server once the screen is left for a recipe
        second.findViewById(R.id.favoriteBtn).performClick();
        // (the screen is only paused here: leaving it with back also destroys it, which cancels unsent requests)
        list.setSelection(2);
        host.settle(300);
        // setSelection may scroll the list, and child indexes only count visible rows, so the
        // third recipe's child index is 2 minus the first visible position; for example, with
        // position 1 first visible, the third recipe is child 1.
        list.getChildAt(2 - list.getFirstVisiblePosition()).performClick();
        host.await(ArticleViewer.class);
        // Three recipes were seeded, the first was removed and restored, and the second was
        // removed, so the server is expected to end with 3 - 1 = 2 ids.
        host.runUntil(() -> Servers.services().favouriteIds(device).size() == 2);
        // Goes back to the activity just below the favourites screen in the stack, which is the
        // lobby that opened it.
        host.backTo(host.activities.get(host.activities.indexOf(favourites) - 1));
        assertTrue(Servers.services().favouriteIds(device).contains("cheesecake"));
        // remove all, confirmed in its popup
        ListView again = openFavourites(LobbyScreen.start(host), 2);
        FavoritesActivity screen = (FavoritesActivity) host.top();
        screen.findViewById(R.id.deleteBtn).performClick();
        // The settle gives the remove-all popup time to show before its OK button is looked up in
        // the latest popup window.
        host.settle(300);
        org.robolectric.Shadows.shadowOf(app).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popupOkBtn).performClick();
        host.runUntil(() -> Servers.services().favouriteIds(device).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyListContainer).getVisibility());
        assertEquals(View.GONE, again.getVisibility());
    }

    @Test
    public void aRecipeRemovedHereAndAddedAgainOnItsPageStaysWhenTheListIsLeftAgain() {
        ListView list = openFavourites(startWithFavourites("cheesecake", "soup"), 2);
        FavoritesActivity favourites = (FavoritesActivity) host.top();
        // The id of the second favourite is taken from the handler's list so that it matches row
        // 1, which is tapped next.
        String id = base.ArticlesHandler.getFavoritesList().get(1).getString("id");
        list.getChildAt(1).findViewById(R.id.favoriteBtn).performClick();
        list.getChildAt(1).performClick();
        ArticleViewer article = host.await(ArticleViewer.class);
        host.runUntil(() -> !Servers.services().favouriteIds(device).contains(id));
        // The first WebView in the article's window is loaded, so the page's favourite button can
        // become visible and be used to add the recipe again.
        testsupport.Page.load(AppHost.collect(article.getWindow().getDecorView(), android.webkit.WebView.class, new java.util.ArrayList<>()).get(0));
        host.runUntil(() -> article.findViewById(R.id.favoriteBtn).getVisibility() == View.VISIBLE);
        article.findViewById(R.id.favoriteBtn).performClick();
        host.runUntil(() -> Servers.services().favouriteIds(device).contains(id));
        host.backTo(favourites);
        // Tapping a row leaves the list again, which is the moment the earlier removal would be
        // sent, and the settle after it gives any such request time to arrive.
        list.getChildAt(0).performClick();
        host.runUntil(() -> host.top() instanceof ArticleViewer && host.top() != article);
        host.settle(1000);
        assertTrue(Servers.services().favouriteIds(device).contains(id));
    }

    @Test
    public void favouritesSavedByAnEarlierVersionMoveToTheServerOnFirstUse() {
        // Stored count 1 with one favorites_0 file carrying a GUID and a title forms a single
        // favourite in the older preference layout, written before the app's first launch here.
        app.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putInt("count", 1).commit();
        SharedPreferences old = app.getSharedPreferences("favorites_0", Context.MODE_PRIVATE);
        old.edit().putString("_GUID", "lemon-pie").putString("_title", "פאי לימון").commit();
        host = AppHost.launch(null);
        LobbyScreen.start(host);
        // A local variable, because this test never runs startWithFavourites and the field stays
        // unset.
        String device = DictionaryUtils.getValue("%DEVICE_ID%");
        host.runUntil(() -> Servers.services().favouriteIds(device).contains("lemon-pie"));
    }
}
