package activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import adapters.LobbyAdapter;
import standin.AppHost;
import standin.Servers;
import standin.StandInServer;
import testsupport.Configs;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/**
 * The feedroll video ad in the lobby's list. Its handler keeps each feedroll view, with the lobby
 * that made it as its listener, for the whole process: each test here ends with the row dropped,
 * so the next lobby makes its own.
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
    public void theFeedrollPlaysItsAdAndWhenNoAdFollowsTellsTheLobbyWhichDropsItsRow() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        int g = lobby.group("ארוחות ערב");
        assertEquals(1, feedrollRows(lobby, g));
        lobby.show(g, 1);
        // the VAST's media file plays in the row
        DataSource ad = DataSource.toDataSource("http://cdn2.video.foodsite.example/vod/pasta-video_sd.mp4");
        host.runUntil(() -> players.stream().anyMatch(p -> ad.equals(shadowOf(p).getDataSource()) && p.isPlaying()));
        MediaPlayer playing = players.stream().filter(p -> ad.equals(shadowOf(p).getDataSource())).findFirst().get();
        // no ad for the next break
        Configs.serve(server, "ads.apps.example/feedroll-vast.xml", "<Ad id=\"kitchen-knives\">", "<Extensions>", "</Ad>", "</Extensions>");
        playing.seekTo(playing.getDuration() - 100);
        host.runUntil(() -> feedrollRows(lobby, g) == 0);
        assertEquals(2, server.getRequests().stream().filter(r -> r.path.equals("/feedroll-vast.xml")).count());
    }

    @Test
    public void withAnUnreadableFeedrollConfigItsRowIsDroppedAsWhenNoAdFollows() {
        Configs.serve(server, Configs.CONFIG, "<feedroll><![CDATA[{", "<feedroll><![CDATA[{{");
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        int g = lobby.group("ארוחות ערב");
        assertEquals(1, feedrollRows(lobby, g));
        lobby.show(g, 1);
        host.runUntil(() -> feedrollRows(lobby, g) == 0);
    }
}
