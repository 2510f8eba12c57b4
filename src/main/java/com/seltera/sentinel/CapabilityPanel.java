/*
 * Builds a form page that rebuilds, on every refresh, a report of which radio and sensor data this
 * device actually delivers. It reads the current CellSnapshot and the scan list from the
 * CellStatsManager singleton and fills cards for device facts, cellular data availability with a
 * ServiceState section, and Wi-Fi and GNSS sources. Each row comes from a UiFactory status or
 * check row fed two flags, a label and a text that either shows the value or says why it is
 * missing. SimCardPanel adds the dual-SIM section between the device card and the cellular card.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 「能力」页：逐项列出本机蜂窝数据、ServiceState 与其他数据源的可得性，
 * 每一项注明属哪个接口。不可用的直说不可用。
 */
public class CapabilityPanel extends FormPage {

    /**
     * Everything refresh draws goes in here; it is created once and added to the page content, so
     * refresh only has to clear and refill it.
     */
    private final LinearLayout container;

    public CapabilityPanel(Context context) {
        super(context);
        container = UiFactory.createVerticalLayout(context);
        content.addView(container);
    }

    @Override
    public void onRefresh() {
        CellStatsManager recorder = CellStatsManager.getInstance();
        CellSnapshot cell = recorder.getCurrentCell();
        // Clearing first keeps repeated refreshes from stacking duplicate cards.
        container.removeAllViews();

        container.addView(UiFactory.createSectionTitle(context, "本机"));
        LinearLayout local = UiFactory.createCard(context);
        addRow(local, "机型", Build.MANUFACTURER + " " + Build.MODEL);
        addRow(local, "系统", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        addRow(local, "SIM", recorder.getScanList().size() + " 张活动卡");
        addRow(local, "样本", recorder.getStatusText());
        container.addView(local);

        SimCardPanel.addDualSimSection(this, context, container, recorder.getScanList());

        container.addView(UiFactory.createSectionTitle(context, "蜂窝数据可得性"));
        ViewGroup net = UiFactory.createCard(context);
        // The card is attached before its rows are added, so with no current cell it stays empty
        // under its title.
        container.addView(net);
        // With no snapshot, the cellular rows and the whole ServiceState section are skipped; only
        // the device, dual-SIM and other sections appear.
        if (cell != null) {
            // For CellInfo and the serving identity the second flag is the negation of the first,
            // while RSRP, RSRQ, RSSI and neighbors always pass false there.
            net.addView(UiFactory.createStatusRow(context, cell.hasResult, !cell.hasResult, "CellInfo 小区信息",
                    cell.hasResult ? "已获取 " + cell.cells.size() + " 个小区" : "本机返回空，检查定位开关与权限"));
            net.addView(UiFactory.createStatusRow(context, cell.servingValid, !cell.servingValid, "服务小区身份（PCI/ARFCN/TAC）",
                    cell.servingValid ? "PCI " + cell.servingPci + " · ARFCN " + cell.servingEarfcn : "未获取"));
            net.addView(UiFactory.createStatusRow(context, cell.lteRsrp != null, false, "RSRP",
                    cell.lteRsrp != null ? cell.lteRsrp + " dBm" : "未上报"));
            net.addView(UiFactory.createStatusRow(context, cell.lteRsrq != null, false, "RSRQ",
                    cell.lteRsrq != null ? cell.lteRsrq + " dB" : "未上报"));
            boolean sinrFresh = cell.hasValidSinr();
            // Text precedence is null, then the dummy field, then no valid SINR this round, then
            // the value; e.g. sinr 12 shows "12 dB", but a reported 0 or -1 is shown as not
            // measured and sets the second flag.
            net.addView(UiFactory.createStatusRow(context, sinrFresh, cell.lteSinr != null && !sinrFresh, "SINR",
                    cell.lteSinr == null ? "未上报"
                            : cell.noSignalStable ? "本机 rssnr 恒为 0/-1，是摆设字段，不能当判据"
                            : !sinrFresh ? "本轮报 " + cell.lteSinr + " → 视为「没测到」，不是 " + cell.lteSinr + " dB"
                            : cell.lteSinr + " dB"));
            net.addView(UiFactory.createStatusRow(context, cell.lteRssi != null, false, "RSSI",
                    cell.lteRssi != null ? cell.lteRssi + " dBm" : "未上报"));
            net.addView(UiFactory.createStatusRow(context, cell.hasUnregistered, false, "邻区列表",
                    cell.hasUnregistered ? cell.unregisteredCount + " 个" : "本机未上报（多数国产 ROM 阉割此能力）"));
            // readSource "ss" marks a value read from ServiceState and any other source is
            // attributed to CellIdentity; a bandwidth of 0 or less counts as unreported.
            net.addView(UiFactory.createCheckRow(context, cell.servingBandwidth > 0, false, "带宽",
                    cell.servingBandwidth > 0 ? BandTable.formatFrequency(cell.servingBandwidth)
                            + ("ss".equals(cell.bandwidthSource) ? "（ServiceState 直读）" : "（CellIdentity 上报）") : "未上报", true));
            net.addView(UiFactory.createCheckRow(context, cell.taValid, false, "TA 时间提前量",
                    cell.taValid ? cell.lteTimingAdvance + " 单位" : "本机恒返回无效值，无法算距离", true));
            net.addView(UiFactory.createCheckRow(context, cell.cqiValid, false, "CQI",
                    cell.cqiValid ? String.valueOf(cell.lteCqi) : "本机未上报", true));
            // CSI values win over SS; the row counts as present when either exists and says not
            // camped or not reported only when neither does.
            net.addView(UiFactory.createCheckRow(context, cell.csiValid || cell.nrSsRsrp != null, false, "NR 信道质量（CSI / SS）",
                    cell.csiValid ? "业务信道 CSI：RSRP " + DisplayFormat.formatInteger(cell.nrCsiRsrp) + " / SINR " + DisplayFormat.formatInteger(cell.nrCsiSinr)
                            : cell.nrSsRsrp != null ? "广播信道 SS：RSRP " + cell.nrSsRsrp : "未驻留 NR 或未上报", true));
            // An empty sinrText means no verdict and sets the second flag; a non-empty one is
            // shown with a note that it is inferred from CellInfo.
            net.addView(UiFactory.createStatusRow(context, !cell.sinrText.isEmpty(), cell.sinrText.isEmpty(), "5G 真实性判定",
                    cell.sinrText.isEmpty() ? "未取得小区信息" : cell.sinrText + "（由 CellInfo 组合推断，非系统直读）"));
            net.addView(UiFactory.createStatusRow(context, !cell.nrMode.isEmpty(), cell.nrMode.isEmpty(), "5G-A 显示口径（TelephonyDisplayInfo）",
                    cell.nrMode.isEmpty() ? "终端未上报（API < 31 无通路；API 34 起才有 NR_ADVANCED 口径）" : cell.nrMode));

            container.addView(UiFactory.createSectionTitle(context, "ServiceState 可得性（API 26+ 公开接口）"));
            ViewGroup svc = UiFactory.createCard(context);
            // Integer.MIN_VALUE marks a missing registration state; any other value is rendered
            // through getRegText.
            svc.addView(UiFactory.createStatusRow(context, cell.serviceState != Integer.MIN_VALUE,
                    cell.serviceState == Integer.MIN_VALUE, "注册状态 getState()",
                    cell.serviceState == Integer.MIN_VALUE ? "未取得" : cell.getRegText()));
            svc.addView(UiFactory.createStatusRow(context, cell.channelNumber > 0, false, "信道号 getChannelNumber()",
                    cell.channelNumber > 0 ? String.valueOf(cell.channelNumber) : "未上报"));
            svc.addView(UiFactory.createStatusRow(context, cell.cellBandwidths != null && cell.cellBandwidths.length > 0, false,
                    "小区带宽 getCellBandwidths()", cell.cellBandwidths != null && cell.cellBandwidths.length > 0
                            ? cell.cellBandwidths.length + " 个载波" : "未上报"));
            // duplexMode may be empty or the literal "未上报"; both count as missing, so that
            // placeholder is never shown as a real value.
            svc.addView(UiFactory.createStatusRow(context, !cell.duplexMode.isEmpty() && !"未上报".equals(cell.duplexMode),
                    cell.duplexMode.isEmpty() || "未上报".equals(cell.duplexMode),
                    "双工方式 getDuplexMode()", cell.duplexMode.isEmpty() || "未上报".equals(cell.duplexMode) ? "未上报" : cell.duplexMode));
            // Present if either domain has text; an empty domain shows as a dash inside the
            // combined text.
            svc.addView(UiFactory.createStatusRow(context, !cell.regStatus.isEmpty() || !cell.voiceRegStatus.isEmpty(),
                    cell.regStatus.isEmpty() && cell.voiceRegStatus.isEmpty(),
                    "逐域注册 getNetworkRegistrationInfoList()（API 30+）", cell.regStatus.isEmpty() && cell.voiceRegStatus.isEmpty()
                            ? "未上报" : "数据域 " + (cell.regStatus.isEmpty() ? "—" : cell.regStatus + " " + cell.regNetworkType)
                            + " / 语音域 " + (cell.voiceRegStatus.isEmpty() ? "—" : cell.voiceRegStatus + " " + cell.voiceRegNetworkType)));
            svc.addView(UiFactory.createStatusRow(context, !cell.availableServices.isEmpty(), false, "可用业务 availableServices",
                    cell.availableServices.isEmpty() ? "未上报" : cell.availableServices));
            // These two rows are fixed as unavailable whatever the snapshot holds.
            svc.addView(UiFactory.createCheckRow(context, false, false, "NR 状态 getNrState()", "@hide，公开 API 取不到", true));
            svc.addView(UiFactory.createCheckRow(context, false, false, "接入拒绝原因 rejectCause", "@hide，公开 API 取不到", true));
            container.addView(svc);
        }

        container.addView(UiFactory.createSectionTitle(context, "其他"));
        LinearLayout other = UiFactory.createCard(context);
        // Wi-Fi counts only when a snapshot exists and is marked available; the AP count comes
        // from its list.
        recorder.settings = WifiScanner.scanWifi(context);
        WifiSnapshot settings = recorder.settings;
        addRow(other, "WLAN 扫描", settings != null && settings.scanResultsAvailable ? "可用（" + settings.results.size() + " AP）" : "不可用");
        GnssSink gnss = recorder.recorder;
        // gnssRecorder may be null, and then the GNSS rows report unavailable or not reported.
        GnssSnapshot snapshot = gnss == null ? null : gnss.getSnapshot();
        addRow(other, "GNSS 卫星", snapshot != null && snapshot.satelliteCount > 0
                ? "可用（" + snapshot.satelliteCount + " 颗）" : "不可用");
        addRow(other, "GNSS 原始测量（AGC）", snapshot != null && snapshot.hasAgc ? "可用" : "本机未上报");
        container.addView(other);
    }

    @Override
    public String getTitle() {
        return "capability";
    }

    @Override
    public boolean isAutoRefresh() {
        return false;
    }
}
