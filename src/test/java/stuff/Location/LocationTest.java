/*
 * Drives the app under Robolectric from a faked device position to what that position changes: the
 * dictionary placeholders that end up in the feedroll's ad request, and whether the privacy
 * overlay appears and stays dismissed. Three tests place the device with at() before
 * AppHost.launch, so the position is already set when the app starts. The last test withdraws the
 * permission granted in the @Before and lets the StandInServer's answer decide the overlay
 * instead.
 */
package stuff.Location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import com.jalnovan.foodApp.R;
import activities.LobbyActivity;
import standin.AppHost;
import stuff.Utils.DictionaryUtils;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/** The device's location: the location campaigns of the ads, and the privacy overlay abroad. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends OnDevice {
    @Before
    public void locationAllowed() {
        // Granted before every test; the last test denies it again to run with no location at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device is here, as its location provider reports. */
    private void at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        // Both the last known fix and a live update are set, so the app sees the position whether
        // it reads the last fix or listens for updates.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    @Test
    public void theLocationCampaignsAroundTheDeviceFillTheAdPlaceholders() {
        at(32.0690, 34.7690);
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        // The campaign keys are filled asynchronously after launch, so the test waits on the first
        // one before reading the rest.
        host.runUntil(() -> "markets,".equals(DictionaryUtils.getValue("%LOCATION_CAMPAIGN%")));
        assertEquals("carmel-market,", DictionaryUtils.getValue("%LOCATION_SUB_CAMPAIGN%"));
        assertEquals("tel-aviv,", DictionaryUtils.getValue("%LOCATION_MAKO%"));
        // 32.0690 given to at() comes back as "32.069", without the trailing zero.
        assertEquals("32.069", DictionaryUtils.getValue("%LAT%"));
        // the feedroll's ad request carries the sub-campaign, each pair apart from the tag's own
        lobby.show(lobby.group("ארוחות ערב"), 1);
        // Showing row 1 of the dinner group brings in the feedroll; the test waits until its
        // request has reached the StandInServer.
        host.runUntil(() -> host.server.getRequests().stream().anyMatch(r -> r.path.equals("/feedroll-vast.xml")));
        // cust_params is one &-joined string of key=value pairs; splitting it and using
        // containsAll checks the three pairs whatever their order and whatever other pairs are
        // present.
        List<String> pairs = Arrays.asList(host.server.getRequests().stream().filter(r -> r.path.equals("/feedroll-vast.xml"))
                .findFirst().get().param("cust_params").split("&"));
        assertTrue(pairs.toString(), pairs.containsAll(Arrays.asList("location_sub_campaign=carmel-market,", "feedroll_support=true", "section=food")));
    }

    /**
     * Null means the overlay is not in the activity's view hierarchy.
     */
    private View overlay(Activity a) {
        return a.findViewById(R.id.gdpr_container);
    }

    @Test
    public void abroadThePrivacyOverlayShowsItsPageAndItsButtonClosesItForGood() {
        at(48.8566, 2.3522);
        host = AppHost.launch(null);
        LobbyActivity lobby = host.await(LobbyActivity.class);
        // The overlay is added some time after the lobby opens, so the test waits for it rather
        // than asserting at once.
        host.runUntil(() -> overlay(lobby) != null);
        assertEquals("http://apps.example/mobile/gdpr.html", shadowOf((android.webkit.WebView) lobby.findViewById(R.id.gdpr_text_iframe)).getLastLoadedUrl());
        lobby.findViewById(R.id.gdpr_button).performClick();
        assertNull(overlay(lobby));
        // The false canShowGDPR flag is what keeps the overlay closed on the relaunch that
        // follows.
        assertFalse(app.getSharedPreferences("GDPR_preferences", Context.MODE_PRIVATE).getBoolean("canShowGDPR", true));
        host.close();
        host = AppHost.launch(null);
        LobbyActivity again = LobbyScreen.start(host).activity;
        // Gives the overlay a second to appear if it were going to, so the null that follows is
        // meaningful.
        host.settle(1000);
        assertNull(overlay(again));
    }

    @Test
    public void atHomeThereIsNoOverlay() {
        at(32.0853, 34.7818);
        host = AppHost.launch(null);
        LobbyActivity lobby = LobbyScreen.start(host).activity;
        host.settle(1500);
        assertNull(overlay(lobby));
    }

    @Test
    public void withoutALocationTheServerTellsWhetherTheDeviceIsAbroad() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        host = AppHost.launch(null);
        host.server.answer("apps.example/mobile/is-abroad", standin.StandInServer.Response.text(200, "text/plain", "1"));
        LobbyActivity lobby = host.await(LobbyActivity.class);
        // The test's only check is that the overlay appears, and runUntil returning is the pass.
        host.runUntil(() -> overlay(lobby) != null);
    }
}
