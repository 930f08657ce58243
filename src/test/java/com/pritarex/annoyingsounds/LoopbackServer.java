package com.pritarex.annoyingsounds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * An HTTP server on this machine's loopback for the network jobs' tests. A response can be held
 * back until the test releases it, to catch a job while it waits.
 */
final class LoopbackServer {
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    interface Page {
        void serve(HttpExchange exchange) throws IOException;
    }

    LoopbackServer(String path, Page page) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            requested.countDown();
            page.serve(exchange);
        });
        server.start();
    }

    String address(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Waits in a response until the test releases it.
     */
    void hold() {
        try {
            release.await();
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void respond(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, (body.length > 0) ? body.length : -1);
        try(OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void stop() {
        release.countDown();
        server.stop(0);
    }
}
