/*
 * Stand-in for the vendor's download site, which this project cannot reach: serves the version
 * file at AppConstants.VERSION_INFO_PATH (version, relative package URL, size, SHA-256) and the
 * package bytes. A test may announce a wrong SHA-256 to check that the download is refused.
 */
package com.seltera.sentinel;

import com.sun.net.httpserver.HttpExchange;

import java.security.MessageDigest;

import org.json.JSONObject;

class UpdateServer extends LoopbackServer {
    final String version;
    final byte[] apk;
    volatile String sha256;

    UpdateServer(String version, byte[] apk) throws Exception {
        this.version = version;
        this.apk = apk;
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
        sha256 = hex.toString();
    }

    @Override
    Object[] handle(HttpExchange ex, String path, byte[] body) throws Exception {
        if (path.equals(AppConstants.VERSION_INFO_PATH)) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            return new Object[]{200, new JSONObject().put("version", version).put("stableUrl", "/files/app.apk")
                    .put("size", apk.length).put("sha256", sha256).toString()};
        }
        if (path.equals("/files/app.apk")) {
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            return new Object[]{200, apk};
        }
        return new Object[]{404, ""};
    }
}
