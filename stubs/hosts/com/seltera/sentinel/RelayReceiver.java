/*
 * Stand-in for the real-time relay receiver that runs on the user's computer: accepts POST /upload
 * with the key in X-Relay-Key, answers 401 to a wrong key, and keeps the bodies it accepted.
 */
package com.seltera.sentinel;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class RelayReceiver extends LoopbackServer {
    final String key;
    final List<String> bodies = new CopyOnWriteArrayList<>();
    volatile int refused;

    RelayReceiver(String key) { this.key = key; }

    @Override
    Object[] handle(HttpExchange ex, String path, byte[] body) throws Exception {
        if (!path.equals("/upload")) return new Object[]{404, ""};
        if (!key.equals(ex.getRequestHeaders().getFirst("X-Relay-Key"))) {
            refused++;
            return new Object[]{401, "bad key"};
        }
        bodies.add(new String(body, "UTF-8"));
        return new Object[]{200, "ok"};
    }
}
