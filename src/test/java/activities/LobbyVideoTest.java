/*
 * Checks video teasers in the lobby and in the video feed screen: that they play, hand their
 * position to the full-screen player, share and open their article, and that their periodic
 * playing-time poll stops once their screen is destroyed. polls() detects the poll by walking the
 * main looper's pending messages through reflection. It looks for a callback whose class was
 * declared inside a method named timed_check of the given player class. Video views are made ready
 * with AppHost.prepare, and asynchronous state is awaited with host.runUntil.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import adapters.LobbyAdapter;
import com.jalnovan.foodApp.R;
import handlers.EMVideoViewWrapper;
import standin.AppHost;
import standin.Servers;
import standin.StandInServer;
import testsupport.LobbyScreen;
import testsupport.OnDevice;
import video.AdEnabledVideoPlayer;

/** Video in the lobby and the video feed, from the app's start against the video and ad servers. */
@RunWith(RobolectricTestRunner.class)
public class LobbyVideoTest extends OnDevice {
    private final StandInServer server = Servers.start();

    private boolean requested(String start) {
        // Builds host, path, "?" and query for each recorded request and matches its start.
        return server.getRequests().stream().anyMatch(r -> (r.host + r.path + "?" + r.query).startsWith(start));
    }

    @Test
    public void theInlineTeaserPlaysInItsRowAndExpandsToThePlayerAtItsPosition() {
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        int[] at = lobby.find("ערב פסטה בווידאו");
        assertEquals(LobbyAdapter.CHILD_TYPE_VIDEO_TEASER, lobby.adapter().getChildType(at[0], at[1]));
        View row = lobby.show(at[0], at[1]);
        EMVideoViewWrapper teaser = AppHost.collect(row, EMVideoViewWrapper.class, new ArrayList<>()).get(0);
        VideoView screen = AppHost.collect(teaser, VideoView.class, new ArrayList<>()).get(0);
        // The video URI is set on the view asynchronously, so it is awaited before being checked.
        host.runUntil(() -> shadowOf(screen).getVideoURIString() != null);
        assertTrue(shadowOf(screen).getVideoURIString().startsWith("http://cdn"));
        // Preparing the view with a 90,000 ms duration is what starts playback in the row.
        AppHost.prepare(screen, 90_000);
        assertTrue(teaser.isPlaying());
        // The seek to 12,000 ms sets a known position, which the full-screen player must receive
        // in its intent.
        teaser.seekTo(12_000);
        List<ImageView> icons = AppHost.collect(teaser, ImageView.class, new ArrayList<>());
        // The expand icon is picked among the teaser's ImageViews by the resource its drawable was
        // created from.
        ImageView expand = icons.stream().filter(i -> i.getDrawable() != null
                && shadowOf(i.getDrawable()).getCreatedFromResId() == R.drawable.video_teaser_full_screen).findFirst().get();
        expand.performClick();
        expand.performClick();
        VideoPlayerActivity player = host.await(VideoPlayerActivity.class);
        // The -1 default would show up if the intent had no video-position extra.
        assertEquals(12_000, player.getIntent().getLongExtra("video-position", -1));
    }

    /** Whether the main looper holds a tick of the playing-time poll of this player class. */
    private static boolean polls(Class<?> player) {
        try {
            // mMessages is the head of the queue's pending messages and Message.next links to the
            // following one, so the loop visits every pending message in order.
            java.lang.reflect.Field first = android.os.MessageQueue.class.getDeclaredField("mMessages");
            java.lang.reflect.Field next = android.os.Message.class.getDeclaredField("next");
            first.setAccessible(true);
            next.setAccessible(true);
            for (android.os.Message m = (android.os.Message) first.get(android.os.Looper.getMainLooper().getQueue()); m != null; m = (android.os.Message) next.get(m)) {
                // Only messages with a Runnable callback are checked. getEnclosingMethod returns
                // the method in which a local or anonymous class was declared, and null for other
                // classes and for lambdas.
                java.lang.reflect.Method in = m.getCallback() == null ? null : m.getCallback().getClass().getEnclosingMethod();
                if (in != null && in.getDeclaringClass() == player && in.getName().equals("timed_check")) return true;
            }
            return false;
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of reading as "no poll".
            throw new AssertionError(e);
        }
    }

