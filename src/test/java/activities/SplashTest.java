/*
 * Tests the app's start from Splash without the OnDevice base; the class holds its own server from
 * Servers.start() and its own AppHost, closed after each test. Some tests launch with or without a
 * link and follow the activity stack to the lobby or the routed screen, then read the requests the
 * server recorded. Others take away the network, make the server fail, or serve an edited
 * configuration so that an AlertDialog appears. The dialog helpers wait for it and join its texts
 * for the assertions.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import com.jalnovan.foodApp.R;

import standin.AppHost;
import standin.Servers;
import standin.StandInServer;

/** The app's start: Splash from the launcher to the lobby, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * The configuration is keyed as host plus path, the same form used when matching recorded
     * requests.
     */
    private static final String CONFIG = "apps.example/mobile/config/android/ochel/2.14/configuration_2.xml";
    /**
     * Built with the test instance, so each test can set answers or failures on it before its
     * launch.
     */
    private final StandInServer server = Servers.start();
    private AppHost host;

    @After
    public void close() {
        // host stays null when a test fails before launching.
        if (host != null) host.close();
    }

    private AlertDialog awaitDialog() {
        host.runUntil(() -> AppHost.dialog() != null);
        return (AlertDialog) AppHost.dialog();
    }

    private String message(AlertDialog dialog) {
        // All texts in the dialog's window are joined with spaces, so a check can match the
        // message or the error code anywhere.
        return String.join(" ", AppHost.texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void theAppStartsLoadsItsConfigurationAndStartUpDataAndOpensTheFilledLobby() {
        host = AppHost.launch(null);
        LobbyActivity lobby = host.await(LobbyActivity.class);
        host.runUntil(() -> AppHost.texts(lobby.getWindow().getDecorView()).contains("שקשוקה ביתית"));
        // The launcher's Splash stays first in the list and is finishing once the lobby has
        // opened.
        assertTrue(host.activities.get(0) instanceof Splash);
        assertTrue(host.activities.get(0).isFinishing());
        ArrayList<String> paths = new ArrayList<>();
        // Requests are compared as host plus path, without scheme or query.
        for (StandInServer.Request r : server.getRequests()) paths.add(r.host + r.path);
        assertTrue(paths.contains(CONFIG));
        assertTrue(paths.contains("apps.example/mobile/menu.json"));
        assertTrue(paths.contains("apps.example/mobile/routing.json"));
        assertTrue(paths.contains("apps.example/mobile/lobby/ochelTov.xml"));
    }

    @Test
    public void aLaunchWithALinkOpensTheLobbyThenTheRoutedScreen() {
        host = AppHost.launch("http://www.foodsite.example/recipes/shakshuka");
        ArticleViewer article = host.await(ArticleViewer.class);
        int at = host.activities.indexOf(article);
        // The lobby sits right below the routed screen, so back from the article lands in the
        // lobby.
        assertTrue(host.activities.get(at - 1) instanceof LobbyActivity);
        WebView web = AppHost.collect(article.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://www.foodsite.example/recipes/shakshuka"));
    }

    @Test
    public void withoutNetworkTheErrorDialogShowsAndItsButtonClosesTheApp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the dialog shows the no_network text together with code 1001.
        shadowOf(cm).setActiveNetworkInfo(null);
        host = AppHost.launch(null);
        AlertDialog dialog = awaitDialog();
        assertTrue(message(dialog).contains(RuntimeEnvironment.getApplication().getString(R.string.no_network)));
        assertTrue(message(dialog).contains("1001"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> host.activities.get(0).isFinishing());
    }

    @Test
    public void aFailedConfigurationShowsItsErrorAndRetryLoadsIt() {
        // The configuration fails before launch and is restored before retry, so only the retry
        // can reach the lobby.
        server.fail(CONFIG);
        host = AppHost.launch(null);
        AlertDialog dialog = awaitDialog();
        assertTrue(message(dialog).contains("1004"));
        server.restore(CONFIG);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(LobbyActivity.class);
    }

    /** The configuration with an opening dialog for versions below 40 (this one is 38). */
    private AlertDialog launchWithOpeningDialog(String leftAction, String rightAction) throws IOException {
        // Reads the served configuration from stubs/server/data and inserts dialog fields right
        // after the opening-dialog tag. These fields are min-version 40 and repeat-interval 0,
        // plus the two buttons' texts and actions.
        String config = new String(Files.readAllBytes(Paths.get("stubs/server/data", CONFIG)), StandardCharsets.UTF_8);
        config = config.replace("<opening-dialog>", "<opening-dialog><min-version>40</min-version><message-version>1</message-version>"
                + "<repeat-interval>0</repeat-interval><title>גרסה חדשה</title><message>עדכנו את האפליקציה</message>"
                + "<left-button-text>עדכון</left-button-text><left-button-action>" + leftAction + "</left-button-action>"
                + "<right-button-text>לא עכשיו</right-button-text><right-button-action>" + rightAction + "</right-button-action>");
        // Served with status 200 in place of the file, so the launch below reads the edited
        // version.
        server.answer(CONFIG, StandInServer.Response.text(200, "text/xml; charset=utf-8", config));
        host = AppHost.launch(null);
        AlertDialog dialog = awaitDialog();
        assertTrue(message(dialog).contains("עדכנו את האפליקציה"));
        return dialog;
    }

    @Test
    public void theOpeningDialogsDismissGoesOnToTheLobby() throws IOException {
        launchWithOpeningDialog("market://details?id=com.jalnovan.foodApp", "DISMISS")
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.await(LobbyActivity.class);
    }

    @Test
    public void theOpeningDialogsStoreLinkOpensTheStoreAndClosesTheApp() throws IOException {
        launchWithOpeningDialog("market://details?id=com.jalnovan.foodApp", "DISMISS")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> !host.outside.isEmpty());
        assertEquals("market://details?id=com.jalnovan.foodApp", host.outside.get(0).getDataString());
        // The store link is handed outside and Splash finishes rather than going on.
        assertTrue(host.activities.get(0).isFinishing());
    }

    @Test
    public void theOpeningDialogsQuitClosesTheApp() throws IOException {
        launchWithOpeningDialog("QUIT", "DISMISS").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> host.activities.get(0).isFinishing());
        // After a pause Splash is still the only activity, so QUIT stopped before the lobby.
        host.settle(500);
        assertEquals(1, host.activities.size());
    }

    @Test
    public void theWhatsNewScreenListsThisVersionsFeaturesOnce() {
        host = AppHost.launch(null);
        WhatsNewActivity whatsNew = host.await(WhatsNewActivity.class);
        host.runUntil(() -> AppHost.texts(whatsNew.getWindow().getDecorView()).contains("חיפוש מתכונים מהיר יותר"));
        host.close();
        // The second launch keeps the app's stored state, so the features screen must not come
        // back.
        host = AppHost.launch(null);
        host.await(LobbyActivity.class);
        host.settle(1000);
        // After waiting, the lobby stays on top, showing that no WhatsNewActivity opened over it.
        assertTrue(host.top() instanceof LobbyActivity);
    }
}
