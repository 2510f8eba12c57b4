/*
 * The settings store under its other name: the same keys as ConfigPrefs. It also keeps the
 * real-time relay: the receiver address and key, the on/off switch, and a queue of sample rows
 * that a background thread posts to the receiver while recording (recordCellFix).
 */
package com.seltera.sentinel;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Prefs extends ConfigPrefs {

    // ═══════════ 实时回传 ═══════════
    private static final ConcurrentLinkedQueue<String> relayQueue = new ConcurrentLinkedQueue<>();
    private static final ExecutorService relayExecutor = Executors.newSingleThreadExecutor();
    private static volatile int relaySent;
    private static volatile String relayStatus = "";

    static String getReceiverAddress(Context ctx) { return get(ctx, "relay.addr", ""); }

    static void setReceiverAddress(Context ctx, String address) { put(ctx, "relay.addr", address.trim()); }

    static String getSecretKey(Context ctx) { return get(ctx, "relay.key", ""); }

    static void saveText(Context ctx, String key) { put(ctx, "relay.key", key.trim()); }

    static boolean isRealtimeEnabled(Context ctx) { return "1".equals(get(ctx, "relay.on", "0")); }

    static void setLiveRelayEnabled(Context ctx, boolean on) {
        put(ctx, "relay.on", on ? "1" : "0");
        if (!on) relayQueue.clear();
    }

    static String getReceiverStatus(Context ctx) {
        String address = getReceiverAddress(ctx);
        return "接收端：" + (address.isEmpty() ? "（未设置）" : address) + "\n"
                + (!isRealtimeEnabled(ctx) ? "未开启"
                : "已发 " + relaySent + " 行 · 待发 " + relayQueue.size() + " 行"
                + (relayStatus.isEmpty() ? "" : " · " + relayStatus));
    }

    /** 记录中每张卡每轮一行（时间、卡、PLMN、制式、PCI、频点、RSRP、SINR、NR 同上、经纬度）；开着实时回传才排队 */
    static void recordCellFix(Context ctx, CellSnapshot cell, GnssSnapshot fix) {
        if (ctx == null || cell == null || !isRealtimeEnabled(ctx) || getReceiverAddress(ctx).isEmpty()) return;
        boolean located = fix != null && fix.hasFix;
        queueRelayRow(ctx, cell.lastSeenMs + "," + cell.describeSlot() + "," + cell.operatorCode + ","
                + cell.servingCellName + "," + cell.servingPci + "," + cell.servingEarfcn + ","
                + orEmpty(cell.lteRsrp) + "," + orEmpty(cell.lteSinr) + "," + cell.nrPci + "," + cell.nrEarfcn + ","
                + orEmpty(cell.nrSsRsrp) + "," + orEmpty(cell.nrSsSinr) + ","
                + (located ? fix.latitude + "," + fix.longitude : ",") + "\n");
    }

    private static String orEmpty(Integer v) { return v == null ? "" : String.valueOf(v); }

    /** 排进一行采样，后台线程把队列里的行一起发给接收端；失败的留在队列里下次再发 */
    private static void queueRelayRow(Context ctx, String row) {
        relayQueue.add(row);
        final Context app = ctx.getApplicationContext();
        relayExecutor.execute(() -> {
            List<String> batch = new ArrayList<>(relayQueue);
            if (batch.isEmpty()) return;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(getReceiverAddress(app) + "/upload").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "text/csv; charset=utf-8");
                conn.setRequestProperty("X-Relay-Key", getSecretKey(app));
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(String.join("", batch).getBytes("UTF-8"));
                }
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code == 401) {
                    relayStatus = "密钥不对（HTTP 401）";
                } else if (code >= 300) {
                    relayStatus = "接收端出错（HTTP " + code + "）";
                } else {
                    for (int i = 0; i < batch.size(); i++) relayQueue.poll();
                    relaySent += batch.size();
                    relayStatus = "正常";
                }
            } catch (Throwable t) {
                relayStatus = "连不上接收端：" + t.getMessage();
            }
        });
    }
}
