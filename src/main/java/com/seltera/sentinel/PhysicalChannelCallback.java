/*
 * Telephony callback that turns each physical-channel-config update into a one-line summary per
 * carrier. It counts every call, keeps the first three summaries in recentLines, and passes every
 * summary to the ResultListener. callCount and recentLines are package-visible so other code can
 * read them after registration.
 */
package com.seltera.sentinel;

import android.telephony.PhysicalChannelConfig;
import android.telephony.TelephonyCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** 监听物理信道配置变化（连接状态/带宽/PCI/信道号等） */
final class PhysicalChannelCallback extends TelephonyCallback
        implements TelephonyCallback.PhysicalChannelConfigListener {

    private final ResultListener logger;
    /** 收到回调的累计次数 */
    final AtomicInteger callCount = new AtomicInteger();
    /** 前三条配置变化的摘要 */
    final List recentLines = new ArrayList();

    PhysicalChannelCallback(ResultListener logger) {
        this.logger = logger;
    }

    @Override
    public void onPhysicalChannelConfigChanged(List configs) {
        callCount.incrementAndGet();
        // A null list counts as zero carriers, so the line reads "0 条载波：" and is still recorded
        // and logged.
        int count = configs == null ? 0 : configs.size();
        StringBuilder sb = new StringBuilder();
        sb.append(count).append(" 条载波：");
        for (int i = 0; i < count; i++) {
            PhysicalChannelConfig cfg = (PhysicalChannelConfig) configs.get(i);
            // Null entries are skipped, but the index i still decides whether a separator is
            // written.
            if (cfg == null) continue;
            if (i > 0) sb.append(" ｜ ");
            sb.append(CellFormatter.connectionStatusLabel(cfg.getConnectionStatus()));
            sb.append(" net=").append(cfg.getNetworkType());
            // Bandwidths come in kHz and are divided by 1000.0, so 20000 prints as 20.0.
            sb.append(" ").append(cfg.getCellBandwidthDownlinkKhz() / 1000.0).append("MHz↓");
            sb.append(" ").append(cfg.getCellBandwidthUplinkKhz() / 1000.0).append("MHz↑");
            sb.append(" PCI=").append(cfg.getPhysicalCellId());
            sb.append(" ch=").append(cfg.getDownlinkChannelNumber());
        }
        // Only the first three summaries are kept. Later calls still raise callCount and are still
        // logged.
        if (recentLines.size() < 3) recentLines.add(sb.toString());
        // Every update goes through onLine with a "[PCC]" prefix.
        logger.onLine("  [PCC] " + sb);
    }
}
