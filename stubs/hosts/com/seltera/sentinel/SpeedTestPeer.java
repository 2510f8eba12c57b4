/*
 * Stand-in for the speed-test servers the app names (a big mirror file, an upload sink and the
 * latency target), on 127.0.0.1: GET /down streams zero bytes (chunked) until the client stops
 * reading or `limit` bytes are out; POST /up reads and discards the (chunked) body and answers
 * 200; HEAD of any path answers 200 with no body.
 */
package com.seltera.sentinel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

class SpeedTestPeer {
    private final HttpServer server;
    final long limit;
    /** Bytes received by POST /up so far. */
    final AtomicLong uploaded = new AtomicLong();

    SpeedTestPeer(long limit) throws Exception {
        this.limit = limit;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    /** http://127.0.0.1:port */
    String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void stop() { server.stop(0); }

    private void serve(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            byte[] buf = new byte[65536];
            if ("HEAD".equals(method)) {
                ex.sendResponseHeaders(200, -1);
            } else if ("POST".equals(method) && ex.getRequestURI().getPath().equals("/up")) {
                try (InputStream in = ex.getRequestBody()) {
                    for (int n; (n = in.read(buf)) > 0; ) uploaded.addAndGet(n);
                }
                ex.sendResponseHeaders(200, -1);
            } else if ("GET".equals(method) && ex.getRequestURI().getPath().equals("/down")) {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, 0);
                try (OutputStream os = ex.getResponseBody()) {
                    for (long sent = 0; sent < limit; sent += buf.length) os.write(buf);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Throwable ignored) {
            // the client closed the connection at its cap
        } finally {
            ex.close();
        }
    }
}
