/*
 * Base of the local stand-in servers: a small HTTP server on 127.0.0.1 (a free port), which hands
 * each request to handle() and sends back its status and body.
 */
package com.seltera.sentinel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

abstract class LoopbackServer {
    private final HttpServer server;

    LoopbackServer() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", this::serve);
        server.start();
    }

    /** http://127.0.0.1:port */
    String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void stop() { server.stop(0); }

    /** Status code and body for one request; the content type goes into ex's headers. */
    abstract Object[] handle(HttpExchange ex, String path, byte[] body) throws Exception;

    private void serve(HttpExchange ex) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] chunk = new byte[65536];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            }
            Object[] reply = handle(ex, ex.getRequestURI().getPath(), buf.toByteArray());
            byte[] out = reply[1] instanceof byte[] ? (byte[]) reply[1] : String.valueOf(reply[1]).getBytes("UTF-8");
            ex.sendResponseHeaders((Integer) reply[0], out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Throwable t) {
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }
}