    @Test
    public void theInlineTeasersPollEndsWhenItsLobbyIsClosedWhilePlaying() {
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        int[] at = lobby.find("ערב פסטה בווידאו");
        EMVideoViewWrapper teaser = AppHost.collect(lobby.show(at[0], at[1]), EMVideoViewWrapper.class, new ArrayList<>()).get(0);
        VideoView screen = AppHost.collect(teaser, VideoView.class, new ArrayList<>()).get(0);
        host.runUntil(() -> shadowOf(screen).getVideoURIString() != null);
        AppHost.prepare(screen, 90_000);
        // While the teaser plays, a poll tick must be pending, or the later check of its absence
        // would prove nothing.
        assertTrue(teaser.isPlaying() && polls(EMVideoViewWrapper.class));
        lobby.activity.finish();
        // The settle lets the lobby finish being destroyed and any already queued tick run before
        // the queue is inspected.
        host.settle(1000);
        assertTrue(lobby.activity.isDestroyed() && !polls(EMVideoViewWrapper.class));
    }

    @Test
    public void theVideoFeedListsItsVideosPlaysThemSharesOneAndOpensItsArticle() {
        // Launched with the feed url and the opening video's id, so the app starts on the video
        // feed.
        host = AppHost.launch("http://www.foodsite.example/videos/feed?vcmid=pasta-video");
        VideoFeed feed = host.await(VideoFeed.class);
        // the opening video first, then the others, each with its tag's name
        host.runUntil(() -> AppHost.texts(feed.getWindow().getDecorView()).containsAll(List.of("איך מכינים פסטה טרייה", "פסטה", "סלט ירוק בווידאו", "עוגת שוקולד בווידאו", "מתכונים")));
        // The related videos are requested with the opening video's id and its channel and gallery
        // ids.
        assertTrue(requested("www.video-portal.example/SuggestMoreVideos?&videoVCMId=pasta-video&chID=food-videos&vgID=food-gallery"));
        List<AdEnabledVideoPlayer> players = AppHost.collect(feed.getWindow().getDecorView(), AdEnabledVideoPlayer.class, new ArrayList<>());
        host.runUntil(() -> players.get(0).isPlaying());
        // the other rows wait for their play button
        host.settle(500);
        // After 500 ms only the first player plays, so the others have not started on their own.
        assertEquals(1, players.stream().filter(AdEnabledVideoPlayer::isPlaying).count());
        View row = (View) players.get(0).getParent();
        while (row.findViewById(R.id.share) == null) row = (View) row.getParent();
        row.findViewById(R.id.share).performClick();
        host.runUntil(() -> host.handedOut(Intent.ACTION_SEND) != null);
        // Only the end of the shared text is checked, because the video url is its last part.
        assertTrue(host.handedOut(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.foodsite.example/video/pasta-video?vcmid=pasta-video"));
        row.findViewById(R.id.article).performClick();
        assertEquals("http://www.foodsite.example/video/pasta-video?vcmid=pasta-video", host.await(ArticleViewer.class).getArticleUrl());
    }

    @Test
    public void aFeedVideoScrolledAwayAndBackStopsItsPollWhenTheFeedCloses() throws ReflectiveOperationException {
        host = AppHost.launch("http://www.foodsite.example/videos/feed?vcmid=pasta-video");
        VideoFeed feed = host.await(VideoFeed.class);
        List<AdEnabledVideoPlayer> players = feed.videoView;
        host.runUntil(() -> players.size() > 1 && players.get(0).isPlaying());
        // the first row's player reports its buffering, as a device's does
        android.media.MediaPlayer first = players.get(0).getMediaPlayer();
        java.lang.reflect.Field buffering = android.media.MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
        buffering.setAccessible(true);
        ((android.media.MediaPlayer.OnBufferingUpdateListener) buffering.get(first)).onBufferingUpdate(first, 100);
        // Scrolls the first row away by the feed's screenWidth and back after a settle, after
        // which its poll must be running again.
        feed.scroller.scrollTo(0, feed.screenWidth);
        host.settle(300);
        feed.scroller.scrollTo(0, 0);
        host.runUntil(() -> polls(AdEnabledVideoPlayer.class));
        // The back key is delivered straight to onKeyDown, and the settle gives the feed time to
        // be destroyed before the queue is inspected.
        feed.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        host.settle(1500);
        assertTrue(feed.isDestroyed() && !polls(AdEnabledVideoPlayer.class));
    }
}
