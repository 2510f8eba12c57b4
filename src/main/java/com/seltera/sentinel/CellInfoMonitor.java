/*
 * Reads each active SIM's radio state through its own TelephonyManager and condenses it into one
 * CellSnapshot per slot. pollAllCells drives the work: for every CellStateTracker it runs a
 * fixed chain of fill steps (allowed network types, operator, network types, ServiceState,
 * SignalStrength, cell list, ServiceState text, mode inference, bandwidth, counters, change
 * fingerprint) and then calls snapshot.recordSample(). After all slots are filled it may ask the
 * modem for a fresh cell list. The fill steps share state through the snapshot, so their order
 * matters. For example, the cell-list step merges with signal values read just before it, and it
 * judges staleness using the fingerprint age saved by the previous poll. reloadSubscriptions
 * builds the slot list, and start, restart and stop attach and detach the per-slot telephony
 * listeners and the polling task.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Callers must use start or restart, so that reloadSubscriptions fills the slot list before
 * listeners are registered or a poll runs. A poll over an empty slot list does nothing.
 */
public class CellInfoMonitor {

    // ===== 公共常量 =====

    static final int MAX_VALID_BANDWIDTH = 400000;
    static final boolean DEBUG = false;

    // ===== 多卡槽支持 =====
    private final List<CellStateTracker> slots = new ArrayList<>();

    // 用于注销所有 listener 的引用列表
    private final List<TelephonyListener> callbacks = new ArrayList<>();
    /**
     * Set only by start and stop. It is the guard that keeps start from registering twice, and the
     * flag that tells restart whether listeners have to be re-attached.
     */
    boolean listening;
    /**
     * Volatile because setRequestEnabled may be called from a thread other than the one that
     * polls. The flag gates both requestCellInfoIfDue and the "modem lost" check in
     * diagnoseMismatch.
     */
    private volatile boolean requestEnabled = true;

