package activities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapters.LobbyAdapter;
import standin.AppHost;
import standin.Servers;
import standin.StandInServer;
import testsupport.Configs;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/**
 * The feedroll video ad in the lobby's list. Its handler keeps the first lobby of the process as
 * its listener, so this class starts the app once.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedrollTest extends OnDevice {
    private final StandInServer server = Servers.start();

    private static int feedrollRows(LobbyScreen lobby, int g) {
        int n = 0;
        for (int c = 0; c < lobby.adapter().getChildrenCount(g); c++) {
            if (lobby.adapter().getChildType(g, c) == LobbyAdapter.CHILD_TYPE_FEEDROLL) n++;
        }
        return n;
    }

    @Test
    public void theFeedrollAsksForItsAdAndWithoutOneTellsTheLobbyWhichDropsItsRow() {
        // no ad for this place
        Configs.serve(server, "ads.apps.example/feedroll-vast.xml", "<Ad id=\"kitchen-knives\">", "<Extensions>", "</Ad>", "</Extensions>");
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        int g = lobby.group("ארוחות ערב");
        assertEquals(1, feedrollRows(lobby, g));
        lobby.show(g, 1);
        host.runUntil(() -> server.getRequests().stream().anyMatch(r -> (r.host + r.path + "?" + r.query)
                .startsWith("ads.apps.example/feedroll-vast.xml?cust_params=feedroll_support%3Dtrue")));
        host.runUntil(() -> feedrollRows(lobby, g) == 0);
    }
}
