package com.welredor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.jalnovan.foodApp.R;
import activities.VideoPlayerActivity;
import standin.AppHost;
import standin.Servers;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/** The Kotlin SDK as the app joins it: built at start, the lobby's page as events, its segments in the ad requests. */
@RunWith(RobolectricTestRunner.class)
public class WelredorInAppTest extends OnDevice {
    @Test
    public void theLobbysPageReachesTheApiAndTheSegmentsItEarnsReachTheBannerAndTheVideoAdTag() throws org.json.JSONException {
        host = AppHost.launch(null);
        LobbyScreen lobby = LobbyScreen.start(host);
        // the configuration of the project whose id the resources give
        assertTrue(host.server.getRequests().stream().anyMatch(r -> r.host.equals("cdn.sdk-vendor.example")
                && r.path.equals("/" + app.getString(R.string.welredor_projectId) + "/configuration.json")));
        host.runUntil(() -> Servers.sdk().events.values().stream().flatMap(List::stream)
                .anyMatch(e -> e.toString().contains("pageView") && e.toString().contains("portal.example")));
        String user = Servers.sdk().events.keySet().iterator().next();
        // a later banner carries the user and the segments
        lobby.menu("עוגות");
        host.runUntil(() -> host.top() instanceof activities.LobbyActivity && host.top() != lobby.activity);
        ViewGroup ad = host.top().findViewById(R.id.ad);
        host.runUntil(() -> ad.getChildCount() > 0);
        assertEquals(List.of(user), ((PublisherAdView) ad.getChildAt(0)).getRequest().getCustomTargeting().get("puid"));
        // the reactions of the project's "dfp" query
        assertEquals(List.of("301", "302"), ((PublisherAdView) ad.getChildAt(0)).getRequest().getCustomTargeting().get("welredor"));
        host.backTo(lobby.activity);
        lobby.tap("איך מכינים פסטה טרייה");
        host.await(VideoPlayerActivity.class);
        host.runUntil(() -> host.server.getRequests().stream().anyMatch(r -> r.host.equals("ads.apps.example") && r.path.equals("/vast")));
        String tag = host.server.getRequests().stream().filter(r -> r.path.equals("/vast")).findFirst().get().param("cust_params");
        assertTrue(tag, URLDecoder.decode(tag, StandardCharsets.UTF_8).contains("welredor=101"));
        // the app's own aliases go to the API with the user
        ((activities.MakoApplication) app).getWelredor().setIdentity(List.of(new Alias("diet", "vegan")));
        host.runUntil(() -> Servers.sdk().posts.containsKey("alias-properties"));
        assertEquals(user, new org.json.JSONObject(Servers.sdk().posts.get("alias-properties").get(0)).optString("userId"));
        // each event was posted once
        List<String> ids = Servers.sdk().events.get(user).stream().map(e -> e.optString("id")).collect(java.util.stream.Collectors.toList());
        assertEquals(ids.size(), ids.stream().distinct().count());
    }
}
