// Starts the stand-in server once per JVM and points the JVM's proxy settings at it, so that the
// app's own URLs reach it (see StandInServer).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class Servers {
    private static StandInServer server;

    private Servers() {}

    public static synchronized StandInServer start() {
        if (server == null) {
            try {
                server = new StandInServer(new File(System.getProperty("standin.data", "stubs/server/data")), null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        String port = String.valueOf(server.getPort());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }
}
