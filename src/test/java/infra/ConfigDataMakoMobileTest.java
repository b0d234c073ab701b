package infra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import listeners.IDownloadConfigurationListener;
import standin.Servers;
import standin.StandInServer;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigDataMakoMobileTest {
    private static final String CONFIG = "http://apps.example/mobile/config/android/ochel/2.14/configuration_2.xml";
    private StandInServer server;

    @Before
    public void reset() {
        server = Servers.start();
        // Static state outlives a test, so it is reset for each one.
        ConfigDataMakoMobile.mConfigData = null;
        ConfigDataMakoMobile.sConfigUrl = CONFIG;
    }

    private String download() {
        // A holder the anonymous listener can write to, since locals it captures must be
        // effectively final.
        AtomicReference<String> outcome = new AtomicReference<>();
        ConfigDataMakoMobile.downloadConfig(RuntimeEnvironment.getApplication(), new IDownloadConfigurationListener() {
            @Override public void successfullyDownloadConfiguration() { outcome.set("ok"); }
            @Override public void failedToDownloadConfiguration() { outcome.set("failed"); }
        });
        Loop.until(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void tagsAreLookedUpByGroupAndNameOnceTheConfigurationHasLoaded() {
        assertNull(ConfigDataMakoMobile.getTagInGroup("sources", "routing-url"));
        assertEquals("ok", download());
        assertEquals("http://apps.example/mobile/routing.json", ConfigDataMakoMobile.getTagInGroup("sources", "routing-url"));
        assertNull(ConfigDataMakoMobile.getTagInGroup("sources", "no-such-tag"));
        assertNull(ConfigDataMakoMobile.getTagInGroup("no-such-group", "routing-url"));
    }

    @Test
    public void aServerErrorOrATextThatIsNotXmlIsAFailure() {
        server.fail("apps.example/mobile/config/*");
        try {
            assertEquals("failed", download());
        } finally {
            // Restored in finally so a failing assertion cannot leave the config path failing.
            server.restore("apps.example/mobile/config/*");
        }
        // A JSON document, so it cannot parse as the XML configuration.
        ConfigDataMakoMobile.sConfigUrl = "http://apps.example/mobile/routing.json";
        assertEquals("failed", download());
        assertNull(ConfigDataMakoMobile.mConfigData);
    }
}
