/*
 * Drives push notifications end to end on a Robolectric device. The app is launched through
 * AppHost and reaches its lobby. It then registers its token with the server, and the assertions
 * read the per-token tag sets that server keeps in Servers.services().pushTags. Settings tests
 * open PushNotificationActivity from the lobby menu and flip its switches, while the server
 * records each /pns/set call. Delivery tests hand a messaging intent straight to the app's
 * listener service and read the notification that Robolectric's NotificationManager shadow
 * captured, including the intent a tap would open.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.jalnovan.foodApp.R;
import standin.AppHost;
import standin.Servers;
import stuff.Utils.Utils;
import testsupport.Configs;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/** Push notifications: registration, their settings, a push received and opened. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends OnDevice {
    @Before
    public void noTagsYet() {
        // The tag map lives in a shared services object, so without clearing it, tags left by an
        // earlier test would carry into this one's checks.
        Servers.services().pushTags.clear();
    }

    /** The device's push registration id, as the app saved it from its token. */
    private String token() {
        // The value is null until the app has saved a registration id, so tags() looks up nothing
        // useful before registration.
        return app.getSharedPreferences("RegIdManager", Context.MODE_PRIVATE).getString("registration_id", null);
    }

    private Set<String> tags() {
        return Servers.services().pushTags.get(token());
    }

    private LobbyScreen registered() {
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        // Keeps running the app until the server holds exactly the one default tag for this
        // device's token. A partial set or an extra tag keeps it waiting, so every test starts
        // from that known state.
        host.runUntil(() -> tags() != null && tags().equals(Set.of("recipe_of_the_day")));
        return lobby;
    }

    @Test
    public void theFirstHomepageRegistersTheDeviceToTheDefaultNotifications() {
        registered();
        // Both the app's own stored flag and a /pns/tags request seen by the server must show the
        // registration.
        assertTrue(Utils.isAlreadyRegisteredToDefaultNotification(app));
        assertTrue(host.server.getRequests().stream().anyMatch(r -> r.path.equals("/pns/tags")));
    }

    @Test
    public void theSettingsShowTheRegisteredOptionsAndTheirSwitchesRegisterAndUnregister() {
        LobbyScreen lobby = registered();
        lobby.menu("הודעות פוש");
        PushNotificationActivity settings = host.await(PushNotificationActivity.class);
        View layout = settings.findViewById(R.id.pushNotificationLayout);
        // Waiting for the last option's label shows the list has been built from the notification
        // config before the other labels are checked.
        host.runUntil(() -> AppHost.texts(layout).contains("סרטונים חדשים"));
        assertTrue(AppHost.texts(layout).containsAll(List.of("מתכונים", "מתכון היום", "תפריט לסוף השבוע", "וידאו")));
        // daily, weekend, new videos, then the emergency alerts
        List<ImageView> switches = AppHost.collect(layout, ImageView.class, new java.util.ArrayList<>());
        // Only views with the id button are switches; the other ImageViews in the layout are
        // dropped, so indices 0 to 2 below follow that order.
        switches.removeIf(v -> v.getId() != R.id.button);
        ImageView daily = switches.get(0), weekend = switches.get(1), videos = switches.get(2);
        // A switch's tag holds its state as a Boolean. Daily starts on because registration chose
        // its tag, and weekend starts off.
        assertEquals(true, daily.getTag());
        assertEquals(false, weekend.getTag());
        videos.performClick();
        // The tag flips only once the app has handled the click, so the test waits for it rather
        // than asserting at once.
        host.runUntil(() -> Boolean.TRUE.equals(videos.getTag()));
        assertEquals(Set.of("recipe_of_the_day", "new_videos"), tags());
        // on in a group turns the group's other option off
        weekend.performClick();
        host.runUntil(() -> Boolean.FALSE.equals(daily.getTag()) && Boolean.TRUE.equals(weekend.getTag()));
        // After the weekend switch, the set call sends the whole remaining list comma-joined as
        // new_videos,weekend_menu, with recipe_of_the_day gone.
        host.runUntil(() -> host.server.getRequests().stream().anyMatch(r -> r.path.equals("/pns/set") && "new_videos,weekend_menu".equals(r.param("tags"))));
        videos.performClick();
        host.runUntil(() -> Boolean.FALSE.equals(videos.getTag()));
        // Each switch change sends its own full list, so only the last /pns/set call shows the
        // state after new videos was turned off.
        List<String> sets = host.server.getRequests().stream().filter(r -> r.path.equals("/pns/set")).map(r -> r.param("tags")).toList();
        assertFalse(sets.get(sets.size() - 1).contains("new_videos"));
    }

    @Test
    public void aNotificationMissingAKeyIsLeftOutAndTheOthersAndTheEmergencyAlertsStillShow() {
        // The notification config is served with one option's text entry replaced by nothing, so
        // that option lacks a key it needs.
        Configs.serve(Servers.start(), "apps.example/mobile/notification-config.json", ",\"text\":\"מתכון היום\"", "");
        LobbyScreen lobby = registered();
        lobby.menu("הודעות פוש");
        View layout = host.await(PushNotificationActivity.class).findViewById(R.id.pushNotificationLayout);
        host.runUntil(() -> AppHost.texts(layout).contains("סרטונים חדשים"));
        // The emergency alerts row still appears, and the option without its text is absent rather
        // than breaking the whole list.
        assertTrue(AppHost.texts(layout).contains("התרעות חירום"));
        assertFalse(AppHost.texts(layout).contains("מתכון היום"));
    }

    /** A push as the push service delivers it: to the app's messaging service, by its action. */
    private Notification receive(String url) {
        // 4711 is passed as the pushId, and the notification is then looked up under that same
        // number as its id.
        NotificationManager manager = deliver(url, "4711");
        host.runUntil(() -> shadowOf(manager).getNotification(4711) != null);
        return shadowOf(manager).getNotification(4711);
    }

    private NotificationManager deliver(String url, String pushId) {
        // The intent carries the action that FirebaseMessagingService handles and the app's
        // package. Its extras are title, alert text, sound, pushId, target url and image.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName())
                .putExtra("alert", "עוגת לימון חדשה באתר").putExtra("push_title", "מתכון חדש").putExtra("sound", "1")
                .putExtra("pushId", pushId).putExtra("url", url).putExtra("image", "http://www.foodsite.example/images/lemon-pie.png");
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(push, 0);
        // Exactly one service in the app must resolve this intent, so the manifest routes the push
        // to a single listener.
        assertEquals(1, services.size());
        // The listener service is built directly with the intent, created, and given startCommand
        // with flags 0 and start id 1, as a system start would do.
        Robolectric.buildService(infra.MakoMobileGCMListenerService.class, push).create().startCommand(0, 1);
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void aPushWhoseIdIsNoNumberIsPostedToo() {
        registered();
        NotificationManager manager = deliver("http://go.foodsite.example/lemon", "abc");
        // With a pushId of abc there is no number to look up by, so the test waits for the count
        // of all posted notifications to reach one.
        host.runUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        assertEquals("מתכון חדש", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aReceivedPushIsPostedAsANotificationWithItsImageAndShare() {
        registered();
        Notification n = receive("http://go.foodsite.example/lemon");
        assertEquals("מתכון חדש", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("עוגת לימון חדשה באתר", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("mako", n.getChannelId());
        // Both the collapsed and the expanded custom views must be set on the notification.
        assertTrue(n.bigContentView != null && n.contentView != null);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("activities.Splash", open.getComponent().getClassName());
        // The tap opens Splash with the url carrying the push tracking parameters appended; the
        // campaign value is the pushId, 4711.
        assertEquals("http://go.foodsite.example/lemon?utm_source=" + base.App.PUSH_UTM_SOURCE
                + "&utm_medium=Push_Notification&utm_campaign=4711", open.getStringExtra("url"));
    }

    @Test
    public void anOpenedPushOpensTheLobbyAndThenItsRecipeThroughTheShortLink() {
        registered();
        Intent open = shadowOf(receive("http://go.foodsite.example/lemon").contentIntent).getSavedIntent();
        // The first host is closed and a fresh one is launched with the saved tap intent, as a tap
        // on the notification would start the app.
        host.close();
        host = AppHost.launchWith(open);
        host.await(LobbyActivity.class);
        // The lobby opens first, then the article at the full recipe address the short link led
        // to.
        ArticleViewer article = host.await(ArticleViewer.class);
        assertTrue(article.getArticleUrl().startsWith("http://www.foodsite.example/recipes/lemon-pie"));
        // The short-link host must have been requested on the server, which shows the url was
        // resolved through it.
        assertTrue(host.server.getRequests().stream().anyMatch(r -> r.host.equals("go.foodsite.example")));
    }
}
