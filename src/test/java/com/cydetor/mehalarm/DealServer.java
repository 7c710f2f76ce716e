/*
 * Serves a fixed deal JSON and a photo from an HTTP server on loopback for as long as the object
 * is open. The constructor builds the deal from its arguments, registers both paths, starts the
 * server and publishes the URL in a system property; close undoes the property and stops the
 * server, so use it in try-with-resources.
 */
package com.cydetor.mehalarm;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The deal API for the tests: a loopback server in the test JVM, reached through deal.api.url. */
final class DealServer implements AutoCloseable {
    /**
     * Port 0 lets the system choose a free port, so parallel servers don't clash; the backlog of 0
     * leaves the default.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    /** Serves a deal with the given theme foreground and price; "soldOutAt" is a time when soldOut, else null. */
    DealServer(String foreground, boolean soldOut, String price) throws IOException {
        // Uses the port actually bound, so the photo URL in the deal points back to this same
        // server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The price goes into the JSON unquoted, so "24.99" becomes a number and "null" becomes
        // JSON null.
        String deal = "{\"deal\":{\"title\":\"Desk Lamp\",\"features\":\"Bright and small.\","
                + "\"items\":[{\"price\":" + price + ",\"photo\":\"" + base + "/photo.png\"}],"
                + "\"specifications\":\"**Specs**\\n*Model:* L-1 [2026]\\n[Manual](https://example.com/$/manual)\","
                + "\"soldOutAt\":" + (soldOut ? "\"2026-12-15T12:00:00.000Z\"," : "null,")
                + "\"theme\":{\"accentColor\":\"#e6a100\",\"backgroundColor\":\"#1f3a4d\",\"foreground\":\"" + foreground + "\"}}}";
        serve("/1/current.json", deal.getBytes(StandardCharsets.UTF_8));
        serve("/photo.png", Files.readAllBytes(Paths.get("stubs/deal-api/photo.png")));
        server.start();
        // Set only after start, so any reader of the property reaches a server that is already
        // answering.
        System.setProperty("deal.api.url", base + "/1/current.json");
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // Sends the exact body length, so clients get a fixed-length response instead of a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Override
    public void close() {
        System.clearProperty("deal.api.url");
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
