/*
 * Tests search started from the lobby's side menu. search() launches the app, opens the menu,
 * types a term and taps its search button, then returns the SearchActivity that opens. Results are
 * read from the list adapter's XmlHashtable items, told apart by their keys, and are tapped
 * through the list to check where each leads. The empty-term case starts SearchActivity directly
 * and checks that the server saw no search request.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import com.jalnovan.foodApp.R;
import standin.AppHost;
import standin.Servers;
import standin.StandInServer;
import stuff.Utils.XmlHashtable;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/** Search, from the side menu's search box, against the content server. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends OnDevice {
    /** The search screen for a term typed in the side menu's search box. */
    private SearchActivity search(String term) {
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        lobby.activity.findViewById(R.id.btnMenu).performClick();
        // The menu slides open, so time passes before its views are used.
        host.settle(400);
        ListView menu = lobby.activity.findViewById(R.id.sideMenuLayout).findViewById(R.id.ListView);
        ((EditText) menu.findViewById(R.id.searchHeaderEdit)).setText(term);
        menu.findViewById(R.id.searchHeaderBtnSearch).performClick();
        return host.await(SearchActivity.class);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int p = 0; p < list.getCount(); p++) {
            XmlHashtable item = (XmlHashtable) list.getItemAtPosition(p);
            // Items with a search_app_list key are app results, listed by name with an app: prefix
            // so they can't clash with a recipe title; the others are listed by title.
            titles.add(item.containsKey("search_app_list") ? "app:" + item.getString("name") : item.getString("title"));
        }
        return titles;
    }

    private void tap(ListView list, int p) {
        // Scrolls to the item first because getChildAt counts only visible rows. For example,
        // position 7 with 5 as the first visible row is child 2.
        list.setSelection(p);
        host.settle(300);
        list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, 0);
        host.settle(300);
    }

    @Test
    public void aTermListsTheMatchingRecipesAndAppsAndAResultOpensItsScreen() {
        SearchActivity screen = search("עוג");
        ListView list = screen.findViewById(R.id.searchListView);
        host.runUntil(() -> list.getAdapter() != null);
        List<String> titles = titles(list);
        assertTrue(titles.containsAll(List.of("עוגת שוקולד נימוחה", "פאי לימון", "עוגת גבינה אפויה", "app:טיימר למטבח")));
        // A recipe that does not contain the typed term must not be listed.
        assertTrue(!titles.contains("שקשוקה ביתית"));
        tap(list, titles.indexOf("פאי לימון"));
        assertEquals("http://www.foodsite.example/recipes/lemon-pie", host.await(ArticleViewer.class).getArticleUrl());
        host.backTo(screen);
        tap(list, titles.indexOf("app:טיימר למטבח"));
        // An app result opens its store page outside the app rather than a screen inside it.
        assertEquals("market://details?id=example.kitchen.timer", host.handedOut(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void aTermWithoutResultsShowsTheNoResultTextAndAnEmptyTermSearchesNothing() {
        SearchActivity screen = search("פיצה");
        View none = screen.findViewById(R.id.noResultContainer);
        // The no-result view appears only after the server has answered, so the test waits for it.
        host.runUntil(() -> none.getVisibility() == View.VISIBLE);
        assertTrue(AppHost.texts(none).contains("לא נמצאו מתכונים\"פיצה\""));
        host.close();
        StandInServer server = Servers.start();
        // The request log is cleared so that only requests made after the empty-term screen starts
        // are checked.
        server.clearRequests();
        screen = (SearchActivity) host.start(new Intent(app, SearchActivity.class).putExtra("search-string", ""));
        host.settle(1000);
        for (StandInServer.Request r : server.getRequests()) assertTrue(!r.path.equals("/mobile/search"));
        // With no search made, the no-result view stays gone rather than claiming nothing was
        // found.
        assertEquals(View.GONE, screen.findViewById(R.id.noResultContainer).getVisibility());
    }
}
