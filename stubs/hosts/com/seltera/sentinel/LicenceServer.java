/*
 * Stand-in for the vendor's licence server (licence, billing, heartbeat and feedback), which this
 * project cannot reach. It answers at the address set in Settings › 修改授权服务器地址 with the
 * protocol of ActivationHelper, SealedStrings and LicenseProtocol:
 * - every licence request (check, activate, unbind, pair codes, recovery) is refused;
 * - the pay config offers the plans in local-test mode; an order (local test, or with a plain
 *   square as its payment code when a test asks for one) is created and stays unpaid until
 *   it times out, 30 minutes later unless a test shortens that (a test may also set paid, from
 *   test code only; no key comes with it);
 * - feedback items are kept, and the answer gives the counts the feedback page shows.
 */
package com.seltera.sentinel;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class LicenceServer extends LoopbackServer {
    /** Paths of the requests received, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** Feedback items kept: text and the images received. */
    final List<JSONObject> feedback = new CopyOnWriteArrayList<>();
    /** Set only by test code: orders count as paid from then on. */
    volatile boolean paid;
    /** Pay type of new orders: local test; a test may ask for a real payment code (MINT). */
    volatile String payType = LicenseProtocol.TEST;
    /** How long a new order can be paid. */
    volatile long orderLifeSeconds = 30 * 60;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    @Override
    Object[] handle(HttpExchange ex, String path, byte[] body) throws Exception {
        requests.add(path);
        JSONObject req = new JSONObject(new String(body, "UTF-8"));
        JSONObject out = new JSONObject();
        long now = System.currentTimeMillis() / 1000L;
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        switch (path) {
            case "/api/pay/config": {
                JSONArray plans = new JSONArray();
                String[][] table = {{"m1", "1 个月", "6800"}, {"y12", "12 个月", "49800"}};
                for (String[] p : table) {
                    plans.put(new JSONObject().put(SealedStrings.decodedString24, p[0])
                            .put(SealedStrings.decodedString54, p[1])
                            .put(SealedStrings.decodedString45, Integer.parseInt(p[2])));
                }
                out.put(SealedStrings.okKey, true).put(LicenseProtocol.PAY_MODE, LicenseProtocol.TEST)
                        .put(SealedStrings.decodedString33, new JSONObject().put(SealedStrings.decodedString44, plans));
                break;
            }
            case "/api/order/create": {
                String no = "T" + (1000 + orders.size());
                JSONObject order = new JSONObject().put(LicenseProtocol.ORDER_NO, no)
                        .put(LicenseProtocol.PLAN_ID, req.optString("planId"))
                        .put(LicenseProtocol.PAY_TYPE, payType)
                        .put(LicenseProtocol.PRICE_TEXT, "¥68.00")
                        .put(LicenseProtocol.PAY_URL, url() + "/pay/" + no)
                        .put(LicenseProtocol.EXPIRE_AT, now + orderLifeSeconds);
                // A plain square stands in for the payment code's picture.
                if (LicenseProtocol.MINT.equals(payType)) order.put(LicenseProtocol.QR_IMAGE, square());
                orders.put(no, order);
                out = new JSONObject(order.toString()).put(SealedStrings.okKey, true);
                break;
            }
            case "/api/order/status":
            case "/api/order/paid": {
                JSONObject order = orders.get(req.optString("orderNo"));
                if (order == null) return refuse(out, "没有这个订单");
                if (path.endsWith("paid")) order.put("claimed", true);
                String status = paid ? SealedStrings.decodedString59
                        : now > order.getLong(LicenseProtocol.EXPIRE_AT) ? SealedStrings.decodedString61
                        : order.optBoolean("claimed") ? SealedStrings.decodedString64 : "unpaid";
                out.put(SealedStrings.okKey, true).put(SealedStrings.decodedString29, status)
                        .put(SealedStrings.decodedString42, order.getLong(LicenseProtocol.EXPIRE_AT));
                break;
            }
            case "/api/feedback": {
                String text = req.optString("text");
                JSONArray images = req.optJSONArray("images");
                int n = images == null ? 0 : images.length();
                JSONObject item = new JSONObject().put("text", text.length() > 2000 ? text.substring(0, 2000) : text)
                        .put("images", n > 3 ? new JSONArray() : images);
                feedback.add(item);
                out.put(SealedStrings.okKey, true).put(SealedStrings.keyUploadedCount, Math.min(n, 3))
                        .put(SealedStrings.keyDroppedCount, Math.max(0, n - 3))
                        .put(SealedStrings.keyTruncated, text.length() > 2000);
                break;
            }
            default:
                return refuse(out, "授权服务器拒绝了这台设备（本服务不签发授权）");
        }
        return new Object[]{200, out.toString()};
    }

    private static String square() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 32,
                java.awt.image.BufferedImage.TYPE_BYTE_GRAY), "png", png);
        return java.util.Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static Object[] refuse(JSONObject out, String message) throws Exception {
        out.put(SealedStrings.okKey, false).put(SealedStrings.errorCodeKey, "refused")
                .put(SealedStrings.errorMessageKey, message);
        return new Object[]{200, out.toString()};
    }
}
