/*
 * Client of the licence server: activation, periodic check (heartbeat), unbinding, orders and pay
 * status, recovery, pair codes and feedback. Every request is a JSON POST to the address set in
 * Settings › 修改授权服务器地址 and runs as a CloudSyncTask on one background thread, whose result
 * comes back on the main thread through a ResultCallback2. Also keeps the saved phone number, the
 * pay mode from the pay config and the cloud-sync counters shown in the licence summary.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ActivationHelper {
    private ActivationHelper() {}

    /** 出厂默认的授权服务器地址：本机（设置里可改） */
    static final String DEFAULT_VALUE = "http://127.0.0.1:8770";
    private static final String PREFS_NAME = "act";

    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    // 云端同步状态（CloudSyncTask 写）
    static volatile boolean syncing;
    static volatile int consecutiveFailures;
    static volatile long lastSuccessElapsed;
    static volatile long lastSuccessAt;
    static volatile String lastSyncMessage = "";
    private static long lastCheckElapsed;
    // 支付配置里的收款方式，拉到配置前为空
    private static volatile String payMode = "";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ═══════════ 服务器地址 ═══════════

    static String getAuthServerAddress(Context ctx) {
        return prefs(ctx).getString("server", DEFAULT_VALUE);
    }

    static String getServerAddress(Context ctx) { return getAuthServerAddress(ctx); }

    static String describeStatus(Context ctx) { return getAuthServerAddress(ctx); }

    /** 保存授权服务器地址（「恢复默认」传 DEFAULT_VALUE） */
    static void clearActivation(Context ctx, String address) {
        String a = address == null ? "" : address.trim();
        while (a.endsWith("/")) a = a.substring(0, a.length() - 1);
        prefs(ctx).edit().putString("server", a.isEmpty() ? DEFAULT_VALUE : a).apply();
    }

    // ═══════════ 手机号、设备、云端状态 ═══════════

    static String getPhoneNumber(Context ctx) { return prefs(ctx).getString("phone", ""); }

    static String getSavedPhone(Context ctx) { return getPhoneNumber(ctx); }

    static void savePhoneNumber(Context ctx, String phone) {
        prefs(ctx).edit().putString("phone", phone == null ? "" : phone.trim()).apply();
    }

    static String describeDevice(Context ctx) {
        return "设备码 " + LicenseManager.getDeviceCode(ctx) + " · " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    static String getCloudStatus(Context ctx) {
        long last = Math.max(lastSuccessElapsed, lastSuccessAt);
        String ok = last > 0 ? "上次联网成功 " + (SystemClock.elapsedRealtime() - last) / 60000L + " 分钟前" : "还没有联网成功过";
        if (lastSyncMessage == null || lastSyncMessage.isEmpty()) return ok;
        return ok + "；最近失败（连续 " + consecutiveFailures + " 次）：" + lastSyncMessage;
    }

    static String getPayMode() { return payMode; }

    static void savePendingOrder(Context ctx, String orderNo, long expireSec) {
        prefs(ctx).edit().putString("order", orderNo).putLong("orderExp", expireSec).apply();
    }

    /** 激活成功：待确认订单了结 */
    static void saveActivation(Context ctx) {
        prefs(ctx).edit().remove("order").remove("orderExp").apply();
    }

    // ═══════════ 网络 ═══════════

    /** 每个请求都带的设备信息，外加成对给出的字段 */
    private static JSONObject body(Context ctx, Object... pairs) {
        JSONObject b = new JSONObject();
        try {
            b.put("device", LicenseManager.getDeviceCode(ctx));
            b.put("key", LicenseManager.getLicenseKey(ctx));
            b.put("phone", getPhoneNumber(ctx));
            b.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            b.put("version", ContactHelper.getVersionName(ctx));
            for (int i = 0; i + 1 < pairs.length; i += 2) b.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException ignored) {
        }
        return b;
    }

    private static void send(Context ctx, String source, String path, JSONObject body,
                             boolean countsFailures, ResultCallback2 callback) {
        executor.execute(new CloudSyncTask(ctx.getApplicationContext(), source, body,
                getAuthServerAddress(ctx) + path, countsFailures, callback));
    }

    /** 心跳：上报设备与 SIM 信息；返回服务器是否接受 */
    static boolean sendHeartbeat(Context ctx, String source, JSONObject body) throws Exception {
        JSONObject beat = new JSONObject(body, new String[]{"device", "key", "phone", "model", "version"});
        beat.put("source", source);
        beat.put("sims", SimPhoneNumbers.buildSimList(ctx));
        return postJson(getAuthServerAddress(ctx) + "/api/heartbeat", beat.toString())
                .optBoolean(SealedStrings.okKey, false);
    }

    static JSONObject postJson(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) throw new IOException("HTTP " + code);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            in.close();
            return new JSONObject(buf.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    static String describeFailure(Throwable t, String url) {
        if (t instanceof ConnectException) return "连不上授权服务器（" + url + "）";
        if (t instanceof SocketTimeoutException) return "授权服务器没有响应（超时）";
        if (t instanceof UnknownHostException) return "解析不了授权服务器地址";
        if (t instanceof MalformedURLException) return "连不上授权服务器：地址写得不对（" + url + "），要以 http:// 或 https:// 开头";
        if (t instanceof JSONException) return "授权服务器返回的内容看不懂";
        return t.getMessage() == null ? String.valueOf(t) : t.getMessage();
    }

    /** 云端下发的最新版本信息 */
    static void applyRemoteConfig(JSONObject response) {
        if (!response.has("latestVersion")) return;
        RemoteConfig.latestVersion = response.optString("latestVersion", "");
        RemoteConfig.updateUrl = response.optString("updateUrl", "");
        RemoteConfig.updateNote = response.optString("updateNote", "");
    }

    /** 常驻服务每 5 秒调一次：成功后 30 分钟、失败后 1 分钟才再联网认证 */
    static void checkActivation(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        if (syncing || (lastCheckElapsed > 0
                && now - lastCheckElapsed < (consecutiveFailures > 0 ? 60_000L : 1_800_000L))) return;
        lastCheckElapsed = now;
        syncing = true;
        send(ctx, "heartbeat", "/api/check", body(ctx), true, null);
    }

    // ═══════════ 授权 ═══════════

    static void authenticate(Context ctx, ResultCallback2 callback) {
        // 上一次同步还没结束：直接回一个失败结果
        if (syncing) {
            mainHandler.post(new SyncBusyNotifier(callback));
            return;
        }
        syncing = true;
        send(ctx, "manual", "/api/check", body(ctx), false, new TimestampedCallback(callback));
    }

    static void activate(Context ctx, String key, ResultCallback2 callback) {
        send(ctx, "activate", "/api/activate", body(ctx, "key", key), false, callback);
    }

    static void unbind(Context ctx, ResultCallback2 callback) {
        send(ctx, "unbind", "/api/unbind", body(ctx), false, callback);
    }

    static void generatePairCode(Context ctx, ResultCallback2 callback) {
        send(ctx, "pair", "/api/pair/new", body(ctx), false, callback);
    }

    static void redeemPairCode(Context ctx, String code, ResultCallback2 callback) {
        send(ctx, "pair", "/api/pair/redeem", body(ctx, "code", code), false, callback);
    }

    static void recoverByOrder(Context ctx, String orderNo, String phone, ResultCallback2 callback) {
        send(ctx, "recover", "/api/recover/order", body(ctx, "orderNo", orderNo, "phone", phone), false, callback);
    }

    static void queryByPhone(Context ctx, String phone, ResultCallback2 callback) {
        send(ctx, "recover", "/api/recover/phone", body(ctx, "phone", phone), false, callback);
    }

    // ═══════════ 购买 ═══════════

    static void fetchPayConfig(Context ctx, ResultCallback2 callback) {
        send(ctx, "pay", "/api/pay/config", body(ctx), false, (ok, message, data) -> {
            if (ok && data != null) payMode = data.optString(LicenseProtocol.PAY_MODE, payMode);
            callback.onResult(ok, message, data);
        });
    }

    static void createOrder(Context ctx, String planId, ResultCallback2 callback) {
        send(ctx, "pay", "/api/order/create", body(ctx, "planId", planId), false, callback);
    }

    static void checkOrder(Context ctx, String orderNo, ResultCallback2 callback) {
        send(ctx, "pay", "/api/order/status", body(ctx, "orderNo", orderNo), false, callback);
    }

    static void submitPaid(Context ctx, String orderNo, String note, ResultCallback2 callback) {
        send(ctx, "pay", "/api/order/paid", body(ctx, "orderNo", orderNo, "note", note), false, callback);
    }

    // ═══════════ 反馈 ═══════════

    static void submitFeedback(Context ctx, String text, JSONArray images, ResultCallback2 callback) {
        send(ctx, "feedback", "/api/feedback", body(ctx, "text", text, "images", images), false, callback);
    }
}
