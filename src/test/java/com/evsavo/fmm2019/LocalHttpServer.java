/*
 * Serves every path through one handler on a loopback port that the system chooses, builds the
 * full URL for a path, and writes replies. Tests open it in try-with-resources so that close stops
 * it.
 */
package com.evsavo.fmm2019;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The test's own HTTP server, on this machine's loopback address. */
public final class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;

    public LocalHttpServer(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
    }

    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges to finish.
        server.stop(0);
    }
}
