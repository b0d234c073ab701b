/*
 * Tests the lobby's side menu after a launch through AppHost: opening it from the header button,
 * the items it shows as SideMenuParams, and what each item starts. Helpers open the menu and
 * return its top-level ListView, tap an item by name through LobbyScreen, and list the item names.
 * Tests then assert on the activity stack, intents handed to other apps, push tags held by the
 * server, or a menu config rewritten by Configs before launch.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import com.jalnovan.foodApp.R;
import standin.AppHost;
import standin.Servers;
import side_menu.SideMenuParams;
import stuff.Utils.DictionaryUtils;
import stuff.Utils.Utils;
import testsupport.Configs;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/** The side menu of the lobby, from the app's start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest extends OnDevice {
    /**
     * Set by start(), which each test calls itself, so a test can change served configs before
     * launching.
     */
    private LobbyScreen lobby;

    private void start() {
        host = AppHost.launch(null);
        lobby = LobbyScreen.start(host);
    }

    /** Opens the menu from the header button; returns the list of its top level. */
    private ListView open(LobbyActivity activity) {
        activity.findViewById(R.id.btnMenu).performClick();
        // The menu animates open, so time passes before its state and views are checked.
        host.settle(400);
        assertTrue(activity.sideMenu.isSideMenuOpened());
        return activity.findViewById(R.id.sideMenuLayout).findViewById(R.id.ListView);
    }

    private void tap(ListView list, String name) {
        LobbyScreen.tap(host, list, name);
    }

    /** The names of the items the list shows. */
    private static List<String> texts(ListView list) {
        List<String> all = new ArrayList<>();
        for (int p = 0; p < list.getCount(); p++) {
            // Header and other rows are not SideMenuParams and are skipped, so indices in this
            // list leave out header views.
            if (list.getItemAtPosition(p) instanceof SideMenuParams) all.add(((SideMenuParams) list.getItemAtPosition(p)).getName());
        }
        return all;
    }

    @Test
    public void theHeaderButtonOpensTheMenuOfTheConfigWithItsImagesAndBackClosesItFirst() {
        start();
        ListView menu = open(lobby.activity);
        assertTrue(texts(menu).containsAll(List.of("ראשי", "עוגות", "לפי נושא", "המתכונים שלי", "הגדרות")));
        List<ImageView> images = AppHost.collect(menu, ImageView.class, new ArrayList<>());
        // At least one shown image holds a bitmap, meaning a menu image was actually loaded.
        assertTrue(images.stream().anyMatch(i -> i.isShown() && i.getDrawable() instanceof BitmapDrawable));
        // Back returns true while the menu is open, closing the menu without finishing the lobby.
        assertTrue(lobby.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(lobby.activity.sideMenu.isSideMenuOpened());
        assertFalse(lobby.activity.isFinishing());
    }

    @Test
    public void itsItemsOpenAChannelASubmenusLinkAndTheActivitiesTheyName() {
        start();
        tap(open(lobby.activity), "עוגות");
        // A channel item opens a new LobbyActivity on top, and its current channel guid shows
        // which channel. finish() below returns to the first lobby.
        host.runUntil(() -> host.top() instanceof LobbyActivity && "cakes".equals(((LobbyActivity) host.top()).mCurrentChannel.mGuid));
        host.top().finish();
        host.settle(300);
        ListView menu = open(lobby.activity);
        tap(menu, "לפי נושא");
        // A submenu tap adds a second ListView inside the menu layout; index 1 picks it after the
        // top-level list at 0.
        ListView submenu = (ListView) AppHost.collect(lobby.activity.findViewById(R.id.sideMenuLayout), ListView.class, new ArrayList<>()).get(1);
        assertTrue(texts(submenu).contains("מרקים"));
        tap(submenu, "מרקים");
        host.runUntil(() -> host.top() instanceof LobbyActivity && "soups".equals(((LobbyActivity) host.top()).mCurrentChannel.mGuid));
        host.top().finish();
        host.settle(300);
        tap(open(lobby.activity), "המתכונים שלי");
        host.await(FavoritesActivity.class).finish();
        host.settle(300);
        tap(open(lobby.activity), "הגדרות");
        host.await(Settings.class);
    }

    @Test
    public void itsSearchBoxStartsASearch() {
        start();
        ListView menu = open(lobby.activity);
        EditText box = menu.findViewById(R.id.searchHeaderEdit);
        box.setText("עוגה");
        menu.findViewById(R.id.searchHeaderBtnSearch).performClick();
        assertEquals("עוגה", host.await(SearchActivity.class).getIntent().getStringExtra("search-string"));
    }

    @Test
    public void shareTheAppAndContactUsHandTheirMessagesToOtherApps() {
        start();
        tap(open(lobby.activity), "שתפו את האפליקציה");
        Intent share = host.handedOut(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://play.google.com/store/apps/details?id=com.jalnovan.foodApp"));
        // The intents handed out so far are cleared so that the next handedOut can find only the
        // contact chooser.
        host.outside.clear();
        tap(open(lobby.activity), "צור קשר");
        Intent mail = host.handedOut(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // For a mailto data uri, the scheme-specific part is the address.
        assertEquals("contact@foodsite.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 2.14"));
        // The contact mail body carries both the version line and a log section.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("========= LOG"));
    }

    @Test
    public void theNotificationToggleRegistersTheDeviceAndUnregistersIt() {
        start();
        // The key under which the server stores this device's tags is read from the app's
        // dictionary entry for the registration id.
        String device = DictionaryUtils.getValue("%REG_ID%");
        ListView menu = open(lobby.activity);
        // texts() skips headers, so the header count is added back to get the list position; for
        // example, item 3 with 1 header is at position 4.
        int at = texts(menu).indexOf("התראות") + menu.getHeaderViewsCount();
        menu.setSelection(at);
        host.settle(300);
        View toggle = menu.getChildAt(at - menu.getFirstVisiblePosition()).findViewById(R.id.leftImage);
        // The test works from either starting state: the first click must flip the stored flag.
        boolean wasOn = Utils.isAlreadyRegisteredToDefaultNotification(lobby.activity);
        toggle.performClick();
        host.runUntil(() -> Utils.isAlreadyRegisteredToDefaultNotification(lobby.activity) != wasOn);
        // The server's tag set becomes empty exactly when the device was registered before, and
        // the second click restores the opposite.
        host.runUntil(() -> Servers.services().pushTags.get(device).isEmpty() == wasOn);
        toggle.performClick();
        host.runUntil(() -> Servers.services().pushTags.get(device).isEmpty() != wasOn);
    }

    @Test
    public void withSearchOffItsHeaderButtonsOpenTheirLinksThoughFewerThanItsThreeSlots() {
        // The menu config is rewritten before launch: search is switched off and one header button
        // entry is removed, leaving fewer buttons than the three slots.
        Configs.serve(Servers.start(), "apps.example/mobile/menu.json", "\"enable_search\": \"true\"", "\"enable_search\": \"false\"",
                ",\n      {\"name\": \"יוטיוב\", \"image\": \"http://www.foodsite.example/images/button-youtube.png\", \"link\": \"http://videos.example/foodsite\"}", "");
        start();
        ListView menu = open(lobby.activity);
        TextView first = menu.findViewById(R.id.firstButtonText);
        // With search off, the first slot holds the first header button from the config.
        assertEquals("פייסבוק", first.getText().toString());
        menu.findViewById(R.id.firstButton).performClick();
        host.runUntil(() -> host.handedOut(Intent.ACTION_VIEW) != null);
        // A header button hands its link to another app as a VIEW intent rather than opening it
        // inside.
        assertEquals("http://social.example/foodsite", host.handedOut(Intent.ACTION_VIEW).getDataString());
    }
}
