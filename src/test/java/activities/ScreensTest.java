/*
 * Checks three screens reached from the lobby on a Robolectric device: settings with its mail,
 * terms and privacy links, the magazine page with its routed links, and the rating popup. Each
 * test launches the app and reaches the lobby in start(). The rating tests build a RatingManager
 * against the lobby and read its hidden WebView by reflection. They then call the page's
 * JavaScript interface as the page would, and assert on the popup's buttons and on the
 * ratingManager preferences that decide whether it shows again.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.jalnovan.foodApp.R;
import handlers.RatingManager;
import standin.AppHost;
import stuff.Utils.HiddenWebviewHandler;
import testsupport.LobbyScreen;
import testsupport.OnDevice;
import testsupport.Page;

/** Settings, the magazine page and the rating popup. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends OnDevice {
    /**
     * Set in start() before each test; the helpers below rely on it.
     */
    private LobbyScreen lobby;

    @Before
    public void start() {
        host = AppHost.launch(null);
        lobby = LobbyScreen.start(host);
    }

    @Test
    public void settingsSendsTheDeviceDetailsToContactAndOpensTheTermsAndThePrivacyPolicy() {
        lobby.menu("הגדרות");
        Settings settings = host.await(Settings.class);
        settings.findViewById(R.id.contactUs).performClick();
        // The mail goes out as a chooser wrapping the real intent, so the inner intent is read
        // from EXTRA_INTENT.
        host.runUntil(() -> host.handedOut(Intent.ACTION_CHOOSER) != null);
        Intent mail = host.handedOut(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 2.14"));
        settings.findViewById(R.id.termsOfUse).performClick();
        host.runUntil(() -> host.top() instanceof ArticleWebView);
        // Going back to settings first means the privacy link must open a second ArticleWebView on
        // top of it.
        host.backTo(settings);
        settings.findViewById(R.id.privacyPolicy).performClick();
        host.runUntil(() -> host.top() instanceof ArticleWebView && host.top() != settings);
    }

    @Test
    public void theMagazineItemOpensItsPageWhoseLinksAreRouted() {
        lobby.menu("מגזין אוכל");
        HtmlLobbyActivity magazine = host.await(HtmlLobbyActivity.class);
        Page page = Page.load(magazine.findViewById(R.id.lobbyWebview));
        assertEquals("http://mobileapp.example/", page.url);
        // Tapping a link inside the page must be routed to the native ArticleViewer rather than
        // loading inside the WebView.
        page.tap("שקשוקה של שבת בבוקר");
        assertTrue(host.await(ArticleViewer.class).getArticleUrl().startsWith("http://www.foodsite.example/recipes/shakshuka"));
    }

    /** The lobby asks whether to rate, as it does on its later resumes; the page answers as it was served. */
    private void ask() throws ReflectiveOperationException {
        RatingManager manager = new RatingManager(lobby.activity);
        // The field is private, so reflection reads the HiddenWebviewHandler that holds the page
        // deciding whether to ask.
        java.lang.reflect.Field f = RatingManager.class.getDeclaredField("mReOrderingChannelsWebView");
        f.setAccessible(true);
        WebView web = ((HiddenWebviewHandler) f.get(manager)).mWebview;
        Page page = Page.load(web);
        // The page gets time to load and must contain the function returning true, so the answer
        // passed below matches what was served.
        host.settle(200);
        assertTrue(page.html.contains("shouldRequestRating: function () { return true; }"));
        Object android = shadowOf(web).getJavascriptInterface("Android");
        // Invokes CallFunction on the Android interface with true, as the page's script would,
        // which leads the lobby to open RatingActivity.
        android.getClass().getMethod("CallFunction", String.class).invoke(android, "true");
    }

    private RatingActivity askToRate() throws ReflectiveOperationException {
        ask();
        RatingActivity rating = host.await(RatingActivity.class);
        // The buttons row is shown only once the popup is laid out, so the test waits before
        // clicking.
        host.runUntil(() -> rating.findViewById(R.id.buttons).isShown());
        return rating;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("ratingManager", Context.MODE_PRIVATE);
    }

    @Test
    public void aHappyUserRatesInTheStoreAndIsNotAskedAgain() throws ReflectiveOperationException {
        RatingActivity rating = askToRate();
        assertTrue(AppHost.texts(rating.findViewById(R.id.ratingContainer)).contains("על האפליקציה?"));
        // The love choice swaps the popup's content to the store step, whose first button then
        // rates.
        rating.findViewById(R.id.love).performClick();
        View rate = rating.findViewById(R.id.ratingFirstButton);
        assertTrue(AppHost.texts(rating.findViewById(R.id.ratingContainer)).contains("דרגו אותנו בחנות"));
        rate.performClick();
        host.runUntil(() -> host.handedOut(Intent.ACTION_VIEW) != null);
        assertEquals("market://details?id=com.jalnovan.foodApp", host.handedOut(Intent.ACTION_VIEW).getDataString());
        assertTrue(rating.isFinishing());
        assertTrue(prefs().getBoolean("doNotShowPopupAgain", false));
        // The next show time is pushed more than six days ahead: 6 × 24 × 3600 × 1000 =
        // 518,400,000 ms past now.
        assertTrue(prefs().getLong("timeToShowPopup", 0) > System.currentTimeMillis() + 6L * 24 * 3600 * 1000);
        // not asked again, even when its time has come
        prefs().edit().putLong("timeToShowPopup", 1).commit();
        ask();
        host.settle(500);
        // Still only the first RatingActivity exists, so the stored refusal outweighs the due
        // time.
        assertEquals(1, host.activities.stream().filter(a -> a instanceof RatingActivity).count());
    }

    @Test
    public void anUnhappyUsersFeedbackIsMailedAndLaterAsksAgainFromTheStart() throws ReflectiveOperationException {
        RatingActivity rating = askToRate();
        rating.findViewById(R.id.secondButton).performClick();
        assertTrue(rating.isFinishing());
        // The later button marks laterFromSorryToBotherScreen, and forcing the time to 1 makes the
        // next ask due at once.
        assertTrue(prefs().getBoolean("laterFromSorryToBotherScreen", false));
        prefs().edit().putLong("timeToShowPopup", 1).commit();
        RatingActivity again = askToRate();
        // The mad choice reveals the feedback text box instead of leading to the store.
        again.findViewById(R.id.mad).performClick();
        EditText text = again.findViewById(R.id.editText);
        assertEquals(View.VISIBLE, text.getVisibility());
        text.setText("חסרים מתכונים טבעוניים");
        again.findViewById(R.id.ratingFirstButton).performClick();
        host.runUntil(() -> host.server.getRequests().stream().anyMatch(r -> r.path.equals("/mobile/send-mail")));
        String body = host.server.getRequests().stream().filter(r -> r.path.equals("/mobile/send-mail")).findFirst().get().body;
        // The body is decoded twice because the feedback arrives URL-encoded twice.
        assertTrue(URLDecoder.decode(URLDecoder.decode(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8).contains("חסרים מתכונים טבעוניים"));
        host.runUntil(again::isFinishing);
        assertTrue(prefs().getBoolean("doNotShowPopupAgain", false));
        // Sending feedback sets the refusal and clears the later mark, so the popup ends for good.
        assertFalse(prefs().getBoolean("laterFromSorryToBotherScreen", false));
    }
}
