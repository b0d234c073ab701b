/*
 * Checks Utils.getStringAsync against the StandInServer: whether placeholders are filled from
 * DictionaryUtils depending on the replace flag, and how errors reach onFailure. The @Before
 * empties the server's request log and seeds the dictionary, so request indices in each test start
 * at 0 and the placeholder values are known. get() waits on the main looper and turns the callback
 * into a return value.
 */
package stuff.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import standin.Servers;
import standin.StandInServer;
import testsupport.Loop;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsHttpTest {
    private StandInServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        server = Servers.start();
        server.clearRequests();
        // "app-1" and "device-7" are what %APP_ID% and %DEVICE_ID% become in the first request of
        // the placeholder test.
        DictionaryUtils.initDictionary(context, "app-1", "device-7", null, null);
    }

    private String get(String url, boolean replace) {
        AtomicReference<String> result = new AtomicReference<>();
        Utils.getStringAsync(url, context, replace, new AsyncHTTPStringResponseHandler() {
            // Only the outcome matters, so a success is recorded as "ok" and its body is dropped,
            // while a failure keeps its message after "failed: ".
            @Override public void onSuccess(String response) { result.set("ok"); }
            @Override public void onFailure(String error) { result.set("failed: " + error); }
        });
        Loop.until(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void placeholdersAreFilledFromTheDictionaryOnlyWhenAsked() {
        get("http://apps.example/mobile/routing.json?device=%DEVICE_ID%&app=%APP_ID%&x=%UNKNOWN%", true);
        get("http://apps.example/mobile/routing.json?device=%DEVICE_ID%", false);
        // Known keys are replaced, while %UNKNOWN% stays as written even though getValue reports
        // it as an empty string.
        assertEquals("device=device-7&app=app-1&x=%UNKNOWN%", server.getRequests().get(0).query);
        assertEquals("device=%DEVICE_ID%", server.getRequests().get(1).query);
        assertEquals("", DictionaryUtils.getValue("%UNKNOWN%"));
    }

    @Test
    public void aMissingUrlOrAServerErrorReachesOnFailure() {
        assertTrue(get(null, true).startsWith("failed"));
        assertEquals("failed: HTTP 404", get("http://apps.example/nothing-here", false));
        // Only the 404 request is logged, since the null URL fails without a request reaching the
        // server.
        assertTrue(server.getRequests().size() == 1);
    }
}
