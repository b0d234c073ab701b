/*
 * Tests VideoPlayerActivity, reached from a lobby teaser or from a launch link, with the test's
 * server answering tickets, stats, ads and the CDNs. Helpers find the screen's VideoView, read the
 * path that Robolectric's shadow recorded as its stream, and count recorded requests by a host,
 * path and query prefix. ready() waits for a stream and finished ads, then has AppHost prepare the
 * player, so playback, seeking and controls can be checked. Some tests replace server answers with
 * an ad, 403 responses, or a handler that fails once.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import com.jalnovan.foodApp.R;
import standin.AppHost;
import standin.Servers;
import standin.StandInServer;
import stuff.Video.MakoVideoPlayer;
import testsupport.Configs;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/** The full-screen player, from the app's start against the video servers. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest extends OnDevice {
    /**
     * Created with the test instance, so answers can be set before each launch.
     */
    private final StandInServer server = Servers.start();

    private int count(String hostAndPathPrefix) {
        int n = 0;
        // Each request is rebuilt as host, path, a question mark and query, so a prefix can reach
        // into the query string in the order the request sent it.
        for (StandInServer.Request r : server.getRequests()) if ((r.host + r.path + "?" + r.query).startsWith(hostAndPathPrefix)) n++;
        return n;
    }

    private static VideoView player(VideoPlayerActivity screen) {
        List<VideoView> views = AppHost.collect(screen.getWindow().getDecorView(), VideoView.class, new ArrayList<>());
        // Null before a player view is in the window, and stream() relies on that.
        return views.isEmpty() ? null : views.get(0);
    }

    private static String stream(VideoPlayerActivity screen) {
        return player(screen) == null ? null : shadowOf(player(screen)).getVideoPath();
    }

    /** The player, with its stream ready once the ad tag has answered. */
    private VideoPlayerActivity ready(VideoPlayerActivity screen) {
        // The stream path must exist and all ads must be done before preparing, so the media
        // prepared is the content and not an ad.
        host.runUntil(() -> stream(screen) != null && ((MakoVideoPlayer) player(screen)).isAllAdsComplete());
        AppHost.prepare(player(screen), 90_000);
        host.settle(500);
        return screen;
    }

    @Test
    public void aVideoTeaserPlaysItsTicketedStreamAndReportsItsStartAndEnd() {
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        lobby.tap("איך מכינים פסטה טרייה");
        VideoPlayerActivity screen = ready(host.await(VideoPlayerActivity.class));
        // The stream comes from either CDN host and carries a token with an exp number and a hex
        // hmac; on failure the actual path is shown as the message.
        assertTrue(stream(screen), stream(screen).matches("http://cdn[12]\\.video\\.foodsite\\.example/vod/pasta-video_sd\\.mp4\\?hdnts=exp=\\d+~hmac=[0-9a-f]+"));
        assertTrue(count("video.foodsite.example/ticket?app=ochel-android&version=2.14") >= 1);
        assertEquals("איך מכינים פסטה טרייה", ((android.widget.TextView) screen.findViewById(R.id.title)).getText().toString());
        // One click stat for this video and channel is sent at start.
        host.runUntil(() -> count("stats.apps.example/video-click?video=pasta-video&channel=food-videos") == 1);
        host.runUntil(() -> count("stats.apps.example/video?") >= 1);
        host.backTo(lobby.activity);
        // A second video stat appears only after going back to the lobby.
        host.runUntil(() -> count("stats.apps.example/video?") >= 2);
    }

    @Test
    public void aPrerollAdPlaysInThePlayerBeforeTheVideo() {
        // The VAST answer is read from the served files, so its media file is what plays first.
        server.answer("ads.apps.example/vast", StandInServer.Response.text(200, "text/xml", Configs.read("ads.apps.example/feedroll-vast.xml")));
        host = AppHost.launch("http://www.foodsite.example/video/salad-video?vcmid=salad-video");
        VideoPlayerActivity screen = host.await(VideoPlayerActivity.class);
        // within the configured seconds the VAST's media file comes, and plays as an ad
        host.runUntil(() -> "http://cdn2.video.foodsite.example/vod/pasta-video_sd.mp4".equals(stream(screen)));
        MakoVideoPlayer player = (MakoVideoPlayer) player(screen);
        // The ad is prepared with 10_000 and its MediaPlayer is kept, to fire its completion
        // below.
        android.media.MediaPlayer ad = AppHost.prepare(player, 10_000);
        host.runUntil(player::isPlaying);
        assertTrue(player.isAdDisplayed());
        // Completion is fired through the shadow's listener with the ad's MediaPlayer, moving the
        // player on to the content stream.
        shadowOf(player).getOnCompletionListener().onCompletion(ad);
        host.runUntil(() -> stream(screen).contains("salad-video"));
        assertFalse(player.isAdDisplayed());
        AppHost.prepare(player, 90_000);
        host.runUntil(player::isPlaying);
    }

    @Test
    public void itsControlsPauseAndPlayMuteShareAndOpenTheLogosLink() {
        host = AppHost.launch("http://www.foodsite.example/video/salad-video?vcmid=salad-video");
        VideoPlayerActivity screen = ready(host.await(VideoPlayerActivity.class));
        View play = screen.findViewById(R.id.playPauseBtn), mute = screen.findViewById(R.id.muteBtn);
        host.runUntil(() -> player(screen).isPlaying());
        // Each click toggles playback, checked right after the click with no wait.
        play.performClick();
        assertFalse(player(screen).isPlaying());
        play.performClick();
        assertTrue(player(screen).isPlaying());
        Object muted = mute.getTag();
        mute.performClick();
        // The mute button's tag holds its Boolean state, and each click flips it.
        assertEquals(!(Boolean) muted, mute.getTag());
        screen.findViewById(R.id.shareBtn).performClick();
        host.runUntil(() -> host.handedOut(android.content.Intent.ACTION_CHOOSER) != null);
        android.content.Intent share = host.handedOut(android.content.Intent.ACTION_CHOOSER).getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(android.content.Intent.EXTRA_TEXT).contains("salad-video"));
        screen.findViewById(R.id.logo).performClick();
        // The logo's link opens something on top, so the player is no longer the top screen.
        host.runUntil(() -> host.top() != screen);
    }

    @Test
    public void aVideoLeftMidwayResumesWhereItWasLeft() {
        String link = "http://www.foodsite.example/video/cake-video?vcmid=cake-video";
        host = AppHost.launch(link);
        ready(host.await(VideoPlayerActivity.class));
        // Seeks to 40,000 ms before closing the host, so the saved position is what a relaunch
        // reads.
        player((VideoPlayerActivity) host.top()).seekTo(40_000);
        host.close();
        host = AppHost.launch(link);
        VideoPlayerActivity again = ready(host.await(VideoPlayerActivity.class));
        // The relaunched player for the same link resumes exactly at 40,000 ms.
        assertEquals(40_000, player(again).getCurrentPosition());
    }

    @Test
    public void aVideoTheCdnRefusesShowsTheBlockedMessage() {
        // Both CDN hosts refuse with 403, so no host remains to fall back to.
        server.answer("cdn1.video.foodsite.example/*", StandInServer.Response.text(403, "text/plain", "blocked"));
        server.answer("cdn2.video.foodsite.example/*", StandInServer.Response.text(403, "text/plain", "blocked"));
        host = AppHost.launch("http://www.foodsite.example/video/pasta-video?vcmid=pasta-video");
        VideoPlayerActivity screen = host.await(VideoPlayerActivity.class);
        View message = screen.findViewById(R.id.videoMessage);
        host.runUntil(() -> message.getVisibility() == View.VISIBLE);
        assertTrue(AppHost.texts(message).contains(screen.getString(R.string.video_blocked)));
    }

    @Test
    public void aLiveChannelPlaysWithTheLiveChannelsStripWhoseChannelsOpen() {
        host = AppHost.launch("http://www.foodsite.example/video/live1?live=true&vcmid=live1");
        VideoPlayerActivity screen = host.await(VideoPlayerActivity.class);
        host.runUntil(() -> "http://cdn1.video.foodsite.example/live/food.m3u8".equals(stream(screen)));
        AppHost.prepare(player(screen), 90_000);
        View strip = screen.findViewById(R.id.liveChannelContainer);
        // The strip holds one channel; its first child's first child is the view that opens it,
        // adding a second player.
        host.runUntil(() -> strip != null && ((android.view.ViewGroup) strip).getChildCount() == 1);
        ((android.view.ViewGroup) ((android.view.ViewGroup) strip).getChildAt(0)).getChildAt(0).performClick();
        host.runUntil(() -> host.activities.stream().filter(a -> a instanceof VideoPlayerActivity).count() == 2);
    }

    @Test
    public void aVideoWhoseFirstCdnFailsPlaysFromTheNextWithNoErrorMessage() {
        // whichever CDN is asked first fails once
        StandInServer.Handler failOnce = r -> {
            // restoreAll drops both failing answers on the first hit, so the next CDN request, to
            // either host, gets its normal answer.
            server.restoreAll();
            return StandInServer.Response.text(500, "text/plain", "failing");
        };
        server.answer("cdn1.video.foodsite.example/*", failOnce);
        server.answer("cdn2.video.foodsite.example/*", failOnce);
        host = AppHost.launch("http://www.foodsite.example/video/pasta-video?vcmid=pasta-video");
        VideoPlayerActivity screen = ready(host.await(VideoPlayerActivity.class));
        host.runUntil(() -> player(screen).isPlaying());
        // The failed request is still recorded with status 500, which proves the fallback really
        // happened.
        assertTrue(server.getRequests().stream().anyMatch(r -> r.host.startsWith("cdn") && r.status == 500));
        // Recovering on the next CDN leaves the error message hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.videoMessage).getVisibility());
    }
}
