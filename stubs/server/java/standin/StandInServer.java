// Stand-in for the servers the app talks to (its content and configuration server, the push
// server, and the Kotlin SDK's API and CDN), as one small HTTP server on this machine. The app's
// URLs stay as the code names them: the JVM's http(s).proxyHost/proxyPort settings point every
// request here, and the server answers by host and path, from the files under stubs/server/data
// (data/<host>/<path>) or, where a server does work, from the handlers in Services. An https host
// is reached through the proxy's CONNECT and answered over TLS with this server's own certificate.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Answers HTTP on a loopback port the system picks, with one daemon thread per connection, and
 * each connection serves one request before it closes. A CONNECT line is answered 200, and then
 * the same socket is wrapped in TLS with this server's key and served again under the tunnelled
 * host. Every parsed request is logged. It is then answered by the first override that matches, or
 * else by the first handler that returns non-null, or else by the file data/<host>/<path>. A
 * folder gives its index.html, and a missing file or a path outside the data folder gives 404.
 */
public class StandInServer implements AutoCloseable {

    /** One request as the server saw it. */
    public static final class Request {
        public final String method, host, path, query, body;
        /** The caller's address. */
        public InetAddress from;
        public final Map<String, String> headers;
        /** The status it was answered with. */
        public volatile int status;

        Request(String method, String host, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** A query or form parameter, decoded, or null. */
        public String param(String name) {
            for (String source : new String[] {query, body}) {
                if (source == null) continue;
                for (String pair : source.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    if (decode(key).equals(name)) return eq < 0 ? "" : decode(pair.substring(eq + 1));
                }
            }
            return null;
        }

        @Override
        public String toString() { return method + " " + host + path + (query == null ? "" : "?" + query); }
    }

    /** One answer. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response text(int status, String contentType, String body) {
            return new Response(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Answers a request, or returns null to let the data files answer it. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    private final File dataDir;
    private final ServerSocket serverSocket;
    private final SSLContext tls;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Handler> overrides = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public StandInServer(File dataDir, SSLContext tls) throws IOException {
        this.dataDir = dataDir;
        this.tls = tls;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() { return serverSocket.getLocalPort(); }

    public void addHandler(Handler handler) { handlers.add(handler); }

    /** Requests to host+path (path may end in "*") answer this until restored. */
    public void answer(String hostAndPath, Response response) { answer(hostAndPath, r -> response); }

    /** Requests to host+path (path may end in "*") are answered by this handler until restored. */
    public void answer(String hostAndPath, Handler handler) { overrides.put(hostAndPath, handler); }

    /** Requests to host+path (path may end in "*") answer 500 until restored. */
    public void fail(String hostAndPath) { answer(hostAndPath, Response.text(500, "text/plain; charset=utf-8", "failing")); }

    public void restore(String hostAndPath) { overrides.remove(hostAndPath); }

    public void restoreAll() { overrides.clear(); }

    /** The requests received so far, oldest first. */
    public List<Request> getRequests() { return new ArrayList<>(requests); }

    public void clearRequests() { requests.clear(); }

    @Override
    public void close() throws IOException {
        running = false;
        serverSocket.close();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket, null), "stand-in connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) e.printStackTrace();
            }
        }
    }

    private void serve(Socket socket, String tunnelHost) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = readHeaders(in);
            if (parts[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String host = parts[1].substring(0, parts[1].lastIndexOf(':'));
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), false);
                secure.setUseClientMode(false);
                serve(secure, host);
                return;
            }
            byte[] body = new byte[0];
            String length = headers.get("content-length");
            // The body is read only by Content-Length, so a chunked request body, which HTTP/1.1
            // servers must decode, is left unread and the request gets an empty body.
            if (length != null) body = in.readNBytes(Integer.parseInt(length.trim()));
            String target = parts[1];
            String host;
            String pathAndQuery;
            if (target.startsWith("http://") || target.startsWith("https://")) {
                // taken apart by hand: the app's URLs may hold unfilled "%KEY%" placeholders
                String rest = target.substring(target.indexOf("//") + 2);
                int slash = rest.indexOf('/');
                String authority = slash < 0 ? rest : rest.substring(0, slash);
                host = authority.contains(":") ? authority.substring(0, authority.indexOf(':')) : authority;
                pathAndQuery = slash < 0 ? "/" : rest.substring(slash);
            } else {
                String h = tunnelHost != null ? tunnelHost : headers.getOrDefault("host", "localhost");
                host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
                pathAndQuery = target;
            }
            int q = pathAndQuery.indexOf('?');
            String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
            String query = q < 0 ? null : pathAndQuery.substring(q + 1);
            Request request = new Request(parts[0], host.toLowerCase(Locale.ROOT), path.isEmpty() ? "/" : path, query,
                    headers, new String(body, StandardCharsets.UTF_8));
            request.from = s.getInetAddress();
            requests.add(request);
            Response response = respond(request);
            request.status = response.status;
            write(out, response);
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent what this server can't read
        }
    }

    private Response respond(Request request) throws IOException {
        for (Map.Entry<String, Handler> o : overrides.entrySet()) {
            String f = o.getKey(), key = request.host + request.path;
            if (f.endsWith("*") ? key.startsWith(f.substring(0, f.length() - 1)) : key.equals(f)) return o.getValue().handle(request);
        }
        for (Handler h : handlers) {
            Response r = h.handle(request);
            if (r != null) return r;
        }
        File file = new File(new File(dataDir, request.host), decode(request.path));
        if (file.isDirectory()) file = new File(file, "index.html");
        if (!file.getCanonicalPath().startsWith(dataDir.getCanonicalPath()) || !file.isFile()) {
            return Response.text(404, "text/plain; charset=utf-8", "not found: " + request);
        }
        return new Response(200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".m3u8")) return "application/x-mpegURL";
        return "text/plain; charset=utf-8";
    }

    private static void write(OutputStream out, Response r) throws IOException {
        // The reason phrase is picked by status range only, so 404 and 500 both say Error, where
        // HTTP uses Not Found and Internal Server Error.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ').append(r.status < 300 ? "OK" : r.status < 400 ? "Found" : "Error").append("\r\n");
        head.append("Content-Type: ").append(r.contentType).append("\r\n");
        head.append("Content-Length: ").append(r.body.length).append("\r\n");
        // Every answer closes the connection, where HTTP/1.1 keeps it open by default.
        head.append("Connection: close\r\n");
        for (Map.Entry<String, String> h : r.headers.entrySet()) head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(r.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') line.write(c);
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return headers;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
