package testsupport;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;
import stuff.Utils.Utils;

/** A test of the app on the device: this version's what's-new already seen, the app closed after each test. */
public abstract class OnDevice {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected AppHost host;

    @Before
    public void whatsNewSeen() {
        Utils.setWhatsNewAlertVersion(app, "2.14");
    }

    @After
    public void close() {
        if (host != null) host.close();
    }
}
