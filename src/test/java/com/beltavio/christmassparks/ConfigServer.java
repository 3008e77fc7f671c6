/*
 * A local HTTP server that answers every request with a file under stubs/server or with an
 * override, and records each request URI. It redirects plain http traffic to itself through the
 * JVM proxy properties. start builds and starts it, and stop shuts it down and puts the proxy
 * properties back as they were.
 */
package com.beltavio.christmassparks;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves stubs/server/ by request path on 127.0.0.1 and makes it the JVM's http proxy, so the
 * code's own vendor URLs (any host) reach it. serve(path, text) overrides one file.
 */
public final class ConfigServer {
    /**
     * Synchronized because the handler adds to the list on the server's thread while tests read
     * it.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> overrides = new ConcurrentHashMap<>();
    private final HttpServer server;
    /**
     * Read when the object is constructed, before the constructor overwrites them, so stop can
     * restore the earlier values.
     */
    private final String oldHost = System.getProperty("http.proxyHost");
    private final String oldPort = System.getProperty("http.proxyPort");

    private ConfigServer() throws IOException {
        final File root = new File("stubs/server");
        // Port 0 lets the system pick a free port, and the proxy property below publishes the port
        // chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            // The path maps under the working directory:
            // /_android_sets/main_config_christmas_sparks.pcfg reads
            // stubs/server/_android_sets/main_config_christmas_sparks.pcfg.
            File file = new File(root, path);
            // Overrides win over files, and they are keyed by the path without its query.
            byte[] body = overrides.containsKey(path) ? overrides.get(path)
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 sends no body, which goes with the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static ConfigServer start() throws IOException {
        return new ConfigServer();
    }

    public void serve(String path, String text) {
        overrides.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
    }

    private static void restore(String key, String value) {
        // A property that was unset before is cleared again, so it is not left pointing at the
        // stopped server.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
