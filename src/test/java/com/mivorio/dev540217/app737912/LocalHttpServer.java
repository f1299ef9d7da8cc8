/*
 * Wraps the JDK's built-in HttpServer, bound to localhost and started in the constructor. serve
 * and handle register one handler per path and return this, so calls chain. url builds addresses
 * from the port actually bound, and close stops the server without delay. Port 0 lets the system
 * choose a free port.
 */
package com.mivorio.dev540217.app737912;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/** A local HTTP server for tests, on a free port of this machine. */
class LocalHttpServer implements AutoCloseable {
    final HttpServer server;

    LocalHttpServer() throws IOException {
        this(0);
    }

    /** On a given port; while another test run holds it, binding is retried for a while. */
    LocalHttpServer(int port) throws IOException {
        HttpServer bound = null;
        // Tries up to 50 times, 200 ms apart (about 10 seconds), then rethrows the last
        // BindException; an interrupt during the wait also rethrows the bind failure.
        for (int attempt = 1; bound == null; attempt++) {
            try {
                bound = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (BindException e) {
                if (attempt == 50) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        server = bound;
        server.start();
    }

    String url(String path) {
        // The port is read from the bound address, so with port 0 the URL names the port the
        // system chose.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    LocalHttpServer serve(String path, int code, String contentType, byte[] body) {
        return handle(path, exchange -> send(exchange, code, contentType, body));
    }

    LocalHttpServer handle(String path, HttpHandler handler) {
        // Contexts match by path prefix, so "/playlists/" also answers "/playlists/x.m3u";
        // registering the same path twice throws.
        server.createContext(path, handler);
        return this;
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // For an empty body, such as the 404 case, a length of 0 makes the server send it chunked
        // with no bytes.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
