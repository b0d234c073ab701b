// Starts the stand-in server once per JVM and points the JVM's proxy settings at it, so that the
// app's own URLs reach it (see StandInServer).
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {
    private static StandInServer server;
    private static Services services;
    private static SdkApi sdk;

    private Servers() {}

    public static synchronized StandInServer start() {
        if (server == null) {
            try {
                File data = new File(System.getProperty("standin.data", "stubs/server/data"));
                server = new StandInServer(data, tls());
                services = new Services(data);
                server.addHandler(services);
                server.addHandler(new Content(data));
                server.addHandler(new VideoServer(data));
                sdk = new SdkApi(data);
                server.addHandler(sdk);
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

    /** The server's TLS context, from the key store the build makes (pom.xml, "stand-in-tls"). */
    private static SSLContext tls() {
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin-tls/server.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "standin".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "standin".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            return tls;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Kotlin SDK's API. */
    public static SdkApi sdk() {
        start();
        return sdk;
    }

    /** The work the server does (favourites and push tags per device). */
    public static Services services() {
        start();
        return services;
    }
}
