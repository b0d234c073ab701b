/*
 * Tests ads with a fresh app launch before each test. NAME_ASCENDING runs the tests in the order
 * interstitials, outbrainLists, outbrainsStrip, teaserBanner, then theAdConfiguration. They cover
 * the in-house interstitial and its landing page, the bottom banner once the ad configuration
 * fills its server variable, the outbrain strip's place and widget id, outbrain lists whose config
 * never comes, and the lobby's teaser banner.
 */
package stuff.AdLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.jalnovan.foodApp.R;
import activities.LobbyActivity;
import standin.AppHost;
import stuff.Utils.DictionaryUtils;
import testsupport.LobbyScreen;
import testsupport.OnDevice;
import testsupport.Page;

/** Ads: their configuration, banners, interstitials and landing page, from the start (the interstitials first, as the app's first run shows them). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest extends OnDevice {
    /**
     * Set by interstitial() and tapped by the test that calls it.
     */
    private Page adPage;

    @Before
    public void start() {
        host = AppHost.launch(null);
    }

    @Test
    public void theAdConfigurationFillsItsServerVariableAndTheBottomBannerLoadsWithIt() {
        LobbyScreen lobby = LobbyScreen.start(host);
        // The banner is only checked once the ad configuration has set this dictionary value.
        host.runUntil(() -> "food-2026".equals(DictionaryUtils.getValue("%SERVER_VAR%")));
        host.runUntil(() -> ((android.view.ViewGroup) lobby.activity.findViewById(R.id.ad)).getChildCount() > 0);
        PublisherAdView banner = (PublisherAdView) ((android.view.ViewGroup) lobby.activity.findViewById(R.id.ad)).getChildAt(0);
        assertTrue(banner.getAdUnitId(), banner.getAdUnitId().endsWith("bottom"));
    }

    /** The in-house interstitial's page, played as the web view would load it. */
    private MaavaronActivity interstitial() {
        // Waits until the interstitial's view exists and its web view has been told to load, then
        // renders that page so it can be tapped.
        host.runUntil(() -> AdsManager.mMaavaronAdView != null && org.robolectric.Shadows.shadowOf(AdsManager.mMaavaronAdView.mWebView).getLastLoadedUrl() != null);
        adPage = Page.load(AdsManager.mMaavaronAdView.mWebView);
        assertEquals("http://ads.apps.example/interstitial.html", adPage.url);
        adPage.logHtml("GET_INNER_HTML");
        return host.await(MaavaronActivity.class);
    }

    @Test
    public void interstitialsShowOnceInTheirGracePeriodAndAClickOpensTheLandingPage() {
        MaavaronActivity maavaron = interstitial();
        adPage.tap("מבצע כלי מטבח");
        AdLandingPage landing = host.await(AdLandingPage.class);
        assertEquals("http://shop.foodsite.example/sale", org.robolectric.Shadows.shadowOf((android.webkit.WebView) landing.findViewById(R.id.landingPage)).getLastLoadedUrl());
        host.backTo(maavaron);
        maavaron.onBackPressed();
        assertTrue(maavaron.isFinishing());
        // Opening a second lobby from the menu gives the ad a chance to show again within its
        // grace period.
        LobbyScreen lobby = LobbyScreen.start(host);
        lobby.menu("עוגות");
        host.runUntil(() -> host.top() instanceof LobbyActivity && host.top() != lobby.activity);
        host.settle(2000);
        // A count of 1 means only the first interstitial was ever started.
        assertEquals(1, host.activities.stream().filter(a -> a instanceof MaavaronActivity).count());
    }

    @Test
    public void outbrainsStripAfterTheDinnersAsksForItsWidgetOfThePage() throws ReflectiveOperationException {
        LobbyScreen lobby = LobbyScreen.start(host);
        // Finds the first group holding an outbrain ordering item; it must come right after the
        // dinners group.
        int g = 0;
        while (lobby.adapter().getGroup(g).getOutbrainInOrderingItem() == null) g++;
        assertEquals(lobby.group("ארוחות ערב") + 1, g);
        lobby.show(g, -1);
        assertTrue(AppHost.texts(lobby.list).contains("מומלץ לכם"));
        java.lang.reflect.Field widget = base.OutbrainApi.class.getDeclaredField("widgetId");
        widget.setAccessible(true);
        // widgetId is a private static field, so it is read by reflection and polled until the
        // strip's request has set it.
        host.runUntil(() -> {
            try {
                return "APP_1".equals(widget.get(null));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void outbrainListsWhoseConfigNeverComesEachFailAfterFivePolls() {
        LobbyScreen lobby = LobbyScreen.start(host);
        // A one-element array so the anonymous listener can count failures.
        int[] failed = {0};
        base.OutbrainApi.IOutbrainListener listener = new base.OutbrainApi.IOutbrainListener() {
            @Override
            public void successfullyLoadOutbrainRecommendationList(String url, String widgetId, com.outbrain.OBSDK.Entities.OBRecommendationsResponse recResp) {
            }

            @Override
            public void failedToLoadOutbrainRecommendationList() {
                failed[0]++;
            }
        };
        // the soups lobby has no outbrain config; a poll a second
        for (int load = 1; load <= 2; load++) {
            base.OutbrainApi.loadOutbrainRecommendationListUsingOutbrainLobbyConfig(lobby.activity, "soups", null, false, listener);
            // Five polls a second apart end near 5 s, so no new failure is seen at 4.5 s and
            // exactly one more by 6 s. The second load repeats this, so each load fails once: 0
            // then 1, then 1 then 2.
            host.settle(4500);
            assertEquals(load - 1, failed[0]);
            host.settle(1500);
            assertEquals(load, failed[0]);
        }
    }

    /** The lobby's teaser banner, once its web view is loading. */
    private static stuff.Utils.XmlHashtable banner(LobbyActivity lobby) {
        // Reads the lobby's private teaser list and returns its first entry of Type banner that
        // has a web view, or null when the list is missing or has none.
        try {
            java.lang.reflect.Field f = LobbyActivity.class.getDeclaredField("mTeezerAds");
            f.setAccessible(true);
            java.util.List<stuff.Utils.XmlHashtable> ads = (java.util.List<stuff.Utils.XmlHashtable>) f.get(lobby);
            return ads == null ? null : ads.stream().filter(a -> "banner".equals(a.getString("Type")) && a.get("webview") != null).findFirst().orElse(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void teaserBannerJoinsItsGroupOnceItsPageLoadsReportsItsPlayAndOpensItsLandingPage() {
        LobbyActivity activity = host.await(LobbyActivity.class);
        // its page loads as the lobby's list shows
        host.runUntil(() -> banner(activity) != null && ((android.widget.ExpandableListView) activity.findViewById(android.R.id.list)).getExpandableListAdapter() != null);
        stuff.Utils.XmlHashtable ad = banner(activity);
        Page page = Page.load((android.webkit.WebView) ad.get("webview"));
        page.logHtml("GET_INNER_HTML");
        LobbyScreen lobby = LobbyScreen.start(host);
        int g = lobby.group("המומלצים");
        host.runUntil(() -> {
            // Compared by identity: the same XmlHashtable must have been added to the recommended
            // group.
            for (int c = 0; c < lobby.adapter().getChildrenCount(g); c++) if (lobby.adapter().getChild(g, c) == ad) return true;
            return false;
        });
        // The play is reported as a server request whose ad parameter is teaser-banner.
        host.runUntil(() -> host.server.getRequests().stream().anyMatch(r -> "teaser-banner".equals(r.param("ad"))));
        // Tapping the teaser's text opens the landing activity, whose web view must load the
        // spices page.
        page.tap("תבלינים טריים עד הבית");
        AdLandingPage landing = host.await(AdLandingPage.class);
        assertEquals("http://shop.foodsite.example/spices", org.robolectric.Shadows.shadowOf((android.webkit.WebView) landing.findViewById(R.id.landingPage)).getLastLoadedUrl());
    }
}
