package testsupport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInServer;

/** The stand-in server's data files, served changed for one test. */
public final class Configs {
    public static final String CONFIG = "apps.example/mobile/config/android/ochel/2.14/configuration_2.xml";

    private Configs() {}

    public static String read(String hostAndPath) {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs/server/data", hostAndPath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Serves the file with each text replaced by the one after it, until the server is restored. */
    public static void serve(StandInServer server, String hostAndPath, String... replacements) {
        String text = read(hostAndPath);
        for (int i = 0; i < replacements.length; i += 2) {
            if (!text.contains(replacements[i])) throw new AssertionError("not in " + hostAndPath + ": " + replacements[i]);
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        String type = hostAndPath.endsWith(".json") ? "application/json; charset=utf-8" : "text/xml; charset=utf-8";
        server.answer(hostAndPath, StandInServer.Response.text(200, type, text));
    }
}