    /**
     * Only stores its arguments. Slots, listeners and polling stay inactive until start is called.
     */
    public CellInfoMonitor(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    // ===== 私有填充方法 =====

    private void fillCellInfo(CellStateTracker sl, CellSnapshot snapshot) {
        // Wall-clock time, compared against sl.lastCellUpdate. That value lives in the same time
        // base as the cell list cached on the tracker.
        long now = System.currentTimeMillis();
        // 短时间内复用回调缓存的小区列表，过期则重新读取
        List<CellInfo> allCellInfo;
        boolean fromCache;
        // A cached list from a callback is reused only while it is younger than
        // RECENT_CELL_WINDOW_MS (5 s). Otherwise the list is read synchronously. A read that
        // throws leaves the list null, and the method then fails with a no-cell reason.
        if (sl.cellInfoList == null || (now - sl.lastCellUpdate) >= RECENT_CELL_WINDOW_MS) {
            allCellInfo = null;
            fromCache = false;
            try {
                allCellInfo = sl.telephonyManager.getAllCellInfo();
            } catch (Throwable ignored) {}
        } else {
            allCellInfo = sl.cellInfoList;
            fromCache = true;
        }
        // fromCache is kept on the snapshot and also steers two later decisions: it can relax the
        // freshness gate, and it lets a cell reading with no timestamp override SignalStrength
        // values.
        snapshot.fromCache = fromCache;
        snapshot.cells.clear();
        snapshot.unregisteredCells.clear();

        if (allCellInfo == null || allCellInfo.isEmpty()) {
            // An empty list while the network says in-service gets its own message. Every other
            // service state is reported with the describeNoCellReason wording.
            markFailed(snapshot, "已注册".equals(describeNoCellReason(snapshot)) ? "小区列表为空，但网络侧已注册" : describeNoCellReason(snapshot));
            return;
        }

        // 新鲜度闸门：取列表里最新的一次 modem 测量时间
        long newestTs = 0L;
        // Only the newest modem timestamp in the list counts. One fresh entry is enough to treat
        // the whole list as current, and entries whose timestamp getter throws are skipped.
        for (CellInfo ci : allCellInfo) {
            if (ci == null) continue;
            try {
                long t = ci.getTimestampMillis();
                if (t > newestTs) newestTs = t;
            } catch (Throwable ignored) {}
        }
        // The age is measured against elapsedRealtime, the clock CellInfo timestamps use. If no
        // entry reported a timestamp, the age is -1, meaning unknown.
        long age = newestTs > 0L ? SystemClock.elapsedRealtime() - newestTs : -1L;
        // The budget grows with the poll interval. With pollIntervalMs 10000 it is max(8000, 10000
        // + 4000) = 14000 ms. With pollIntervalMs 2000 it stays at the 8000 ms floor.
        final long staleBudget = Math.max(MAX_CELL_AGE_MS, sl.pollIntervalMs + MODEM_STALE_MS);
        // 读数刚变过，或测量时间仍在预算内时才采信小区列表
        if (!(snapshot.unchangedMs < 3000L
                || age <= staleBudget && (age >= 0 || fromCache || snapshot.unchangedMs <= staleBudget))) {
            // Reached when the fingerprint has been unchanged for at least 3 s and the list fails
            // the age test. The age test needs the newest measurement within budget; an unknown
            // age (-1) also passes when the list came from cache or the fingerprint age is within
            // budget. Example: age 20000 ms against a budget of 14000 with 5000 ms unchanged gives
            // "20 秒前". The fingerprint age comes from the previous poll, because
            // updateChangeTracking runs after this method.
            markFailed(snapshot, age >= 0
                    ? "modem 最后一次测量在 " + age / 1000 + " 秒前"
                    : "modem 最后一次测量时间本机未上报，读数指纹已 " + snapshot.unchangedMs / 1000 + " 秒未变");
            return;
        }

        // Only the first registered cell of each kind is kept. Later registered LTE or NR entries,
        // such as secondary carriers, still go into snapshot.cells but are not used to fill the
        // serving fields.
        CellEntry lteServingCell = null;
        CellEntry nrServingCell = null;
        CellEntry safetyNetCell = null; // LTE 和 NR 之外的第一个已注册小区

        // Entries that parseCellInfo cannot map (unknown subtype, NR below API 29, or a thrown
        // exception) come back null and are dropped from every list.
        for (CellInfo ci : allCellInfo) {
            CellEntry ci2 = parseCellInfo(ci);
            if (ci2 == null) continue;
            snapshot.cells.add(ci2);
            if (!ci2.isServing) {
                snapshot.unregisteredCells.add(ci2);
                continue;
            }
            if ("LTE".equals(ci2.cellName)) {
                if (lteServingCell == null) {
                    lteServingCell = ci2;
                }
            } else if ("NR".equals(ci2.cellName)) {
                if (nrServingCell == null) {
                    nrServingCell = ci2;
                }
            } else if (safetyNetCell == null) {
                safetyNetCell = ci2;
            }
        }
        // Count and flag are derived from the non-registered list after it is complete. markFailed
        // zeroes both again on later failure paths.
        snapshot.unregisteredCount = snapshot.unregisteredCells.size();
        snapshot.hasUnregistered = snapshot.unregisteredCount > 0;
        if (snapshot.hasUnregistered) CellStatsManager.getInstance().ready = true;

        // 服务小区优先级：LTE > NR > 其他
        CellEntry servingCell = lteServingCell != null ? lteServingCell : (nrServingCell != null ? nrServingCell : safetyNetCell);

        // A non-null reason rejects the whole cell list. The snapshot is cleared by markFailed, so
        // partially trusted serving data is never shown.
        String mismatchReason = diagnoseMismatch(sl, snapshot, servingCell);
        if (mismatchReason != null) {
            markFailed(snapshot, mismatchReason);
            return;
        }

        // From here on the cell list is accepted. hasResult and complete are set before the NR and
        // serving fields are written, and failReason stays as pollAllCells reset it.
        snapshot.hasResult = true;
        // Both sides go through the "mcc:mnc" formatters with leading MNC zeros removed, so
        // "46011" from the network and a cell with MCC 460, MNC 11 compare equal. A mismatch here
        // is only noted as sharing, because diagnoseMismatch has already let it through.
        snapshot.plmnOfCell = formatCellPlmn(servingCell);
        String regPlmn = formatPlmn(snapshot.operatorCode);
        if (!regPlmn.isEmpty() && !snapshot.plmnOfCell.isEmpty()
                && !regPlmn.equals(snapshot.plmnOfCell)) {
            snapshot.sharingNote = "共享网络：本卡注册 " + regPlmn + "，小区广播 " + snapshot.plmnOfCell + "（电联共建共享，正常）";
        } else {
            snapshot.sharingNote = "";
        }
        snapshot.complete = true;

        // A registered NR cell copies its identity and non-null NR measurements into the snapshot.
        // NR values that the cell does not report keep what fillSignalStrength wrote.
        if (nrServingCell != null) {
            snapshot.hasNr = true;
            snapshot.nrPci = nrServingCell.pci;
            snapshot.nrEarfcn = nrServingCell.earfcn;
            snapshot.nrBand = nrServingCell.cellType;
            snapshot.nrCgi = nrServingCell.cgi;
            snapshot.nrTechnology = nrServingCell.technology;
            snapshot.nrTimestamp = nrServingCell.timestamp;
            snapshot.nrChannel = nrServingCell.channelNumber;
            snapshot.nrDistance = nrServingCell.distanceMeters;

            if (nrServingCell.ssRsrp != null) snapshot.nrSsRsrp = nrServingCell.ssRsrp;
            if (nrServingCell.ssRsrq != null) snapshot.nrSsRsrq = nrServingCell.ssRsrq;
            if (nrServingCell.sinr != null) snapshot.nrSsSinr = nrServingCell.sinr;
            if (nrServingCell.rsrp != null) snapshot.nrCsiRsrp = nrServingCell.rsrp;
            if (nrServingCell.rsrq != null) snapshot.nrCsiRsrq = nrServingCell.rsrq;
            if (nrServingCell.cqi != null) snapshot.nrCsiSinr = nrServingCell.cqi;

            // 同时有已注册 LTE 小区即视为 NSA
            snapshot.nsa = (lteServingCell != null);
        } else {
            // Without a registered NR cell every NR field goes back to its empty marker, so values
            // from an earlier poll or from SignalStrength do not suggest NR service.
            snapshot.hasNr = false;
            snapshot.nrPci = -1;
            snapshot.nrEarfcn = -1;
            snapshot.nrBand = 0;
            snapshot.nrCgi = "";
            snapshot.nrTechnology = "";
            snapshot.nrTimestamp = -1;
            snapshot.nrChannel = -1;
            snapshot.nrDistance = 0;
            snapshot.nrCsiSinr = null;
            snapshot.nrCsiRsrq = null;
            snapshot.nrCsiRsrp = null;
            snapshot.nrSsSinr = null;
            snapshot.nrSsRsrq = null;
            snapshot.nrSsRsrp = null;
        }

        // The serving cell is the first registered LTE cell, else the first registered NR cell,
        // else the first other registered cell. When none exists, the snapshot's serving state is
        // reset.
        if (servingCell != null) {
            snapshot.servingValid = true;
            snapshot.servingCellName = servingCell.cellName;
            snapshot.servingPci = servingCell.pci;
            snapshot.servingEarfcn = servingCell.earfcn;
            snapshot.servingBand = servingCell.cellType;
            snapshot.servingCgi = servingCell.cgi;
            snapshot.servingTechnology = servingCell.technology;
            snapshot.servingDistance = servingCell.distanceMeters;
            snapshot.servingBandwidth = servingCell.bandNumber;
            snapshot.servingChannel = servingCell.channelNumber;
            snapshot.servingTimestamp = servingCell.timestamp;

            // An empty status, or "未连接", on a registered cell is replaced by a fixed label. The
            // registered flag from the cell list takes precedence over the connection-status
            // field.
            if (servingCell.isServing
                    && ("".equals(servingCell.operator) || "未连接".equals(servingCell.operator))) {
                // 已注册但本机不上报连接状态字段
                snapshot.servingStatus = "已注册 · 连接状态字段本机未上报";
            } else {
                snapshot.servingStatus = servingCell.operator;
            }

            // 小区测量比 SignalStrength 新（或无时间戳时来自缓存）才覆盖；否则只补空值
            if (servingCell.rssi != null
                    && (servingCell.updateTime > 0 && snapshot.signalTimestampMs > 0
                    ? servingCell.updateTime >= snapshot.signalTimestampMs
                    : fromCache)) {
                // This branch runs when the cell's measurement time is at least as new as the
                // SignalStrength timestamp. When either timestamp is missing, it runs only if the
                // list came from cache. Example: updateTime 1000 vs signal 900 overrides and marks
                // lteFresh. Otherwise the else branch only fills gaps and marks lteFresh false.
                snapshot.lteRsrp = servingCell.rssi;
                if (servingCell.ta != null) snapshot.lteRsrq = servingCell.ta;
                snapshot.lteFresh = true;
            } else {
                // fillSignalStrength clears these fields at the start of every poll, so null here
                // means SignalStrength gave nothing. The cell's rssi and ta fields, which
                // parseCellInfo fills from RSRP and RSRQ, are then used as is.
                if (snapshot.lteRsrp == null) {
                    snapshot.lteRsrp = servingCell.rssi;
                }
                if (snapshot.lteRsrq == null) {
                    snapshot.lteRsrq = servingCell.ta;
                }
                snapshot.lteFresh = false;
            }
            // SINR precedence: a valid new reading always wins. An invalid new reading keeps an
            // existing valid value but marks it not valid. If both are invalid, the new one is
            // stored. Validity is judged by CellSnapshot.isValidMeasure.
            if (servingCell.pMax != null) {
                if (CellSnapshot.isValidMeasure(servingCell.pMax)) {
                    snapshot.lteSinr = servingCell.pMax;
                    snapshot.sinrValid = true;
                } else if (CellSnapshot.isValidMeasure(snapshot.lteSinr)) {
                    // 新读数无效，保留已有的有效值
                    snapshot.sinrValid = false;
                } else {
                    snapshot.lteSinr = servingCell.pMax;
                    snapshot.sinrValid = false;
                }
            }
            // RSSI/CQI/TA 已由 SignalStrength 填充时不覆盖
            if (snapshot.lteRssi == null) {
                // RSSI, CQI and timing advance from SignalStrength take priority. The cell list
                // only supplies them when SignalStrength left them empty or not valid.
                snapshot.lteRssi = servingCell.rssiDbm;
            }
            if (snapshot.lteCqi == null && servingCell.enbId != null) {
                snapshot.lteCqi = servingCell.enbId;
                snapshot.cqiValid = true;
            }
            if (!snapshot.taValid && servingCell.snrNr != null) {
                snapshot.lteTimingAdvance = servingCell.snrNr;
                snapshot.taValid = true;
            }
            // This overwrites the NR-based value set above. computeNetworkMode runs later in the
            // poll and writes nsa once more from the cell list.
            snapshot.nsa = servingCell.nsa;

            // The NR SS values of the serving cell are copied only when present, so an LTE serving
            // cell leaves the NR values from the NR block or SignalStrength untouched.
            if (servingCell.ssRsrp != null) {
                snapshot.nrSsRsrp = servingCell.ssRsrp;
            }
            if (servingCell.ssRsrq != null) snapshot.nrSsRsrq = servingCell.ssRsrq;
            if (servingCell.sinr != null) snapshot.nrSsSinr = servingCell.sinr;

            // A cell that lists no additional PLMNs keeps the previous value rather than clearing
            // it.
            if (!servingCell.plmnCode.isEmpty()) {
                snapshot.additionalPlmns = servingCell.plmnCode;
            }

            // A ServiceState that was never read leaves serviceState at Integer.MIN_VALUE. In that
            // case a registered serving cell alone is enough to report signal.
            if (snapshot.serviceState == Integer.MIN_VALUE) {
                snapshot.hasSignal = true;
            }
        } else {
            // The list was fresh and consistent but held no registered cell. Serving state is
            // reset while snapshot.cells keeps the neighbours.
            snapshot.resetState();
        }
    }

    // ===== 运营商信息填充 =====

    private void fillOperator(CellStateTracker sl, CellSnapshot snapshot) {
        // Each getter has its own try, so a thrown exception keeps that field's previous value
        // instead of aborting the rest. Null strings become "".
        try { snapshot.networkOperatorName = orEmpty(sl.telephonyManager.getNetworkOperatorName()); } catch (Throwable ignored) {}
        try { snapshot.operatorCode = orEmpty(sl.telephonyManager.getNetworkOperator()); } catch (Throwable ignored) {}
        try { snapshot.simOperatorName = orEmpty(sl.telephonyManager.getSimOperatorName()); } catch (Throwable ignored) {}
        try { snapshot.simCountryIso = orEmpty(sl.telephonyManager.getSimCountryIso()); } catch (Throwable ignored) {}
        try { snapshot.simStateText = describeSimState(sl.telephonyManager.getSimState()); } catch (Throwable ignored) {}
        // The MCC is the first three digits and the MNC is the rest, so "46011" gives 460 and 11,
        // and "310260" gives 310 and 260. Shorter or non-numeric codes leave the old values.
        try {
            String code = snapshot.operatorCode;
            if (code != null && code.length() >= 5) {
                snapshot.mcc = Integer.parseInt(code.substring(0, 3));
                snapshot.mnc = Integer.parseInt(code.substring(3));
            }
        } catch (Throwable ignored) {}
    }

    // ===== 数据网络类型填充 =====

    private void fillNetworkTypes(CellStateTracker sl, CellSnapshot snapshot) {
        // Both values are turned into labels by describeNetworkType. An unknown code shows as
        // "未知(n)", and a throwing getter keeps the previous text.
        try { snapshot.dataNetworkText = describeNetworkType(sl.telephonyManager.getDataNetworkType()); } catch (Throwable ignored) {}
        try { snapshot.voiceNetworkText = describeNetworkType(sl.telephonyManager.getVoiceNetworkType()); } catch (Throwable ignored) {}
    }

    // ===== 允许使用的网络制式 =====

    private void fillAllowedNetworkTypes(CellStateTracker sl, CellSnapshot snapshot, long now) {
        // 3 秒内不重复读取
        if (sl.lastScanTime != 0 && (now - sl.lastScanTime) < 3000) {
            // Within the 3 s window nothing is re-read. The snapshot object is reused for the
            // slot, so the previous nrAllowed and radio family values stay and only their age is
            // updated.
            snapshot.allowedAgeMs = now - sl.lastScanTime;
            return;
        }
        // The read time is stamped before the reads, so a read that fails still starts a new 3 s
        // window.
        sl.lastScanTime = now;
        snapshot.allowedAgeMs = 0;
        // Cleared first so that the fallback below can tell "API gave no answer" (still null) from
        // an answer.
        snapshot.nrAllowed = null;
        snapshot.preferredNetworkMode = Integer.MIN_VALUE;
        snapshot.preferredModeSource = "";

        // ---- (1) 用户是否允许 5G ----
        if (Build.VERSION.SDK_INT >= 30 && sl.telephonyManager != null) {
            try {
                // Reason 0 asks for the user-set mask. A negative mask is ignored, which leaves
                // nrAllowed null and lets the settings fallback run.
                long mask = (long) sl.telephonyManager
                        .getAllowedNetworkTypesForReason(0 /* ALLOWED_NETWORK_TYPES_REASON_USER */);
                if (mask >= 0) {
                    final long NR_MASK = 0x80000L;  // TelephonyManager.NETWORK_TYPE_BITMASK_NR
                    snapshot.nrAllowed = (mask & NR_MASK) != 0;
                    snapshot.preferredModeSource = "接口";
                }
            } catch (Throwable ignored) {}
        }

        // Fallback: Settings.Global.preferred_network_mode
        if (snapshot.nrAllowed == null) {
            // Used when the API is below 30, when the call throws, or when the call returns a
            // negative mask.
            int pref = readPreferredNetworkMode(sl.subId);
            if (pref != Integer.MIN_VALUE) {
                snapshot.preferredNetworkMode = pref;
                // Values 23–33 are taken as NR allowed and 0–22 as not allowed. Any other value is
                // stored in preferredNetworkMode but leaves nrAllowed null, with no source.
                if (pref >= 23 && pref <= 33) {
                    snapshot.nrAllowed = true;
                    snapshot.preferredModeSource = "设置";
                } else if (pref >= 0 && pref <= 22) {
                    snapshot.nrAllowed = false;
                    snapshot.preferredModeSource = "设置";
                }
            }
        }

        // ---- (2) 手机硬件能力 ----
        try {
            // A missing TelephonyManager gives family 0, and a zero or negative family maps to
            // null, meaning unknown rather than "no NR".
            long family = sl.telephonyManager == null
                    ? 0L
                    : sl.telephonyManager.getSupportedRadioAccessFamily();
            snapshot.radioFamilyNr = family > 0
                    ? (family & 0x80000L) != 0L
                    : null;
        } catch (Throwable ignored) {
            snapshot.radioFamilyNr = null;
        }
    }

    /**
     * The per-subscription key (name + subId) is tried first, then the global key.
     * Integer.MIN_VALUE means neither key exists or reading failed. A subId of 0 or below skips
     * straight to the global key.
     */
    private int readPreferredNetworkMode(int subId) {
        try {
            if (subId > 0) {
                int value = Settings.Global.getInt(context.getContentResolver(),
                        "preferred_network_mode" + subId, Integer.MIN_VALUE);
                if (value != Integer.MIN_VALUE) return value;
            }
            return Settings.Global.getInt(context.getContentResolver(),
                    "preferred_network_mode", Integer.MIN_VALUE);
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    // ===== 注册信息填充 =====

    private void fillRegistrationInfo(ServiceState ss, CellSnapshot snapshot) {
        // NetworkRegistrationInfo needs API 30. Below that, the fields reset in fillServiceState
        // stay empty.
        if (Build.VERSION.SDK_INT < 30) return;
        List<NetworkRegistrationInfo> list = ss.getNetworkRegistrationInfoList();
        if (list == null || list.isEmpty()) return;

        // Pick one representative registration per domain (PS for IP data, CS for voice).
        // "Best" = highest numeric state (registered > searching > everything else).
        String regStatus = "", voiceRegStatus = "";
        String regNetType = "", voiceRegNetType = "";
        // Scores are registered = 2, searching = 1, other = 0, and starting at -1 means the first
        // WWAN entry of a domain always wins over nothing. Ties keep the earlier entry because the
        // comparison is strict. Example: a PS entry that is searching, followed by a registered PS
        // entry, reports the registered one.
        int bestData = -1, bestVoice = -1;
        StringBuilder services = new StringBuilder();
        for (NetworkRegistrationInfo nri : list) {
            if (nri == null) continue;
            // Non-WWAN registrations are left out of both the status and the service list.
            if (nri.getTransportType() != 1 /* TRANSPORT_TYPE_WWAN */) continue;

            int domain = nri.getDomain();
            String tech = describeNetworkType(nri.getAccessNetworkTechnology());
            String status;
            if (nri.isRegistered()) status = "已注册";
            else if (nri.isSearching()) status = "搜索中";
            else status = "未注册";
            if (nri.isRoaming()) status += "·漫游";

            int score = nri.isRegistered() ? 2 : (nri.isSearching() ? 1 : 0);
            if (domain == NetworkRegistrationInfo.DOMAIN_PS) {
                if (score > bestData) {
                    bestData = score;
                    regStatus = status;
                    regNetType = tech;
                }
            } else if (domain == NetworkRegistrationInfo.DOMAIN_CS) {
                if (score > bestVoice) {
                    bestVoice = score;
                    voiceRegStatus = status;
                    voiceRegNetType = tech;
                }
            }

            // Registered PLMN from the first registered entry
            if (snapshot.plmnText.isEmpty() && nri.isRegistered()) {
                // fillServiceState clears plmnText before this runs, so the first registered entry
                // with a non-empty PLMN supplies it for this poll.
                String plmn = nri.getRegisteredPlmn();
                if (plmn != null && !plmn.isEmpty()) snapshot.plmnText = plmn;
            }

            // Services from every WWAN entry are merged into one comma list. Labels already in the
            // builder are skipped, and unknown types map to "" and are skipped too.
            List<Integer> avail = nri.getAvailableServices();
            if (avail != null) {
                for (Integer svc : avail) {
                    String name = describeServiceType(svc == null ? -1 : svc);
                    if (!name.isEmpty() && services.indexOf(name) < 0) {
                        if (services.length() > 0) services.append(",");
                        services.append(name);
                    }
                }
            }
        }
        // Written even when nothing matched, so a domain with no entries shows "" rather than a
        // value from an earlier poll.
        snapshot.regStatus = regStatus;
        snapshot.regNetworkType = regNetType;
        snapshot.voiceRegStatus = voiceRegStatus;
        snapshot.voiceRegNetworkType = voiceRegNetType;
        snapshot.availableServices = services.toString();
    }

    // ===== ServiceState 填充 =====

    private void fillServiceState(CellStateTracker sl, CellSnapshot snapshot) {
        // These are cleared at the start of every poll, because fillRegistrationInfo and plmnText
        // only ever fill them and would otherwise carry values over.
        snapshot.regStatus = "";
        snapshot.regNetworkType = "";
        snapshot.voiceRegStatus = "";
        snapshot.voiceRegNetworkType = "";
        snapshot.availableServices = "";
        snapshot.plmnText = "";
        // Filled only when ServiceState is fetched; stays null otherwise.
        snapshot.cellBandwidths = null;
        // A null ServiceState skips every ServiceState-based field, but the TelephonyManager-based
        // fields below are still read.
        ServiceState ss = null;
        try { ss = sl.telephonyManager.getServiceState(); } catch (Throwable ignored) {}
        if (null != ss) {
            try { snapshot.serviceState = ss.getState(); } catch (Throwable ignored) {}
            // hasSignal comes straight from the state read just above. If getState threw, it is
            // judged from the previous serviceState value.
            snapshot.hasSignal = snapshot.serviceState == ServiceState.STATE_IN_SERVICE;
            snapshot.isRegistered = snapshot.serviceState == ServiceState.STATE_EMERGENCY_ONLY;
            try { snapshot.isPrimary = ss.getRoaming(); } catch (Throwable ignored) {}
            try { snapshot.isSearching = ss.isSearching(); } catch (Throwable ignored) {}
            try {
                // Codes other than FDD and TDD, including "unknown", are shown as "未上报".
                int duplex = ss.getDuplexMode();
                if (duplex == ServiceState.DUPLEX_MODE_FDD) snapshot.duplexMode = "FDD";
                else if (duplex == ServiceState.DUPLEX_MODE_TDD) snapshot.duplexMode = "TDD";
                else snapshot.duplexMode = "未上报";
            } catch (Throwable ignored) {}
            try { snapshot.channelNumber = ss.getChannelNumber(); } catch (Throwable ignored) {}
            try {
                snapshot.cellBandwidths = ss.getCellBandwidths();
            } catch (Throwable ignored) {}
            try {
                String alphaLong = ss.getOperatorAlphaLong();
                if (alphaLong != null && !alphaLong.isEmpty() && !"null".equals(alphaLong)) {
                    snapshot.operatorName = alphaLong;
                }
            } catch (Throwable ignored) {}
            // ServiceState PLMN only fills an empty operator code
            try {
                String numeric = ss.getOperatorNumeric();
                if (numeric != null && numeric.length() >= 5) {
                    // fillOperator runs first in pollAllCells, so the ServiceState numeric code
                    // only replaces an operator code that TelephonyManager left empty.
                    if (snapshot.operatorCode.isEmpty()) snapshot.operatorCode = numeric;
                }
            } catch (Throwable ignored) {}
            // The registration details are filled from the same ServiceState object, and their
            // failure does not stop the text capture below.
            try { fillRegistrationInfo(ss, snapshot); } catch (Throwable ignored) {}
            try { snapshot.serviceStateText = ss.toString(); } catch (Throwable ignored) {}
        }
        // The country ISO is upper-cased for display. A null value keeps the previous one.
        try {
            String iso = sl.telephonyManager.getNetworkCountryIso();
            if (iso != null) snapshot.networkCountryIso = iso.toUpperCase();
        } catch (Throwable ignored) {}
        try { snapshot.phoneTypeText = describePhoneType(sl.telephonyManager.getPhoneType()); }
        catch (Throwable ignored) {}
        try { snapshot.dataStateText = describeDataState(sl.telephonyManager.getDataState()); }
        catch (Throwable ignored) {}
        try { snapshot.dataEnabled = sl.telephonyManager.isDataEnabled(); }
        catch (Throwable ignored) {}
        // Carrier id: -1 means none.
        try {
            // A carrier id of -1 leaves both the previous id and the previous name in place.
            int cid = sl.telephonyManager.getSimCarrierId();
            if (cid != -1) {
                snapshot.simCarrierId = cid;
                CharSequence cn = sl.telephonyManager.getSimCarrierIdName();
                snapshot.simCarrierName = cn != null ? cn.toString() : "";
            }
        } catch (Throwable ignored) {}
        // 从 ServiceState 文本补充注册状态
        parseDumpRegState(snapshot);
    }

    // ===== 5G-A 判定 =====

    private void fillNrMode(CellStateTracker sl, CellSnapshot snapshot) {
        // A negative phoneType (display-info override type) on the tracker means no value yet, and the label is left empty.
        // Only the exact value 5 is labelled 5G-A.
        if (sl.phoneType < 0) {
            snapshot.nrMode = "";
        } else {
            snapshot.nrMode = sl.phoneType == 5
                    ? "5G-A（系统判定）" : "非 5G-A（系统判定）";
        }
    }

    // ===== ServiceState 文本解析 =====

    private void fillNrStateFromDump(CellStateTracker sl, CellSnapshot snapshot) {
        // Reads the ServiceState.toString() text saved by fillServiceState. When that is empty it
        // uses the text kept on the tracker in sl.simOperator instead.
        String dump = snapshot.serviceStateText;
        if (dump == null || dump.isEmpty()) dump = sl.simOperator; // fallback to the tracker's cached text
        if (dump == null || dump.isEmpty()) return;
        try {
            // Example: in "…, mNrState=CONNECTED, …" the value runs from after "=" to the next ','
            // or '}', giving "CONNECTED".
            int pos = dump.indexOf("mNrState=");
            if (pos >= 0) {
                //e.g. mNrState=CONNECTED
                int start = pos + "mNrState=".length();
                int end = start;
                // Unlike extractField, this scan does not stop at ')'.
                while (end < dump.length() && dump.charAt(end) != ',' && dump.charAt(end) != '}') {
                    end++;
                }
                String nrState = dump.substring(start, Math.min(end, dump.length())).trim();
                // Empty and masked ("****") values are skipped, so bandText keeps its earlier
                // value.
                if (!nrState.isEmpty() && !"****".equals(nrState)) {
                    snapshot.bandText = nrState;
                }
            }
            // The carrier aggregation flags are only raised here, never lowered.
            detectCarrierAggregation(snapshot, dump);
            String localOperatorCode = snapshot.operatorCode;
            // Third source for the operator code, after TelephonyManager and ServiceState. It is
            // used only when both left it empty and the text gives at least five characters
            // starting with a digit.
            if (localOperatorCode == null || localOperatorCode.isEmpty()) {
                String operatorNumeric = extractField(dump, "mOperatorNumeric=");
                if (operatorNumeric != null && operatorNumeric.length() >= 5 && Character.isDigit(operatorNumeric.charAt(0))) {
                    snapshot.operatorCode = operatorNumeric;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the current SignalStrength and keeps the first LTE and first NR entry. Below API 29 it
     * returns at once and leaves every LTE field as it was.
     */
    private void fillSignalStrength(CellStateTracker sl, CellSnapshot snapshot) {
        // Signal (API 29+)
        if (Build.VERSION.SDK_INT < 29) return;
        // The LTE values are cleared before reading, so fillCellInfo can tell "SignalStrength had
        // nothing" (null) from a reading. CQI and timing advance are not cleared here.
        snapshot.lteRsrp = null;
        snapshot.lteRsrq = null;
        snapshot.lteSinr = null;
        snapshot.lteRssi = null;
        snapshot.usesNrAsLte = false;
        snapshot.sinrValid = false;
        try {
            SignalStrength signalStrength = sl.telephonyManager.getSignalStrength();
            if (signalStrength == null) return;
            // signalValid turns true once SignalStrength is non-null, even when no LTE or NR entry
            // follows.
            snapshot.signalValid = true;
            // The timestamp stays 0 below API 31. fillCellInfo then treats the SignalStrength time
            // as unknown and decides on fromCache instead.
            snapshot.signalTimestampMs = 0L;
            if (Build.VERSION.SDK_INT >= 31) {
                try { snapshot.signalTimestampMs = signalStrength.getTimestampMillis(); }
                catch (Throwable ignored) {}
            }

            // 只取第一个 LTE / NR 信号强度
            boolean signalHasLte = false;
            List<CellSignalStrengthLte> lteStrengths =
                    signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class);
            if (lteStrengths != null && !lteStrengths.isEmpty()) {
                signalHasLte = true;
                CellSignalStrengthLte lte = lteStrengths.get(0);
                snapshot.lteRsrp = validOrNull(lte.getRsrp());
                snapshot.lteRsrq = validOrNull(lte.getRsrq());
                snapshot.lteRssi = validOrNull(lte.getRssi());
                // RSSNR passes through validOrNull and then normalizeSignal, so a reading of 135
                // becomes 14 and a reading of 12 stays 12.
                snapshot.lteSinr = normalizeSignal(validOrNull(lte.getRssnr()));
                // CQI is stored only when it is not Integer.MAX_VALUE. A value that is missing
                // keeps an earlier CQI and its valid flag.
                try { int c = lte.getCqi(); if (c != Integer.MAX_VALUE) { snapshot.lteCqi = c; snapshot.cqiValid = true; } }
                catch (Throwable ignored) {}
                // Both 0x7FFF and Integer.MAX_VALUE are treated as "no timing advance", and an
                // earlier value is kept.
                try { int ta = lte.getTimingAdvance(); if (ta != 0x7FFF && ta != Integer.MAX_VALUE) { snapshot.lteTimingAdvance = ta; snapshot.taValid = true; } }
                catch (Throwable ignored) {}
            }

            List<CellSignalStrengthNr> nrStrengths =
                    signalStrength.getCellSignalStrengths(CellSignalStrengthNr.class);
            if (nrStrengths != null && !nrStrengths.isEmpty()) {
                CellSignalStrengthNr nr = nrStrengths.get(0);
                snapshot.nrSsRsrp = validOrNull(nr.getSsRsrp());
                snapshot.nrSsRsrq = validOrNull(nr.getSsRsrq());
                snapshot.nrSsSinr = normalizeSignal(validOrNull(nr.getSsSinr()));
                snapshot.nrCsiRsrp = validOrNull(nr.getCsiRsrp());
                snapshot.nrCsiRsrq = validOrNull(nr.getCsiRsrq());
                snapshot.nrCsiSinr = normalizeSignal(validOrNull(nr.getCsiSinr()));
                // CSI CQI report exists only on API 31+.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        List<Integer> cqiList = nr.getCsiCqiReport();
                        if (cqiList != null && !cqiList.isEmpty()) {
                            // Null entries in the CQI report become -1, so the array length
                            // matches the report.
                            int[] arr = new int[cqiList.size()];
                            for (int i = 0; i < arr.length; i++) {
                                Integer v = cqiList.get(i);
                                arr[i] = v == null ? -1 : v;
                            }
                            snapshot.csiCqi = arr;
                        }
                    } catch (Throwable ignored) {}
                }
                // CSI is marked valid when either CSI RSRP or CSI SINR is present.
                if (snapshot.nrCsiRsrp != null || snapshot.nrCsiSinr != null) snapshot.csiValid = true;
                // 没有 LTE 信号强度时，用 NR SS 值兜底 LTE 字段
                if (!signalHasLte && snapshot.nrSsRsrp != null) {
                    // With no LTE entry, the NR SS values stand in for the LTE fields and
                    // usesNrAsLte records this. fillCellInfo may later overwrite them from the
                    // serving cell.
                    snapshot.lteRsrp = snapshot.nrSsRsrp;
                    snapshot.lteRsrq = snapshot.nrSsRsrq;
                    snapshot.lteSinr = snapshot.nrSsSinr;
                    snapshot.usesNrAsLte = true;
                } else if (signalHasLte) {
                    snapshot.usesNrAsLte = false;
                }
            }

            // The level is stored only when it is not Integer.MAX_VALUE, otherwise the previous
            // level stays.
            int lvl = signalStrength.getLevel();
            if (lvl != Integer.MAX_VALUE) {
                snapshot.signalLevel = lvl;
            }
        } catch (Throwable ignored) {}
    }

    // 先注销旧监听，再为每张卡注册新的监听
    private void startListening() {
        // Unregistering first keeps restart from stacking a second set of callbacks on the same
        // managers.
        unregisterListeners();
        for (CellStateTracker sl : slots) {
            if (sl.telephonyManager == null) continue;
            try {
                // From API 31 a TelephonyCallback is registered on callbackExecutor. Older
                // versions use a PhoneStateListener for signal strength, service state and cell
                // info. Either way the object goes into callbacks so that unregisterListeners can
                // reach it.
                if (Build.VERSION.SDK_INT >= 31) {
                    TelephonyStateListener callback = new TelephonyStateListener(listener, sl);
                    sl.telephonyManager.registerTelephonyCallback(callbackExecutor, callback);
                    callbacks.add(callback);
                } else {
                    LegacyPhoneStateListener psl = new LegacyPhoneStateListener(listener, sl);
                    sl.telephonyManager.listen(psl,
                            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                                    | PhoneStateListener.LISTEN_SERVICE_STATE
                                    | PhoneStateListener.LISTEN_CELL_INFO);
                    callbacks.add(psl);
                }
            } catch (Throwable ignored) {}
        }
    }

    /* Null → "" */
    static String orEmpty(String s) {
        // Used for every TelephonyManager string getter, so snapshot string fields stay non-null
        // when a getter returns null.
        return s == null ? "" : s;
    }

    /**
     * Maps a ServiceState state to a label, and any other value to "未知".
     */
    static String describeRegState(int state) {
        switch (state) {
            case ServiceState.STATE_IN_SERVICE:
                return "已注册";
            case ServiceState.STATE_OUT_OF_SERVICE:
                return "无服务";
            case ServiceState.STATE_EMERGENCY_ONLY:
                return "仅紧急呼叫";
            case ServiceState.STATE_POWER_OFF:
                return "射频关闭";
            default:
                return "未知";
        }
    }

    /* NetworkRegistrationInfo.SERVICE_TYPE_* → Chinese label */
    static String describeServiceType(int service) {
        // Returns "" for unknown types. fillRegistrationInfo relies on this to leave them out of
        // the service list.
        switch (service) {
            case NetworkRegistrationInfo.SERVICE_TYPE_VOICE: return "语音";
            case NetworkRegistrationInfo.SERVICE_TYPE_DATA: return "数据";
            case NetworkRegistrationInfo.SERVICE_TYPE_SMS: return "短信";
            case NetworkRegistrationInfo.SERVICE_TYPE_VIDEO: return "视频";
            case NetworkRegistrationInfo.SERVICE_TYPE_EMERGENCY: return "紧急";
            default:
                return "";
        }
    }

    /**
     * Unknown SIM states keep their number in the label, e.g. "未知(10)".
     */
    static String describeSimState(int state) {
        switch (state) {
            case TelephonyManager.SIM_STATE_ABSENT: return "无卡";
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: return "需PIN";
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: return "需PUK";
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: return "网络锁";
            case TelephonyManager.SIM_STATE_READY: return "就绪";
            case TelephonyManager.SIM_STATE_NOT_READY: return "未就绪";
            case TelephonyManager.SIM_STATE_PERM_DISABLED: return "永久禁用";
            case TelephonyManager.SIM_STATE_CARD_IO_ERROR: return "卡IO错误";
            case TelephonyManager.SIM_STATE_CARD_RESTRICTED: return "卡受限";
            default: return "未知(" + state + ")";
        }
    }

    /**
     * 用一句话说明此卡为什么没有小区信息：搜网中 / 射频关闭 / 仅紧急 / 无服务 / 已注册 / 未上报。
     */
    public static String describeNoCellReason(CellSnapshot snapshot) {
        // The reason follows the snapshot's most recent ServiceState reading. Searching takes
        // precedence over the state code, and an unread state gives the generic text.
        if (snapshot == null) return "原因本机未上报";
        if (snapshot.isSearching) return "搜网中";
        switch (snapshot.serviceState) {
            case ServiceState.STATE_POWER_OFF : return "射频关闭";
            case ServiceState.STATE_EMERGENCY_ONLY: return "仅紧急呼叫";
            case ServiceState.STATE_OUT_OF_SERVICE: return "无服务";
            case ServiceState.STATE_IN_SERVICE: return "已注册";
            default: return "原因本机未上报";
        }
    }

    // ===== 变更/计数 =====

    private void updateChangeTracking(CellStateTracker sl, CellSnapshot snapshot, long now) {
        // 读数指纹：服务小区标识 + 主要信号值，变化时记下变化时刻
        String cellId = snapshot.servingCellName + "|" + snapshot.servingEarfcn + "|"
                + snapshot.servingPci + "|" + snapshot.lteRsrp + "|" + snapshot.lteRsrq
                + "|" + snapshot.lteSinr + "|" + snapshot.nrSsRsrp + "|" + snapshot.nrSsSinr
                + "|" + snapshot.nrEarfcn;
        // The fingerprint joins the serving identity with the main signal values, so any change in
        // cell or signal resets the unchanged timer. Example: an RSRP moving from -95 to -96
        // counts as a change.
        if (!cellId.equals(sl.lastFingerprint)) {
            sl.lastFingerprint = cellId;
            sl.lastNetworkChange = now;
        }
        // unchangedMs is 0 until the first change is recorded. fillCellInfo reads this value on
        // the next poll.
        snapshot.unchangedMs = sl.lastNetworkChange != 0 ? now - sl.lastNetworkChange : 0;
        snapshot.lastSeenMs = now;
        snapshot.lastLocationTime = sl.lastLocationTime;
        snapshot.measuredIntervalMs = sl.primaryIntervalCount > 0
                ? sl.primaryIntervalTotal / sl.primaryIntervalCount : 0;
    }

    private void unregisterListeners() {
        // Every stored callback is passed to every slot's manager, then the list is emptied, so
        // the next startListening begins from nothing.
        for (TelephonyListener l : callbacks) {
            for (CellStateTracker sl : slots) {
                if (sl.telephonyManager == null) continue;
                try { l.unregisterFrom(sl.telephonyManager); } catch (Throwable ignored) {}
            }
        }
        callbacks.clear();
    }

    // ===== helpers =====

    /* Convert unavailable sentinels to null */
    static Integer validOrNull(int value) {
        // Integer.MAX_VALUE, 32767 and -999 are all treated as "not available" and become null.
        // Any other value is boxed unchanged.
        return (value == Integer.MAX_VALUE || value == 32767 || value == -999)
                ? null : value;
    }

    // ===== 单个小区解析 =====

    private CellEntry parseCellInfo(CellInfo ci) {
        // The whole parse sits in one try, so any exception drops the cell (null) instead of
        // failing the poll.
        try {
            CellEntry c = new CellEntry();
            // isServing comes from CellInfo.isRegistered and drives the serving/non-registered
            // split in fillCellInfo.
            c.isServing = ci.isRegistered();
            // 测量时间：旧接口为纳秒，API 30+ 以毫秒接口为准
            try {
                // The legacy timestamp is in nanoseconds and is divided down, e.g. 5_000_000_000
                // ns gives 5000 ms. On API 30+ a positive millisecond value replaces it.
                long tsNanos = ci.getTimeStamp();
                if (tsNanos > 0) c.updateTime = tsNanos / 1_000_000L;
            } catch (Throwable ignored) {}
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    long tsMillis = ci.getTimestampMillis();
                    if (tsMillis > 0) c.updateTime = tsMillis;
                } catch (Throwable ignored) {}
            }
            try {
                // The connection status is stored in the operator field as a label. fillCellInfo
                // shows it as the serving status.
                int conn = ci.getCellConnectionStatus();
                if (conn == CellInfo.CONNECTION_PRIMARY_SERVING)
                    c.operator= "主服务";
                else if (conn == CellInfo.CONNECTION_SECONDARY_SERVING)
                    c.operator= "辅服务";
                else if (conn == CellInfo.CONNECTION_NONE)
                    c.operator= "未连接";
                else
                    c.operator= "未上报";
            } catch (Throwable ignored) {}
            if (ci instanceof CellInfoLte) {
                CellInfoLte lte = (CellInfoLte) ci;
                c.cellName= "LTE";
                CellIdentityLte id = lte.getCellIdentity();
                if (id != null) {
                    c.pci = id.getPci();
                    c.earfcn = id.getEarfcn();
                    c.channelNumber = id.getTac();
                    c.timestamp = id.getCi();
                    // 带宽（kHz），超出有效范围记为 -1
                    try {
                        // Unavailable bandwidths become -1, and so do values outside
                        // 1..MAX_VALID_BANDWIDTH (400000 kHz). For example 20000 is kept and 0
                        // becomes -1.
                        int bw = validOrNull(id.getBandwidth()) != null ? id.getBandwidth() : -1;
                        c.bandNumber = (bw > 0 && bw <= MAX_VALID_BANDWIDTH) ? bw : -1;
                    } catch (Throwable ignored) {}
                    if (Build.VERSION.SDK_INT >= 30) {
                        try {
                            // When bands are reported, the first one becomes cellType and the
                            // whole list is formatted as "B…". cellType stays 0 otherwise, which
                            // triggers the EARFCN lookup below.
                            int[] bands = id.getBands();
                            if (bands != null && bands.length > 0) {
                                c.bandList = bands;
                                c.cellType = bands[0];
                                c.technology = formatBands(bands, false);
                            }
                        } catch (Throwable ignored) {}
                    }
                    try {
                        // Additional PLMNs are joined with commas in the set's iteration order.
                        Set<String> additional = id.getAdditionalPlmns();
                        if (additional != null && !additional.isEmpty()) {
                            StringBuilder pb = new StringBuilder();
                            for (String u : additional) {
                                if (pb.length() > 0) pb.append(",");
                                pb.append(u);
                            }
                            c.plmnCode = pb.toString();
                        }
                    } catch (Throwable ignored) {}
                    try {
                        c.mcc = id.getMcc();
                        c.mnc = id.getMnc();
                    } catch (Throwable ignored) {}
                }
                // 没有上报频段时按 EARFCN 查表
                if (c.cellType == 0) {
                    // The EARFCN lookup is used only when the identity gave no band, e.g. before
                    // API 30.
                    c.cellType = BandTable.bandForEarfcn(c.earfcn);
                }
                c.distanceMeters = BandTable.earfcnToFrequency(c.earfcn);
                c.cgi = BandTable.bandLabel(c.cellType);
                CellSignalStrengthLte ss = lte.getCellSignalStrength();
                if (ss != null) {
                    // The LTE values go into generic fields: RSRP into rssi, RSRQ into ta, RSSNR
                    // into pMax and CQI into enbId. fillCellInfo reads them back through these
                    // names.
                    c.rssi = validOrNull(ss.getRsrp());
                    c.ta = validOrNull(ss.getRsrq());
                    c.rssiDbm = validOrNull(ss.getRssi());

                    c.pMax = normalizeSignal(validOrNull(ss.getRssnr()));
                    c.sortRank = validOrNull(ss.getLevel());
                    try {
                        c.enbId = validOrNull(ss.getCqi());
                    } catch (Throwable ignored) {}
                    try {
                        // ecid keeps the raw timing advance. snrNr gets it only when it is neither
                        // 0x7FFF nor Integer.MAX_VALUE, and only then can fillCellInfo use it.
                        int ta = ss.getTimingAdvance();
                        c.ecid = ta;
                        if (ta != 0x7FFF && ta != Integer.MAX_VALUE) {
                            c.snrNr = ta;
                        }
                    } catch (Throwable ignored) {}
                }
            } else if (ci instanceof CellInfoNr) {
                // Below API 29 NR entries are dropped altogether.
                if (Build.VERSION.SDK_INT < 29) return null;
                CellInfoNr nr = (CellInfoNr) ci;
                c.cellName= "NR";
                CellIdentityNr id = (CellIdentityNr) nr.getCellIdentity();
                if (id != null) {
                    c.pci = id.getPci();
                    c.earfcn = id.getNrarfcn();
                    c.channelNumber = id.getTac();
                    try { c.timestamp = id.getNci(); } catch (Throwable ignored) {}
                    try { c.mcc = Integer.parseInt(id.getMccString()); } catch (Throwable ignored) {}
                    try { c.mnc = Integer.parseInt(id.getMncString()); } catch (Throwable ignored) {}
                    if (Build.VERSION.SDK_INT >= 30) {
                        try {
                            int[] bands = id.getBands();
                            if (bands != null && bands.length > 0) {
                                c.bandList = bands;
                                c.technology = formatBands(bands, true);
                            }
                        } catch (Throwable ignored) {}
                    }
                }
                // For NR the band is always derived from the NR-ARFCN through BandTable, even when
                // getBands reported bands. Those reported bands only go into bandList and the
                // technology text.
                c.distanceMeters = BandTable.nrArfcnToFrequency(c.earfcn);
                c.cellType = BandTable.frequencyToNrBand(c.distanceMeters);
                c.cgi = BandTable.nrBandLabel(c.cellType, c.distanceMeters);
                CellSignalStrengthNr nss = (CellSignalStrengthNr) nr.getCellSignalStrength();
                if (nss != null) {
                    c.ssRsrp = validOrNull(nss.getSsRsrp());
                    c.ssRsrq = validOrNull(nss.getSsRsrq());
                    c.sinr = normalizeSignal(validOrNull(nss.getSsSinr()));
                    c.rsrp = validOrNull(nss.getCsiRsrp());
                    c.rsrq = validOrNull(nss.getCsiRsrq());
                    c.cqi = normalizeSignal(validOrNull(nss.getCsiSinr()));
                    // The SS values are mirrored into the same generic fields LTE uses, so
                    // fillCellInfo can treat an NR serving cell like an LTE one.
                    c.rssi = c.ssRsrp;
                    c.ta = c.ssRsrq;
                    c.pMax = c.sinr;
                    c.sortRank = validOrNull(nss.getLevel());
                }
            } else if (ci instanceof CellInfoWcdma) {
                CellInfoWcdma wcdma = (CellInfoWcdma) ci;
                c.cellName= "UMTS";
                CellIdentityWcdma id = wcdma.getCellIdentity();
                if (null != id) {
                    // WCDMA stores the PSC in pci, and carries only dBm and level as signal
                    // values.
                    c.pci = id.getPsc();
                    c.channelNumber = id.getLac();
                    c.timestamp = id.getCid();
                }
                CellSignalStrengthWcdma ss = wcdma.getCellSignalStrength();
                if (null != ss) {
                    c.rssiDbm = validOrNull(ss.getDbm());
                    c.sortRank = validOrNull(ss.getLevel());
                }
            } else if (ci instanceof CellInfoGsm) {
                CellInfoGsm gsm = (CellInfoGsm) ci;
                c.cellName= "GSM";
                CellIdentityGsm id = gsm.getCellIdentity();
                if (null != id) {
                    c.channelNumber = id.getLac();
                    c.timestamp = id.getCid();
                }
                CellSignalStrengthGsm ss = gsm.getCellSignalStrength();
                if (null != ss) {
                    c.rssiDbm = validOrNull(ss.getDbm());
                    c.sortRank = validOrNull(ss.getLevel());
                }
            } else {
                // Subtypes other than LTE, NR, WCDMA and GSM yield null and are left out of every
                // list.
                return null;
            }
            return c;
        } catch (Throwable t) {
            return null;
        }
    }

    // ===== 不一致检测 =====

    private String diagnoseMismatch(CellStateTracker sl, CellSnapshot snapshot, CellEntry servingCell) {
        // 网络侧已不在服务状态，小区列表却仍有已注册小区
        if (snapshot.serviceState != Integer.MIN_VALUE
                && snapshot.serviceState != ServiceState.STATE_IN_SERVICE
                && servingCell != null && servingCell.isServing) {
            // Checks run in order and the first hit wins. This first check rejects a list that
            // still marks a cell registered while a ServiceState that was read says the phone is
            // not in service.
            return "网络侧报" + describeNoCellReason(snapshot) + "，小区列表却仍标着已注册";
        }
        // 注册 PLMN 与小区 PLMN 不同，且信道也对不上
        String networkPlmn = formatPlmn(snapshot.operatorCode);
        // A PLMN difference alone is accepted, since fillCellInfo reports it as sharing. Only a
        // difference that also comes with a different channel number is rejected.
        String cellPlmn = formatCellPlmn(servingCell);
        if (!networkPlmn.isEmpty() && !cellPlmn.isEmpty()
                && !networkPlmn.equals(cellPlmn)) {
            if (snapshot.channelNumber > 0 && servingCell != null
                    && servingCell.earfcn > 0 && snapshot.channelNumber != servingCell.earfcn) {
                // A zero sl.lastPollTime gets a separate message from the PLMN switch.
                if (sl.lastPollTime == 0) {
                    return "首次主动查询尚未返回，系统缓存里这份小区信息暂不可用";
                }
                return "已切到 " + networkPlmn + "，小区信息还属于 " + cellPlmn;
            }
        }
        // LTE 下网络侧信道与小区信道持续不一致
        if (snapshot.channelNumber > 0 && servingCell != null
                && servingCell.earfcn > 0 && snapshot.dataNetworkText != null
                && snapshot.dataNetworkText.startsWith("LTE") && "LTE".equals(servingCell.cellName)) {
            // A channel mismatch in LTE must last longer than SHORT_WINDOW_MS before it rejects
            // the list. sl.bootTimeMs marks when it was first seen, e.g. first seen at t, rejected
            // on the first poll after t + 6000 ms.
            if (snapshot.channelNumber != servingCell.earfcn) {
                long now = System.currentTimeMillis();
                if (sl.bootTimeMs == 0) sl.bootTimeMs = now;
                if (now - sl.bootTimeMs > SHORT_WINDOW_MS) {
                    return "网络侧信道已是 " + snapshot.channelNumber
                            + "，小区信息还停在 " + servingCell.earfcn;
                }
            } else {
                // A matching channel clears the start mark, so the next mismatch starts its 6 s
                // window over.
                sl.bootTimeMs = 0;
            }
        }

        // 主动查询已发出但迟迟没有回调
        if (requestEnabled && Build.VERSION.SDK_INT >= 30 && sl.lastWifiTime > sl.lastPollTime) {
            // The check applies when the last request time (sl.lastWifiTime) is later than
            // sl.lastPollTime. The window is max(6000, pollIntervalMs + 4000), e.g. 14000 ms at a
            // 10 s interval, and the list is rejected once the request is older than that.
            long staleWindow = Math.max(CALL_STALE_MS, sl.pollIntervalMs + MODEM_STALE_MS);
            long sinceAirlink = System.currentTimeMillis() - sl.lastWifiTime;
            if (sinceAirlink > staleWindow) {
                return "主动查询 modem 已失联 " + sinceAirlink / 1000 + " 秒";
            }
        }
        return null;
    }

    /* TelephonyManager.DATA_* → Chinese label */
    static String describeDataState(int state) {
        // Unknown data states keep their number in the label.
        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED: return "已断开";
            case TelephonyManager.DATA_CONNECTING: return "连接中";
            case TelephonyManager.DATA_CONNECTED: return "已连接";
            case TelephonyManager.DATA_SUSPENDED: return "已挂起";
            case TelephonyManager.DATA_DISCONNECTING: return "断开中";
            case TelephonyManager.DATA_HANDOVER_IN_PROGRESS: return "切换中";
            default: return "未知(" + state + ")";
        }
    }

    /**
     * Clears everything derived from the cell list, so a rejected or empty list never leaves
     * serving or neighbour data from an earlier poll.
     */
    private void markFailed(CellSnapshot snapshot, String reason) {
        snapshot.hasResult = false;
        snapshot.failReason = reason;
        snapshot.resetState();
        snapshot.cells.clear();
        snapshot.unregisteredCells.clear();
        snapshot.unregisteredCount = 0;
        snapshot.hasUnregistered = false;
    }

    /**
     * Runs after fillCellInfo on whatever cells survived. markFailed clears the list, and in that
     * case the mode text ends up empty and nsa false.
     */
    private void computeNetworkMode(CellSnapshot snapshot) {
        boolean hasNrServing = false;
        boolean hasLteServing = false;
        boolean hasNrAny = false;
        // NR cells are split into registered and merely measured. For LTE only registered cells
        // matter.
        for (CellEntry cc : snapshot.cells) {
            if ("NR".equals(cc.cellName)) {
                if (cc.isServing) hasNrServing = true; else hasNrAny = true;
            } else if ("LTE".equals(cc.cellName)) {
                if (cc.isServing) hasLteServing = true;
            }
        }
        // 组网方式从已注册 / 测到的小区制式推断
        String mode = "";
        // The checks run in order: registered NR and LTE gives NSA, registered NR alone gives SA,
        // a measured NR neighbour gives the "5G available" text, and registered LTE gives pure
        // LTE. With no such cell the text is empty.
        if (hasNrServing && hasLteServing) {
            mode = "NSA（LTE 锚点 + NR 双连接）";
        } else if (hasNrServing) {
            mode = "SA（NR 独立组网）";
        } else if (hasNrAny) {
            mode = "LTE 主用 + 测到 NR 邻区（5G 可用未驻留）";
        } else if (hasLteServing) {
            mode = "纯 LTE（若状态栏显示 5G，多半是载波聚合，非真 5G）";
        }
        snapshot.sinrText = (mode.isEmpty() ? "" : mode + "（推断）");
        // This is the final nsa value of the poll and overrides what fillCellInfo set.
        snapshot.nsa = (hasNrServing && hasLteServing);
    }

    // ===== 权限 =====

    private boolean hasPermission(String perm) {
        return context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    final void onCycleEnd() {}

    /** Band numbers → "B1,B3" (LTE) or "n41,n78" (NR); non-positive entries are skipped. */
    static String formatBands(int[] bands, boolean isNr) {
        // Example: {3, 0, 1} with isNr false gives "B3,B1". A null or empty array gives "".
        if (bands == null || bands.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int b : bands) {
            if (b <= 0) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(isNr ? "n" : "B").append(b);
        }
        return sb.toString();
    }

    private void updateCounters(CellStateTracker sl, CellSnapshot snapshot) {
        // 统计 SINR 为 0/-1 与正常值的次数
        if (snapshot.lteSinr == null) {
            // A poll with no SINR does not change either counter.
            snapshot.noSignalStable = false;
            return;
        }
        int r = snapshot.lteSinr;
        // SINR 0 or -1 counts as a "no signal" reading in sl.dbm. Every other value counts as a
        // normal reading in sl.rssi.
        if (r == 0 || r == -1) {
            sl.dbm++;
        } else {
            sl.rssi++;
        }
        // noSignalStable needs at least 8 "no signal" readings and no normal one. A single normal
        // reading makes signalRecovering true and keeps noSignalStable false.
        snapshot.signalRecovering = sl.rssi > 0;
        snapshot.noSignalStable = sl.rssi == 0 && sl.dbm >= 8;
    }

    // 优先使用 ServiceState 上报的带宽，否则沿用小区带宽
    private void resolveCellBandwidth(CellSnapshot snapshot) {
        // fillServiceState resets cellBandwidths to null each poll, so only a value read during
        // this poll can win here.
        int[] bandwidths = snapshot.cellBandwidths;
        if (bandwidths != null && bandwidths.length > 0) {
            // Only the first, primary carrier bandwidth is used, and only when positive, e.g.
            // {20000, 10000} gives 20000 with source "ss".
            int first = bandwidths[0];
            if (first > 0) {
                snapshot.servingBandwidth = first;
                snapshot.bandwidthSource = "ss";
                return;
            }
        }
        // Falls back to the bandwidth fillCellInfo copied from the serving cell. Values outside
        // 1..400000 become -1 with source "none".
        int bandwidth = snapshot.servingBandwidth;
        if (bandwidth > 0 && bandwidth <= MAX_VALID_BANDWIDTH) {
            snapshot.bandwidthSource = "cell";
        } else {
            snapshot.servingBandwidth = -1;
            snapshot.bandwidthSource = "none";
        }
    }

    private static void detectCarrierAggregation(CellSnapshot snapshot, String text) {
        if (text != null && !text.isEmpty()) {
            // "Reported" means the text mentions the field at all, while "active" needs an
            // explicit "=true". Both flags are only ever raised here.
            if (text.contains("isUsingCarrierAggregation=") || text.contains("mIsUsingCarrierAggregation=")) {
                snapshot.carrierAggregationReported = true;
            }
            if (text.contains("isUsingCarrierAggregation=true") || text.contains("mIsUsingCarrierAggregation=true")) {
                snapshot.usingCarrierAggregation = true;
                snapshot.carrierAggregationActive = true;
            }
        }
    }

    /**
     * Parses the ServiceState text saved by fillServiceState, which runs this at its end, so the
     * text belongs to the current poll or to an earlier one if this poll's toString failed.
     */
    private void parseDumpRegState(CellSnapshot snapshot) {
        String text = snapshot.serviceStateText;
        if (text != null && !text.isEmpty()) {
            try {
                // These are set to null when their label is missing.
                snapshot.voiceRegStateText = extractField(text, "mVoiceRegState=");
                snapshot.dataRegStateText = extractField(text, "mDataRegState=");
                detectCarrierAggregation(snapshot, text);
                if (text.contains("mIsEmergencyOnly=true")) {
                    snapshot.isRegistered = true;
                }
                // The frequency range replaces the earlier value only when the label is present
                // and not empty.
                String range = extractField(text, "mNrFrequencyRange=");
                if (range != null && !range.isEmpty()) {
                    snapshot.nrFrequencyRange = range;
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Location counts as enabled when either the GPS or the network provider is on. A missing
     * service or any exception gives false.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            LocationManager lm =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Throwable e) {
            return false;
        }
    }

    // 主动请求 modem 刷新小区信息（API 30+），同一时间只发一个请求
    private void requestCellInfoIfDue(CellStateTracker sl, long now) {
        // Sends at most one modem refresh per slot. Every condition has to pass: API 30+, requests
        // enabled, no request pending, a full pollIntervalMs since the last request, and
        // phone-state permission.
        if (Build.VERSION.SDK_INT < 30) return;
        if (!requestEnabled) return;
        if (sl.requestPending) return;
        // Example: with pollIntervalMs 10000, a request sent at t is not repeated before t +
        // 10000.
        if (now - sl.lastWifiTime < sl.pollIntervalMs) return;
        if (!hasPermission("android.permission.READ_PHONE_STATE")) return;
        // The pending flag and the request time are set before the call. This makes overlapping
        // polls skip the slot, and lets diagnoseMismatch time the request from this moment.
        sl.requestPending = true;
        sl.lastWifiTime = now;
        try {
            sl.telephonyManager.requestCellInfoUpdate(callbackExecutor, new CellInfoUpdateCallback(this, sl));
        } catch (Throwable e) {
            // If the call throws, the pending flag is released so that the next due poll can try
            // again. sl.lastWifiTime keeps the new time.
            sl.requestPending = false;
        }
    }

    /**
     * Runs one poll for every slot in a fixed order. The operator step comes before ServiceState
     * so the numeric code only fills gaps. SignalStrength comes before the cell list so the two
     * can be merged. The cell list comes before mode, bandwidth and counters, and the fingerprint
     * comes last, so the next poll sees its age.
     */
    public void pollAllCells() {
        final long now = System.currentTimeMillis();
        // 当前数据卡的 subscriptionId
        final int lockedSubId;
        {
            int data;
            try {
                // A throwing call is stored as -1, which makes dataOnThisCard false for every
                // slot.
                data = SubscriptionManager.getActiveDataSubscriptionId();
            } catch (Throwable t) {
                data = -1;
            }
            lockedSubId = data;
        }
        for (CellStateTracker sl : slots) {
            if (sl.telephonyManager == null) continue;
            // Each slot writes into the snapshot held by its tracker, so values a step does not
            // touch carry over from earlier polls.
            CellSnapshot snapshot = sl.signalHistory;
            snapshot.firstSeenMs = now;
            snapshot.regStatusCode = lockedSubId;
            // 这张卡是否为当前数据卡
            snapshot.dataOnThisCard = lockedSubId >= 0 && sl.subId >= 0
                    && sl.subId == lockedSubId;
            // These are reset at the start of each slot's pass. fillCellInfo sets complete again
            // only when the cell list is accepted.
            snapshot.complete = false;
            snapshot.failReason = "";
            // Throttled to one read per 3 s per slot, using the same now as the rest of the poll.
            fillAllowedNetworkTypes(sl, snapshot, now);
            fillOperator(sl, snapshot);
            fillNetworkTypes(sl, snapshot);
            fillServiceState(sl, snapshot);
            fillSignalStrength(sl, snapshot);
            // Needs the SignalStrength values above, the operator code for the sharing check, and
            // the previous poll's unchangedMs.
            fillCellInfo(sl, snapshot);
            fillNrStateFromDump(sl, snapshot);
            // 5G-A
            fillNrMode(sl, snapshot);
            computeNetworkMode(snapshot);
            resolveCellBandwidth(snapshot);
            updateCounters(sl, snapshot);
            // Runs after all fills, so the fingerprint reflects this poll's final values.
            updateChangeTracking(sl, snapshot, now);
            snapshot.recordSample();
        }
        // Requests go out after every slot is filled, so a request sent now affects only later
        // polls.
        for (CellStateTracker sl : slots) {
            requestCellInfoIfDue(sl, now);
        }
    }

    // ====================== 多卡槽 ======================

    /**
     * Rebuilds the slot list from the active subscriptions, one CellStateTracker per
     * SIM bound to its own subscription-specific TelephonyManager.
     */
    public void reloadSubscriptions() {
        // The old trackers are kept so a slot can keep its snapshot for the same subscription, and
        // so the list can be restored if no subscription is found.
        List<CellStateTracker> previous = new ArrayList<>(slots);
        slots.clear();

        List<SubscriptionInfo> subs;
        try {
            // Without phone-state permission the list is treated as unavailable, the same as a
            // failed lookup.
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm != null && hasPermission("android.permission.READ_PHONE_STATE")) {
                subs = sm.getActiveSubscriptionInfoList();
            } else {
                subs = null;
            }
        } catch (Throwable ignored) {
            subs = null;
        }

        TelephonyManager baseTm = null;
        try {
            baseTm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Throwable ignored) {}

        // A failed or non-positive phone count falls back to 1, so there is always at least one
        // slot position.
        int count = -1;
        if (baseTm != null) {
            try { count = baseTm.getPhoneCount(); } catch (Throwable ignored) {}
        }
        if (count <= 0) count = 1;

        // Build a slot-indexed list up to the device's phone count. Empty slots
        // (no card) are null.
        List<SubscriptionInfo> slotSubs = new ArrayList<>();
        for (int i = 0; i < Math.max(count, 1); i++) slotSubs.add(null);

        // Subscriptions with a negative slot index are placed afterwards, in the first empty
        // position, or appended when none is free. A sub at index 3 on a two-slot phone grows the
        // list with nulls up to that index.
        List<SubscriptionInfo> noSlot = new ArrayList<>();
        if (subs != null) {
            for (SubscriptionInfo info : subs) {
                int idx = -1;
                try { idx = info.getSimSlotIndex(); } catch (Throwable ignored) {}
                if (idx < 0) {
                    noSlot.add(info);
                    continue;
                }
                while (slotSubs.size() <= idx) slotSubs.add(null);
                slotSubs.set(idx, info);
            }
        }
        // Drop orphan subs into any remaining empty slots so they are not lost.
        for (SubscriptionInfo info : noSlot) {
            int idx = slotSubs.indexOf(null);
            if (idx < 0) { slotSubs.add(info); continue; }
            slotSubs.set(idx, info);
        }

        // Example: phone count 2 with one sub at slot 1 gives [null, info]. A single tracker is
        // built with slotIndex 1, and with an empty display name it is called "卡槽2".
        for (int i = 0; i < slotSubs.size(); i++) {
            SubscriptionInfo info = slotSubs.get(i);
            if (info != null) {
                CellStateTracker sl = new CellStateTracker();
                try {
                    sl.subId = info.getSubscriptionId();
                    sl.slotIndex = i;
                    CharSequence carrierName = info.getCarrierName();
                    CharSequence displayName = info.getDisplayName();
                    sl.operatorName = carrierName == null ? "" : carrierName.toString();
                    sl.slotName = displayName == null || displayName.length() == 0
                            ? ("卡槽" + (i + 1)) : displayName.toString();
                    // Each tracker gets a manager bound to its subscription. dataEnabled records
                    // whether one was obtained, and a thrown exception leaves it false.
                    sl.telephonyManager = baseTm == null ? null : baseTm.createForSubscriptionId(sl.subId);
                    sl.dataEnabled = sl.telephonyManager != null;
                } catch (Throwable e) {
                    sl.dataEnabled = false;
                }
                // 同一 subscription 沿用上一轮的快照
                for (CellStateTracker reuse : previous) {
                    if (reuse == null) continue;
                    // Only a positive subId that matches reuses the earlier snapshot. The slot
                    // then keeps its history and throttle-free fields across reloads.
                    if (reuse.subId > 0 && reuse.subId == sl.subId) {
                        sl.signalHistory = reuse.signalHistory;
                        break;
                    }
                }
                // Slot name and index are written onto the snapshot on every reload, whether it
                // was reused or new.
                CellSnapshot snapshot = sl.signalHistory;
                snapshot.slotName = sl.slotName;
                snapshot.simSlot = sl.subId;
                snapshot.simIndex = sl.slotIndex;
                slots.add(sl);
            }
        }
        // If this reload finds no subscriptions but earlier slots existed, the earlier trackers
        // are kept unchanged rather than dropping to a single slot.
        if (slots.isEmpty() && !previous.isEmpty()) {
            slots.addAll(previous);
            return;
        }
        // With no subscriptions ever found, one fallback slot is added that uses the base
        // TelephonyManager. That way polling still runs on single-SIM or permission-less setups.
        if (slots.isEmpty()) {
            CellStateTracker fallback = new CellStateTracker();
            fallback.slotIndex = 0;
            fallback.slotName = "卡槽1";
            fallback.telephonyManager = baseTm;
            fallback.signalHistory.slotName = "卡槽1";
            slots.add(fallback);
        }
    }

    /**
     * Rebuilds slots and, only while started, re-registers listeners on the new managers. The poll
     * task is left as it is.
     */
    public void restart() {
        reloadSubscriptions();
        if (listening) startListening();
    }

    public void setRequestEnabled(boolean enabled) {
        this.requestEnabled = enabled;
    }

    // ====================== 启动/停止 ======================

    public void start() {
        // A second start is ignored. Slots must exist before startListening, which is why
        // reloadSubscriptions runs first, and the first poll is posted to the main looper.
        if (listening) return;
        listening = true;
        reloadSubscriptions();
        startListening();
        mainHandler.post(pollTask);
    }

    public void stop() {
        // This clears the flag, removes the pending poll from the main handler, and detaches every
        // callback. Slots and snapshots stay as they are for a later start.
        listening = false;
        mainHandler.removeCallbacks(pollTask);
        unregisterListeners();
    }

    // 最后一事件计数：类型 0 还记录相邻两次的间隔
    static void recordEvent(CellStateTracker sl, int type) {
        // Type 0 events also add up the gaps between them. After events at 1000, 3000 and 4000 ms,
        // the total is 3000 over 2 gaps, an average of 1500 ms. The first event only sets the
        // start time.
        if (sl == null) return;
        long now = System.currentTimeMillis();
        if (type == 0) {
            sl.primaryEventCount++;
            long last = sl.lastPrimaryEventTime;
            if (last > 0L) {
                sl.primaryIntervalTotal += now - last;
                sl.primaryIntervalCount++;
            }
            sl.lastPrimaryEventTime = now;
        } else if (type == 1) {
            sl.secondaryEventCount++;
        } else if (type == 2) {
            sl.tertiaryEventCount++;
        } else {
            sl.otherEventCount++;
        }
    }

    private static String stripLeadingZeros(String s) {
        // At least one character is always kept, so "001" gives "1" and "00" gives "0". This
        // matches the integer MNC that formatCellPlmn prints.
        int i = 0;
        while (i < s.length() - 1 && s.charAt(i) == '0') i++;
        return s.substring(i);
    }

    /** Formats a cell identity MCC/MNC as "mcc:mnc"; empty if missing/invalid. */
    private static String formatCellPlmn(CellEntry cell) {
        if (cell == null) return "";
        int mcc = cell.mcc;
        int mnc = cell.mnc;
        // Cells with an MCC outside 100–999 or an MNC outside 0–999 give "". This covers the
        // unavailable sentinel, and callers treat "" as "cannot compare".
        if (mcc < 100 || mcc > 999 || mnc < 0 || mnc > 999) return "";
        return cell.mcc + ":" + cell.mnc;
    }

    /**
     * Maps TelephonyManager network type codes to short names. Unknown codes keep their number,
     * e.g. "未知(99)".
     */
    static String describeNetworkType(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDOA";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "iDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDOB";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD-SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            // The literal 19 is used for the LTE-CA type named in the comment.
            case /* NETWORK_TYPE_LTE_CA */ 19: return "LTE-CA";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "未知(" + type + ")";
        }
    }

    /* TelephonyManager.PHONE_TYPE_* → Chinese label */
    static String describePhoneType(int type) {
        // Unknown phone types keep their number in the label.
        switch (type) {
            case TelephonyManager.PHONE_TYPE_NONE: return "无";
            case TelephonyManager.PHONE_TYPE_GSM: return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA: return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP: return "SIP";
            default:
                return "未知(" + type + ")";
        }
    }

    /**
     * MCC/MNC digit string → readable "mcc:mnc" format.
     * Returns "" if the input is missing or invalid.
     */
    private static String formatPlmn(String operatorCode) {
        if (operatorCode == null) return "";
        String code = operatorCode.trim();
        // Only 5- or 6-digit numeric codes are formatted: "46011" gives "460:11" and "310260"
        // gives "310:260". Anything else, including non-digits, gives "".
        if (code.length() >= 5 && code.length() <= 6) {
            for (int i = 0; i < code.length(); i++) {
                if (!Character.isDigit(code.charAt(i))) return "";
            }
            return code.substring(0, 3) + ":" + stripLeadingZeros(code.substring(3));
        }
        return "";
    }

    /**
     * Extract a field value from ServiceState text. Value ends at the first comma,
     * closing brace, or closing parenthesis so it doesn't swallow the next field.
     * Returns null if the label is not found.
     */
    private static String extractField(String haystack, String label) {
        // Example: in "mVoiceRegState=0, mDataRegState=1}" the label "mDataRegState=" yields "1".
        // Only the first occurrence of the label is used.
        int idx = haystack.indexOf(label);
        if (idx < 0) return null;
        int start = idx + label.length();
        int end = start;
        // The value also stops at ')', so "X=0(IN_SERVICE)" yields "0(IN_SERVICE".
        while (end < haystack.length()) {
            char before = haystack.charAt(end);
            if (before == ',' || before == '}' || before == ')') break;
            end++;
        }
        return haystack.substring(start, Math.min(end, haystack.length())).trim();
    }

    // 绝对值大于 40 的读数按 0.1 dB 单位换算
    static Integer normalizeSignal(Integer val) {
        if (val == null) return null;
        // Readings whose absolute value is over 40 are taken as tenths of a dB and rounded. For
        // example 135 gives 14, -125 gives -12 (Math.round rounds half up), and 40 stays 40.
        return Math.abs(val) > 40 ? Math.round(val / 10.0F) : val;
    }

    /**
     * Bound to the main looper, so the poll task posted by start runs on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    final Listener listener;

    /**
     * Telephony callbacks and cell-info update results are delivered through this executor, and
     * both objects hold this monitor.
     */
    private final Executor callbackExecutor = new MainThreadExecutor(this);
    private final Runnable pollTask = new PeriodicSampleTask(this);
    private long lastPollMillis;

    private static final long INITIAL_DELAY_MS = 2_000;
    private static final long POLL_STALE_WINDOW_MS = 30_000;
    /**
     * Age limit for reusing the cell list cached by callbacks instead of reading it again.
     */
    private static final long RECENT_CELL_WINDOW_MS = 5_000;
    /**
     * Floor of the freshness budget for modem timestamps in fillCellInfo.
     */
    private static final long MAX_CELL_AGE_MS = 8_000;
    /**
     * Floor of the window after which an unanswered cell-info request counts as lost.
     */
    private static final long CALL_STALE_MS = 6_000;
    /**
     * Extra time added to the poll interval in both staleness budgets.
     */
    private static final long MODEM_STALE_MS = 4_000;
    private static final long CELL_REQUEST_INTERVAL_MS = 10_000;
    /**
     * How long an LTE channel mismatch must last before diagnoseMismatch rejects the list.
     */
    private static final long SHORT_WINDOW_MS = 6_000;

    /**
     * Returns the live internal list, so callers see the slots replaced by later reloads.
     */
    public List<CellStateTracker> getSlots() {
        return slots;
    }

    /**
     * Reports the listening flag, which only start sets and only stop clears.
     */
    public boolean isStarted() {
        return listening;
    }

}
