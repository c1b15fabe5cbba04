package net.zalvevia.fcbocholt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's backend at DefaultSettings.baseEndpoint, which can't be reached here. It
 * serves the endpoint tree under stubs/www (config.json and the tab icons) on 127.0.0.1, answers
 * pushtoken.php and keeps each registration_id it gets. A path it doesn't hold gets 404.
 */
public class BackendStub {

    static final Path ROOT = Paths.get("stubs", "www");
    final HttpServer server;
    /** The path of each request, in the order they came. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** Each registration_id sent to pushtoken.php, decoded. */
    final List<String> tokens = new CopyOnWriteArrayList<>();
    /** A test's own config.json body, served instead of the file when set. */
    volatile String config;
    /** The status of every answer for a path that the stand-in holds. */
    volatile int status = 200;

    /**
     * Starts on a free port and points the app's URLs at it, changing only scheme, host and port.
     */
    BackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        DefaultSettings.appEndpoint = local(DefaultSettings.appEndpoint);
        DefaultSettings.configURL = local(DefaultSettings.configURL);
        DefaultSettings.pushURL = local(DefaultSettings.pushURL);
    }

    private String local(String url) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + URI.create(url).getRawPath();
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        requests.add(path);
        byte[] body = null;
        if (path.endsWith("/pushtoken.php")) {
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("registration_id=")) {
                    tokens.add(URLDecoder.decode(parameter.substring("registration_id=".length()), "UTF-8"));
                }
            }
            body = new byte[0];
        } else if (config != null && path.endsWith("/config.json")) {
            body = config.getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = ROOT.resolve(path.substring(1));
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            }
        }
        int code = body == null ? 404 : status;
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
