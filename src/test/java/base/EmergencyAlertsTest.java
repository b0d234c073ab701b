/*
 * Checks the emergency alert strip: with the configuration's emergency switch flipped to true, it
 * launches the app and waits until the lobby's alerts holder shows a strip with the expected text.
 * It then checks that the alerts file was requested at least once, closes the strip with its
 * button and waits for the holder to empty.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.jalnovan.foodApp.R;
import standin.AppHost;
import standin.Servers;
import testsupport.Configs;
import testsupport.LobbyScreen;
import testsupport.OnDevice;

/** Emergency alerts: with the config's switch on, the app polls the alerts and shows their strip. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyAlertsTest extends OnDevice {
    @Test
    public void theAlertStripShowsThePolledAlertsAndItsButtonClosesIt() {
        // Configs.serve throws if the text "false" is not in the served file, so a changed file
        // fails here.
        Configs.serve(Servers.start(), Configs.CONFIG, "<emergency-active>false</emergency-active>", "<emergency-active>true</emergency-active>");
        host = AppHost.launch(null);
        ViewGroup holder = LobbyScreen.start(host).activity.findViewById(R.id.alertsHolder);
        host.runUntil(() -> holder.getChildCount() > 0);
        host.runUntil(() -> AppHost.texts(holder).contains("התרעה: תל אביב, רמת גן"));
        long polls = host.server.getRequests().stream().filter(r -> r.path.equals("/mobile/emergency.json")).count();
        assertTrue(polls >= 1);
        holder.findViewById(R.id.btnClose).performClick();
        host.runUntil(() -> holder.getChildCount() == 0);
        assertEquals(0, holder.getChildCount());
    }
}
