/*
 * Downloads the routing table from the StandInServer through RoutingHandler, then checks how
 * findScreen maps URLs to screens. The download is asynchronous, so the listener sets a flag and
 * Loop.until runs the main looper until it is set; findScreen is called only after that. The cases
 * are a recipe URL matching a named pattern, a channel URL opening a lobby, another host sent to
 * Chrome Custom Tabs, and an unmatched URL on the same site falling back to a Webview with no
 * pattern.
 */
package stuff.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.Servers;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoutingHandlerTest {

    @Test
    public void aUrlOpensTheScreenOfTheFirstPatternThatMatchesOrAWebView() {
        Servers.start();
        RoutingHandler routing = RoutingHandler.getInstance(RuntimeEnvironment.getApplication());
        AtomicBoolean loaded = new AtomicBoolean();
        routing.downloadRoutingDetailsFromServer("http://apps.example/mobile/routing.json", new IDownloadRoutingDetailsListener() {
            @Override public void successfullyDownloadRoutingDetails() { loaded.set(true); }
            // A failed download leaves the flag unset, so Loop.until fails the test after its
            // 20-second limit.
            @Override public void failedToDownloadRoutingDetails() { }
        });
        Loop.until(loaded::get);

        PageViewDetails recipe = routing.findScreen("http://www.foodsite.example/recipes/shakshuka-101");
        assertEquals("ArticleViewer", recipe.getPageType());
        assertEquals("Recipe", recipe.getPagePattern().getName());
        assertEquals("Lobby", routing.findScreen("http://www.foodsite.example/channel/cakes").getPageType());
        assertEquals("ChromeCustomTabs", routing.findScreen("https://elsewhere.example/page").getPageType());

        PageViewDetails other = routing.findScreen("http://www.foodsite.example/about");
        assertEquals("Webview", other.getPageType());
        assertNull(other.getPagePattern());
    }
}
