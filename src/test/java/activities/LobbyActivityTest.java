/*
 * Checks the lobby's behaviour from a fresh app launch. It covers how the homepage and config
 * shape the groups and teasers, the switch to the JSON lobby service, and pull-to-refresh with the
 * new-content button. It also covers where a tap leads (a viewer, a browser or a channel lobby),
 * the long-press teaser dialog and the favourite button. Each test launches through start() and
 * checks results either on screen through LobbyScreen or among the requests the server has
 * recorded, matched by prefix in requested(). Server answers are changed with Configs.serve before
 * start() or with server.answer after it, so each test's order of these calls decides which load
 * sees which content.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import adapters.LobbyAdapter;
import com.jalnovan.foodApp.R;
import base.ArticlesHandler;
import standin.AppHost;
import standin.Servers;
import standin.StandInServer;
import testsupport.Configs;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/** The lobby's jobs, from the app's start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LobbyActivityTest extends OnDevice {
    /**
     * Path of the homepage feed; the refresh tests replace its answer with renamed versions.
     */
    private static final String HOME = "apps.example/mobile/lobby/ochelTov.xml";
    /**
     * One server per test instance: its recorded requests and changed answers belong to this test
     * alone.
     */
    private final StandInServer server = Servers.start();

    private LobbyScreen start() {
        host = AppHost.launch(null);
        return LobbyScreen.start(host);
    }

    /**
     * Rebuilds each recorded request as host plus path, adding "?" and the query only when there
     * is one, and matches the start. For example, a request to apps.example with path
     * /mobile/favorites/add and no query matches "apps.example/mobile/favorites/add", and an extra
     * query would still match.
     */
    private boolean requested(String hostAndPathPrefix) {
        for (StandInServer.Request r : server.getRequests()) {
            if ((r.host + r.path + (r.query == null ? "" : "?" + r.query)).startsWith(hostAndPathPrefix)) return true;
        }
        return false;
    }

    @Test
    public void theLobbyShowsTheHomepagesGroupsAndTeasersWithTheConfigsLayoutAndVirtualGroup() {
        LobbyScreen lobby = start();
        LobbyAdapter a = lobby.adapter();
        // The homepage's first group is expected at index 0.
        assertEquals(0, lobby.group("המומלצים"));
        // the virtual group from its feed goes right after the group it is attached to
        host.runUntil(() -> lobby.group("מתכונים לעונה") == 1);
        assertNotNull(lobby.find("מרק עדשים כתומות"));
        // layout overrides: the first teaser is big, the group has its header image; cakes scroll sideways
        int[] big = lobby.find("שקשוקה ביתית");
        assertEquals(LobbyAdapter.CHILD_TYPE_BIG, a.getChildType(big[0], big[1]));
        assertEquals("http://www.foodsite.example/images/header-featured.png", a.getGroup(0).getHeaderImageUrl());
        assertTrue(a.getGroup(lobby.group("עוגות")).isScrollable());
        assertTrue(AppHost.texts(lobby.show(big[0], big[1])).contains("שקשוקה ביתית"));
    }

    @Test
    public void withTheJsonLobbyServiceOnTheLobbyComesFromIt() {
        // The flag is flipped by text replacement in the served config before launch, so the very
        // first lobby load already goes to the JSON service.
        Configs.serve(server, Configs.CONFIG, "<enable_lobby_json>false</enable_lobby_json>", "<enable_lobby_json>true</enable_lobby_json>");
        LobbyScreen lobby = start();
        assertTrue(requested("apps.example/mobile/lobby-json/ochelTov.json"));
        assertEquals("ארוחות ערב", lobby.adapter().getGroup(lobby.group("ארוחות ערב")).getChannelName());
        assertNotNull(lobby.find("שניצל פריך"));
    }

    /**
     * Runs a refresh as a swipe would, by reading SwipeRefreshLayout's private mListener field
     * through reflection and calling its onRefresh directly; it throws if that field cannot be
     * read.
     */
    private static void pull(LobbyScreen lobby) throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = lobby.activity.findViewById(R.id.swipe_container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** The homepage with its first recipe renamed, for the n-th load after the start. */
    private static String homeVersion(int n) {
        // Each load is told apart by its first title; for example, n = 3 turns the shakshuka title
        // into one ending in " 3".
        return Configs.read(HOME).replace("<Title>שקשוקה ביתית</Title>", "<Title>שקשוקה " + n + "</Title>");
    }

    @Test
    public void pullToRefreshReloadsTheLobby() throws ReflectiveOperationException {
        LobbyScreen lobby = start();
        // The answer is changed after start(), so the first load showed the original title and
        // only the pull brings version 1.
        server.answer(HOME, StandInServer.Response.text(200, "text/xml; charset=utf-8", homeVersion(1)));
        pull(lobby);
        host.runUntil(() -> lobby.find("שקשוקה 1") != null);
        assertNull(lobby.find("שקשוקה ביתית"));
    }

    @Test
    public void aLaterLoadThatDiffersShowsTheNewContentButtonWhichReloads() throws ReflectiveOperationException {
        LobbyScreen lobby = start();
        AtomicInteger loads = new AtomicInteger();
        // The counter rises once per homepage request made after start(). The first pull gets
        // version 1 and the second gets version 2, which differs and shows the button. The
        // button's reload then gets version 3, which is why that title is waited for.
        server.answer(HOME, r -> StandInServer.Response.text(200, "text/xml; charset=utf-8", homeVersion(loads.incrementAndGet())));
        // two pulls in a row: the first answer is shown, the second arrives later and differs
        pull(lobby);
        pull(lobby);
        Button newContent = lobby.activity.findViewById(R.id.btn_update_homepage);
        host.runUntil(() -> newContent.getVisibility() == View.VISIBLE);
        newContent.performClick();
        host.runUntil(() -> lobby.find("שקשוקה 3") != null);
        // Once the button's reload is shown, the button is hidden again.
        assertEquals(View.GONE, newContent.getVisibility());
    }

    @Test
    public void aTapOnATeaserOpensTheScreenRoutingNamesForItsUrl() {
        LobbyScreen lobby = start();
        // Each teaser's url leads to a different screen. Each opened screen is finished before the
        // next tap, so the lobby is on top again.
        lobby.tap("עוגת שוקולד נימוחה");
        assertEquals("http://www.foodsite.example/recipes/chocolate-cake", host.await(ArticleViewer.class).getArticleUrl());
        host.top().finish();
        lobby.tap("איך מכינים פסטה טרייה");
        host.await(VideoPlayerActivity.class).finish();
        lobby.tap("איך בוחרים סכין שף");
        host.await(ArticleWebView.class);
    }

    @Test
    public void aTapOnASponsoredTeaserReportsTheClickAndOpensItsLink() {
        LobbyScreen lobby = start();
        host.runUntil(() -> lobby.find("ארוחת שף בבית") != null);
        // The impression is reported as soon as the sponsored teaser is shown, before any tap.
        assertTrue(requested("stats.apps.example/impression?ad=chef-box"));
        lobby.tap("ארוחת שף בבית");
        host.runUntil(() -> requested("stats.apps.example/erate?id=chef-box-1"));
        // The sponsored link is opened outside the app, through an ACTION_VIEW intent carrying the
        // link as its data.
        Intent browser = host.handedOut(Intent.ACTION_VIEW);
        assertEquals("http://shop.foodsite.example/chef-box", browser.getDataString());
    }

    @Test
    public void aTapOnATeaserShowsTheRecommendedArticlesUnderIt() {
        LobbyScreen lobby = start();
        View teaser = lobby.tap("שקשוקה ביתית");
        // The recommendations request carries the teaser's url-encoded article url and its id.
        host.runUntil(() -> requested("apps.example/mobile/recommendations?url=http%3A%2F%2Fwww.foodsite.example%2Frecipes%2Fshakshuka&id=shakshuka"));
        View bar = teaser.findViewById(R.id.recommendationsScrollViewContainer);
        host.runUntil(() -> bar.getVisibility() == View.VISIBLE);
        // recipes of the same channel first, with the sponsored one in its place
        assertTrue(AppHost.texts(bar).contains("פסטה ברוטב עגבניות"));
        assertTrue(AppHost.texts(bar).contains("סכיני שף במבצע"));
    }

    @Test
    public void aTapOnAGroupsHeaderFooterOrMoreOpensThatChannel() {
        LobbyScreen lobby = start();
        // header: its click url, routed to the cakes lobby
        lobby.show(0, -1).findViewById(R.id.header).performClick();
        host.runUntil(() -> host.top() instanceof LobbyActivity && ((LobbyActivity) host.top()).mCurrentChannel.mGuid.equals("cakes"));
        // the channel's lobby alone opens over the homepage
        assertEquals(2, host.activities.stream().filter(a -> a instanceof LobbyActivity).count());
        host.top().finish();
        // footer image of the scrolling cakes row
        lobby.show(lobby.group("עוגות"), -1).findViewById(R.id.footer).performClick();
        // The top activity is compared with the homepage lobby because both are LobbyActivity, and
        // only the channel's lobby has the cakes guid.
        host.runUntil(() -> host.top() != lobby.activity && ((LobbyActivity) host.top()).mCurrentChannel.mGuid.equals("cakes"));
        host.top().finish();
        // "more" at the end of the dinners group: that channel's own lobby
        int dinners = lobby.group("ארוחות ערב");
        // The "more" row is the group's last child, so its child index is the children count minus
        // one.
        int more = lobby.adapter().getChildrenCount(dinners) - 1;
        View row = lobby.show(dinners, more);
        // The row is clicked through the list's item click with its flat position, as a tap on the
        // list would dispatch it.
        lobby.list.performItemClick(row, lobby.list.getPositionForView(row), 0);
        host.runUntil(() -> host.top() != lobby.activity && ((LobbyActivity) host.top()).mCurrentChannel.mGuid.equals("dinners"));
        // Wraps the channel's lobby so it can be searched by title like the homepage.
        LobbyScreen channel = new LobbyScreen(host, (LobbyActivity) host.top());
        assertNotNull(channel.find("שקשוקה ביתית"));
        assertTrue(requested("apps.example/mobile/lobby/dinners.xml"));
    }

    @Test
    public void aLongPressOpensTheTeaserDialogWhoseDeleteRemovesTheTeaserForGood() {
        LobbyScreen lobby = start();
        lobby.longPress("סלט ירוק עם טחינה");
        View dialog = AppHost.dialog().getWindow().getDecorView();
        assertTrue(AppHost.texts(dialog).contains("הוסף למתכונים שלי"));
        assertTrue(AppHost.texts(dialog).contains("שתף"));
        clickText(dialog, "הסר מהרשימה");
        host.runUntil(() -> lobby.find("סלט ירוק עם טחינה") == null);
        assertTrue(ArticlesHandler.isArticleInRemovedList("salad"));
        // After a relaunch the deleted teaser is still absent, so the removal outlives the
        // process.
        host.close();
        LobbyScreen again = start();
        assertNull(again.find("סלט ירוק עם טחינה"));
    }

    @Test
    public void theTeaserDialogAddsTheRecipeToTheFavouritesAndShares() {
        LobbyScreen lobby = start();
        lobby.longPress("שניצל פריך");
        clickText(AppHost.dialog().getWindow().getDecorView(), "הוסף למתכונים שלי");
        host.runUntil(() -> requested("apps.example/mobile/favorites/add"));
        host.runUntil(() -> Servers.services().favouriteIds(deviceId()).contains("schnitzel"));
        lobby.longPress("שניצל פריך");
        clickText(AppHost.dialog().getWindow().getDecorView(), "שתף");
        host.runUntil(() -> host.handedOut(Intent.ACTION_CHOOSER) != null);
        // Sharing goes through a chooser, and the send intent with the recipe url sits inside it
        // as EXTRA_INTENT.
        Intent share = host.handedOut(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.foodsite.example/recipes/schnitzel", share.getStringExtra(Intent.EXTRA_TEXT));
        // a teaser of the seasonal group, from its feed, is added as well
        lobby.longPress("מרק עדשים כתומות");
        clickText(AppHost.dialog().getWindow().getDecorView(), "הוסף למתכונים שלי");
        host.runUntil(() -> Servers.services().favouriteIds(deviceId()).contains("soup"));
    }

    @Test
    public void aFavouriteTeasersButtonTakesTheRecipeOutOfMyRecipesAndItsUndoPutsItBack() {
        LobbyScreen lobby = start();
        lobby.longPress("שניצל פריך");
        clickText(AppHost.dialog().getWindow().getDecorView(), "הוסף למתכונים שלי");
        host.runUntil(() -> Servers.services().favouriteIds(deviceId()).contains("schnitzel"));
        // The relaunch makes the new lobby show the teaser already marked as a favourite, with its
        // favourite button visible.
        host.close();
        LobbyScreen again = start();
        int[] at = again.find("שניצל פריך");
        View row = again.show(at[0], at[1]);
        assertEquals(View.VISIBLE, row.findViewById(R.id.favoriteBtn).getVisibility());
        row.findViewById(R.id.favoriteBtn).performClick();
        host.runUntil(() -> !Servers.services().favouriteIds(deviceId()).contains("schnitzel"));
        // Besides the server, the handler's own favourites list drops the recipe too.
        assertFalse(ArticlesHandler.isArticleInFavoriteList("schnitzel"));
        row.findViewById(R.id.undoRemoveBtn).performClick();
        host.runUntil(() -> Servers.services().favouriteIds(deviceId()).contains("schnitzel"));
    }

    @Test
    public void aVisitedTeaserShowsItsReadMark() {
        LobbyScreen lobby = start();
        View row = lobby.tap("פסטה ברוטב עגבניות");
        host.await(ArticleViewer.class).finish();
        // The read mark appears on the row once the viewer opened from it is finished.
        host.runUntil(() -> row.findViewById(R.id.visitedArticleImage).getVisibility() == View.VISIBLE);
    }

    /**
     * Read on every call from the stored value, so it only holds an id after the app has launched.
     */
    static String deviceId() {
        return stuff.Utils.DictionaryUtils.getValue("%DEVICE_ID%");
    }

    /**
     * Collects every TextView under root and clicks the first whose text equals the given text
     * exactly; contentEquals compares any CharSequence, so styled text also matches. When none
     * matches, the AssertionError lists the texts that were found.
     */
    static void clickText(View root, String text) {
        for (android.widget.TextView t : AppHost.collect(root, android.widget.TextView.class, new java.util.ArrayList<>())) {
            if (text.contentEquals(t.getText())) {
                t.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + AppHost.texts(root));
    }
}
