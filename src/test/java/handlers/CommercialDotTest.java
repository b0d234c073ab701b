/*
 * Tests the commercial dot over the lobby. Setup clears the static prevent flag, launches the app,
 * takes the lobby's CommercialDotHandler from a private field by reflection and waits for its
 * image to show. One test checks that the dot's image was fetched, that a click opens the campaign
 * menu and that choosing a campaign hands out an ACTION_VIEW intent for its landing page. The
 * other drags the dot onto the drop zone's trash and expects it hidden and the flag set.
 */
package handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;

import activities.LobbyActivity;
import activities.MMActivity;
import base.App;
import standin.AppHost;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/** The commercial dot over the lobby: from its config, its menu and landing page, and dragged away. */
@RunWith(RobolectricTestRunner.class)
public class CommercialDotTest extends OnDevice {
    private CommercialDotHandler dot;

    @Before
    public void start() throws ReflectiveOperationException {
        // The drag test sets this static flag, so it is cleared before each launch and every test
        // starts with the dot allowed.
        App.preventCommercialDot = false;
        host = AppHost.launch(null);
        LobbyActivity lobby = LobbyScreen.start(host).activity;
        Field f = MMActivity.class.getDeclaredField("mCommercialDotHandler");
        f.setAccessible(true);
        dot = (CommercialDotHandler) f.get(lobby);
        host.runUntil(() -> view() != null && view().isShown());
    }

    /**
     * Read through reflection on each call, because the field can still be null while setup waits;
     * reflection errors become AssertionError so lambdas can call it.
     */
    private ImageView view() {
        try {
            Field f = CommercialDotHandler.class.getDeclaredField("mCommercialDotView");
            f.setAccessible(true);
            return (ImageView) f.get(dot);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void itsMenuListsTheCampaignsAndOneOpensItsLandingPage() {
        assertTrue(host.server.getRequests().stream().anyMatch(r -> r.path.equals("/images/commercial-dot.png")));
        view().performClick();
        View root = host.top().getWindow().getDecorView();
        host.runUntil(() -> dot.isMenuOpen() && AppHost.texts(root).contains("תבלינים מהשוק"));
        for (TextView t : AppHost.collect(root, TextView.class, new ArrayList<>())) {
            if ("סכינים במבצע".equals(t.getText().toString())) t.performClick();
        }
        host.runUntil(() -> host.handedOut(Intent.ACTION_VIEW) != null);
        assertEquals("http://shop.foodsite.example/knives", host.handedOut(Intent.ACTION_VIEW).getDataString());
    }

    /**
     * Down time and event time are both now; after dispatching straight to the view, 100 ms are
     * run so the handler's reaction lands before the next step.
     */
    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        host.settle(100);
    }

    @Test
    public void draggedToTheTrashItIsGoneForGood() {
        ImageView v = view();
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        touch(v, MotionEvent.ACTION_MOVE, 100, -100);
        // the drop zone is up, its trash at its foot
        ImageView trash = AppHost.collect(host.top().getWindow().getDecorView(), ImageView.class, new ArrayList<>()).stream()
                .filter(i -> i != v && i.isShown() && i.getParent() instanceof android.widget.FrameLayout
                        && ((View) i.getParent()).getBackground() instanceof android.graphics.drawable.ColorDrawable
                        && ((android.graphics.drawable.ColorDrawable) ((View) i.getParent()).getBackground()).getColor() == 0xCC000000).findFirst().get();
        // Example: trash at (500, 1800) and dot at (400, 300) on screen give a move to (200,
        // 1400), the first move's offset plus the remaining distance.
        int[] t = new int[2], d = new int[2];
        trash.getLocationOnScreen(t);
        v.getLocationOnScreen(d);
        touch(v, MotionEvent.ACTION_MOVE, 100 + t[0] - d[0], -100 + t[1] - d[1]);
        touch(v, MotionEvent.ACTION_UP, 100 + t[0] - d[0], -100 + t[1] - d[1]);
        assertFalse(v.isShown());
        assertTrue(App.preventCommercialDot);
    }
}
