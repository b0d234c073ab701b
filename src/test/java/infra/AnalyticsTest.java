/*
 * Launches the app, opens the lobby and checks its reporting. A screenview hit must reach the
 * tracker, and the menu button's click must send an AppNavBar/Open Main event to both the tracker
 * and the tag manager's data layer. The /gather start request must carry the app, device id and
 * version, and one of the hidden web views must load the metrics page.
 */
package infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Map;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tagmanager.TagManager;
import com.jalnovan.foodApp.R;
import standin.AppHost;
import standin.StandInServer;
import stuff.Utils.HiddenWebviewHandler;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/** Statistics: screens and events to analytics and the tag manager, the app-start report, the metrics pages. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends OnDevice {
    @Test
    public void theLobbyAndItsMenuAreReportedTheStartIsGatheredAndTheMetricsPageLoadsHidden() throws ReflectiveOperationException {
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        Tracker tracker = GoogleAnalytics.getInstance(app).newTracker("UA-00000000-1");
        host.runUntil(() -> tracker.getSentHits().stream().anyMatch(h -> "screenview".equals(h.get("t"))));
        lobby.activity.findViewById(R.id.btnMenu).performClick();
        // A fixed 300 ms wait, not a poll, so the click's reports must be sent within it.
        host.settle(300);
        assertTrue(tracker.getSentHits().stream().anyMatch(h -> "AppNavBar".equals(h.get("ec")) && "Open Main".equals(h.get("ea"))));
        assertTrue(TagManager.getInstance(app).getDataLayer().getEvents().stream().anyMatch(e -> e.toString().contains("Open Main")));
        // the start: app, device and version filled in
        StandInServer.Request gather = host.server.getRequests().stream().filter(r -> r.path.equals("/gather")).findFirst().get();
        assertEquals("ochel-android", gather.param("app"));
        // The device id must be the one the config class holds statically.
        assertEquals(ConfigDataMakoMobile.sDeviceID, gather.param("device"));
        assertEquals("2.14", gather.param("version"));
        // the metrics page of the lobby, in a web view nobody sees
        java.lang.reflect.Field f = HiddenWebviewHandler.class.getDeclaredField("webviews");
        f.setAccessible(true);
        // The list is static, hence get(null); String.valueOf turns a web view that loaded nothing
        // into "null" so startsWith does not throw.
        host.runUntil(() -> {
            try {
                return ((List<WebView>) f.get(null)).stream().anyMatch(w -> String.valueOf(Shadows.shadowOf(w).getLastLoadedUrl()).startsWith("http://stats.apps.example/metrics.html?page="));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }
}
