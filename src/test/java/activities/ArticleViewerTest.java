/*
 * Drives the app from launch to an article screen and checks what it does with its page: the page
 * it loads, the data it reads from it, how links inside it are routed, sharing, the image light
 * box, the favourite button and the vote. The tests start the app through AppHost and wait on the
 * host with runUntil, settle and await, so background work and the UI finish before each
 * assertion. Intents sent out of the app are read from the host's record of handed-out intents.
 * Server state is checked through Servers.services() and the host server's request log.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import base.ArticlesHandler;
import com.jalnovan.foodApp.R;
import standin.AppHost;
import standin.Servers;
import testsupport.Configs;
import testsupport.LobbyScreen;
import testsupport.OnDevice;
import testsupport.Page;
import stuff.Utils.DictionaryUtils;

/** Articles: the page, its links, its shares and its light box, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewerTest extends OnDevice {
    /**
     * The recipe's page address; the article must load it, and share it with or without parameters
     * appended.
     */
    private static final String SHAKSHUKA = "http://www.foodsite.example/recipes/shakshuka";

    /** The shakshuka recipe, opened from the lobby, with its page loaded. */
    private Page openShakshuka() {
        host = AppHost.launch(null);
        LobbyScreen.start(host).tap("שקשוקה ביתית");
        ArticleViewer article = host.await(ArticleViewer.class);
        // The article's WebView is found by walking its window's views; its last loaded URL shows
        // which page was requested.
        WebView web = AppHost.collect(article.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        assertEquals(SHAKSHUKA, shadowOf(web).getLastLoadedUrl());
        Page page = Page.load(web);
        // The pause after loading gives the article time to process the page before the caller
        // reads it or taps it.
        host.settle(300);
        return page;
    }

    @Test
    public void anArticleLoadsItsPageAndTakesItsChannelAdDataAndShareLinkFromIt() {
        openShakshuka();
        ArticleViewer article = (ArticleViewer) host.top();
        assertTrue(AppHost.texts(article.getWindow().getDecorView()).contains("ארוחות ערב"));
        assertTrue(article.getMakoCatDFP().contains("/NETWORK_CODE/mako_mobile/food/dinners"));
        assertEquals(SHAKSHUKA, article.getShareUrl());
        assertEquals(View.VISIBLE, article.findViewById(R.id.shareBtn).getVisibility());
        // the screen stays on, as routing asks for recipes
        assertTrue((article.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void linksInsideAPageAreRoutedAgain() {
        Page page = openShakshuka();
        ArticleViewer article = host.await(ArticleViewer.class);
        // another recipe loads in the same article screen
        assertFalse(page.tap("פסטה ברוטב עגבניות"));
        // A channel link leads back to the lobby, which must switch to the dinners channel; backTo
        // then returns to the article for the next link.
        assertTrue(page.tap("לכל המתכונים"));
        host.runUntil(() -> host.top() instanceof LobbyActivity && "dinners".equals(((LobbyActivity) host.top()).mCurrentChannel.mGuid));
        host.backTo(article);
        // A page outside the recipe routes opens in the header-less article screen, which receives
        // its address in the "article-url" extra.
        assertTrue(page.tap("מבצע החג"));
        assertEquals("http://www.foodsite.example/promo/holiday.html", host.await(ArticleNoHeader.class).getIntent().getStringExtra("article-url"));
        host.backTo(article);
        // A link to another site leaves the app and is handed out as ACTION_VIEW carrying the shop
        // address.
        assertTrue(page.tap("לחנות"));
        host.runUntil(() -> host.handedOut(Intent.ACTION_VIEW) != null);
        assertEquals("http://shop.foodsite.example/", host.handedOut(Intent.ACTION_VIEW).getDataString());
    }

    /**
     * Waits until an intent with the action is handed out and clears the record, so the next share
     * is seen on its own. For a chooser it returns the wrapped intent, since that one holds the
     * shared text.
     */
    private Intent shared(String action) {
        host.runUntil(() -> host.handedOut(action) != null);
        Intent i = host.handedOut(action);
        host.outside.clear();
        return Intent.ACTION_CHOOSER.equals(action) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    @Test
    public void thePagesShareLinksHandTheLinkWithTheConfigsParametersToEachApp() {
        Page page = openShakshuka();
        page.tap("פייסבוק");
        // Each target gets its own parameter from the config: the chooser share gets app_fb, the
        // direct send gets app_wa and mail gets app_mail.
        assertEquals(SHAKSHUKA + "?utm_source=app_fb", shared(Intent.ACTION_CHOOSER).getStringExtra(Intent.EXTRA_TEXT));
        page.tap("וואטסאפ");
        Intent whatsapp = shared(Intent.ACTION_SEND);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals(SHAKSHUKA + "?utm_source=app_wa", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        page.tap("מייל");
        assertEquals(SHAKSHUKA + "?utm_source=app_mail", shared(Intent.ACTION_CHOOSER).getStringExtra(Intent.EXTRA_TEXT));
        page.tap("SMS");
        Intent sms = shared(Intent.ACTION_SENDTO);
        // The SMS body carries the link with no parameter added.
        assertEquals(SHAKSHUKA, sms.getStringExtra("sms_body"));
    }

    @Test
    public void aShareWithoutParametersForItsAppEndsInThePlainLink() {
        // The served config has its direct-send and mail share-parameter elements replaced by
        // empty strings, so both shares must fall back to the plain link.
        Configs.serve(Servers.start(), Configs.CONFIG,
                "<app_parameters_to_wa_share>utm_source=app_wa</app_parameters_to_wa_share>", "",
                "<app_parameters_to_mail_share>utm_source=app_mail</app_parameters_to_mail_share>", "");
        Page page = openShakshuka();
        page.tap("וואטסאפ");
        assertEquals(SHAKSHUKA, shared(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
        page.tap("מייל");
        assertEquals(SHAKSHUKA, shared(Intent.ACTION_CHOOSER).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTeasersShareButtonsHandItsLinkToWhatsappAndMail() {
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        // find returns two indexes that show uses to bring that teaser's row into view.
        int[] at = lobby.find("עוגת שוקולד נימוחה");
        View row = lobby.show(at[0], at[1]);
        // The closed share button is opened first, which reveals the per-target buttons.
        row.findViewById(R.id.share_btns_closed).performClick();
        row.findViewById(R.id.whatsup_btn).performClick();
        Intent whatsapp = shared(Intent.ACTION_SEND);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // endsWith is used because the shared text holds more before the link.
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.foodsite.example/recipes/chocolate-cake?utm_source=app_wa"));
        row.findViewById(R.id.email_btn).performClick();
        assertTrue(shared(Intent.ACTION_CHOOSER).getStringExtra(Intent.EXTRA_TEXT).endsWith("chocolate-cake?utm_source=app_mail"));
    }

    @Test
    public void theLightBoxShowsThePagesImagesWithCaptionCreditAndNumberSwipesAndShares() {
        Page page = openShakshuka();
        // The light box opens through the page's JavaScript-bridge link.
        page.tapLinkTo("js-bridge:makoOpenLightbox");
        LightBoxActivity box = host.await(LightBoxActivity.class);
        host.settle(300);
        ViewPager pager = box.findViewById(R.id.viewpage);
        // The counter shows the current position among the page's two images.
        assertTrue(AppHost.texts(pager).contains("1/2"));
        assertTrue(String.join(" ", AppHost.texts(pager)).contains("שקשוקה ביתיתמיכל לוי"));
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        host.settle(300);
        assertTrue(AppHost.texts(pager.getChildAt(0).getRootView()).contains("2/2"));
        // Each page of the pager has its own share button; only the one that is shown is clicked.
        AppHost.collect(pager, View.class, new ArrayList<>()).stream().filter(v -> v.getId() == R.id.shareBtn && v.isShown()).findFirst().get().performClick();
        // The light box shares the article link itself, with no parameters.
        assertEquals(SHAKSHUKA, shared(Intent.ACTION_CHOOSER).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theHeadersFavouriteButtonAddsTheRecipeToMyRecipesAndTakesItOut() {
        openShakshuka();
        View favourite = host.top().findViewById(R.id.favoriteBtn);
        assertEquals(View.VISIBLE, favourite.getVisibility());
        assertFalse(favourite.isSelected());
        favourite.performClick();
        assertTrue(favourite.isSelected());
        String device = DictionaryUtils.getValue("%DEVICE_ID%");
        // The add must reach the server under this device's id before the test goes on.
        host.runUntil(() -> Servers.services().favouriteIds(device).contains("shakshuka"));
        // taken out in "my recipes", opened from the side menu: back on the recipe, the button shows so
        ArticleViewer article = (ArticleViewer) host.top();
        article.findViewById(R.id.btnMenu).performClick();
        host.settle(400);
        // Removing the first favourite in the list opened from the side menu must also change the
        // article's button once the test returns to it.
        LobbyScreen.tap(host, article.findViewById(R.id.sideMenuLayout).findViewById(R.id.ListView), "המתכונים שלי");
        ListView list = host.await(FavoritesActivity.class).findViewById(R.id.favorites_list);
        host.runUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.favoriteBtn).performClick();
        host.backTo(article);
        assertFalse(favourite.isSelected());
        favourite.performClick();
        assertTrue(favourite.isSelected());
        // Two add requests in all: one from the first click and one from this click after the
        // removal in the list.
        host.runUntil(() -> host.server.getRequests().stream().filter(r -> r.path.equals("/mobile/favorites/add")).count() == 2);
        favourite.performClick();
        assertFalse(favourite.isSelected());
        host.runUntil(() -> !Servers.services().favouriteIds(device).contains("shakshuka"));
        // The favourite is also removed from the app's local list, not only on the server.
        assertFalse(ArticlesHandler.isArticleInFavoriteList("shakshuka"));
    }

    /**
     * Returns the first TextView whose text equals the given string; get() throws
     * NoSuchElementException when there is none.
     */
    private static TextView text(View root, String text) {
        return AppHost.collect(root, TextView.class, new ArrayList<>()).stream().filter(t -> text.contentEquals(t.getText())).findFirst().get();
    }

    @Test
    public void theVoteShowsTheServersOptionsSendsTheChoiceAndShowsItsCountWhenOpenedAgain() {
        openShakshuka();
        View bubble = host.top().findViewById(R.id.voteBubble);
        host.runUntil(() -> bubble.getVisibility() == View.VISIBLE);
        assertEquals("איך יצא?", ((TextView) host.top().findViewById(R.id.voteBubbleText)).getText().toString());
        View options = host.top().findViewById(R.id.voteOptions);
        bubble.performClick();
        host.settle(500);
        assertTrue(AppHost.texts(options).containsAll(Arrays.asList("מעולה", "טעים", "לא הצליח")));
        // back closes the options, not the screen
        host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.runUntil(() -> options.getVisibility() == View.GONE);
        assertFalse(host.top().isFinishing());
        bubble.performClick();
        host.settle(500);
        ((View) text(options, "טעים").getParent()).performClick();
        assertEquals("טעים", ((TextView) host.top().findViewById(R.id.voteBubbleText)).getText().toString());
        String device = DictionaryUtils.getValue("%DEVICE_ID%");
        // The server must store the value "2" for this device and recipe.
        host.runUntil(() -> "2".equals(Servers.services().votes.get("shakshuka").get(device)));
        // Closing and reopening checks that the choice is remembered by the server and shown on a
        // fresh screen.
        host.close();
        openShakshuka();
        View again = host.top().findViewById(R.id.voteBubble);
        host.runUntil(() -> again.getVisibility() == View.VISIBLE);
        assertEquals("טעים", ((TextView) host.top().findViewById(R.id.voteBubbleText)).getText().toString());
        again.performClick();
        host.settle(500);
        ViewGroup chosen = (ViewGroup) text(host.top().findViewById(R.id.voteOptions), "טעים").getParent();
        // The reopened options show a count of 1 for the chosen option, the single vote cast
        // above.
        assertEquals("1", ((TextView) chosen.findViewById(R.id.rate)).getText().toString());
    }

    @Test
    public void aRecipeWithoutAVoteShowsNoBubble() {
        host = AppHost.launch(null);
        LobbyScreen.start(host).tap("פסטה ברוטב עגבניות");
        ArticleViewer article = host.await(ArticleViewer.class);
        Page.load(AppHost.collect(article.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0));
        // Waiting for this recipe's vote request shows that the screen did ask; the bubble must
        // stay hidden after the answer arrives.
        host.runUntil(() -> host.server.getRequests().stream().anyMatch(r -> r.path.equals("/mobile/vote") && r.query.contains("vcm=pasta")));
        host.settle(500);
        assertEquals(View.GONE, article.findViewById(R.id.voteBubble).getVisibility());
    }
}
