package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/** The measurement core fed by the shadowed phone: polling, heartbeat and GNSS. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, instrumentedPackages = "com.seltera.sentinel")
public class CellCoreTest {

    private Application app;
    private PhoneStandIn phone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(CellStatsManager.class, "instance", null);
        DiagPointSwitch.rsrpEnabled = true;
        DiagPointSwitch.sinrEnabled = false;
        phone = PhoneStandIn.install(app);
        CellStatsManager.init(app);
    }

    @After
    public void tearDown() {
        CellStatsManager m = CellStatsManager.getInstance();
        if (m.scanController != null) m.scanController.stop();
        if (m.recorder != null) m.recorder.stop();
        phone.stop();
    }

    private static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static CellSnapshot slot(int index) {
        List<CellStateTracker> slots = CellStatsManager.getInstance().getScanList();
        return slots.get(index).signalHistory;
    }

    @Test
    public void pollingFillsEachCardsSnapshotAndCharts() {
        run(4);
        assertEquals(2, CellStatsManager.getInstance().getScanList().size());
        CellSnapshot lte = slot(0);
        assertTrue(lte.failReason, lte.hasResult);
        assertEquals("LTE", lte.servingCellName);
        assertEquals(123, lte.servingPci);
        assertEquals(1650, lte.servingEarfcn);
        assertEquals(3, lte.servingBand);
        assertEquals(Integer.valueOf(-95), lte.lteRsrp);
        assertEquals(Integer.valueOf(12), lte.lteSinr);
        assertEquals(1, lte.unregisteredCount);
        assertEquals("46000", lte.operatorCode);
        CellSnapshot nr = slot(1);
        assertTrue(nr.failReason, nr.hasResult);
        assertEquals("NR", nr.servingCellName);
        assertEquals(456, nr.servingPci);
        assertEquals(627264, nr.nrEarfcn);
        assertEquals(78, nr.nrBand);
        assertEquals(Integer.valueOf(-88), nr.nrSsRsrp);
        int before = lte.timeList.size();
        assertTrue(before > 0);
        assertFalse(Float.isNaN(lte.rsrpLteList.get(before - 1)));
        run(3);
        assertTrue(lte.timeList.size() >= before + 3);
        assertEquals(lte.timeList.size(), lte.rsrpLteList.size());
    }

    @Test
    public void gnssFixAndSatellitesReachTheSnapshot() {
        run(2);
        GnssSnapshot fix = CellStatsManager.getInstance().recorder.getSnapshot();
        assertTrue(fix.hasFix);
        assertEquals(PhoneStandIn.LATITUDE, fix.latitude, 1e-9);
        assertEquals(PhoneStandIn.LONGITUDE, fix.longitude, 1e-9);
        assertEquals(Integer.valueOf(5), fix.reportedAccuracy());
        assertEquals(Integer.valueOf(90), fix.getHeading());
        assertEquals(PhoneStandIn.SATELLITES, fix.satelliteCount);
        assertEquals(PhoneStandIn.SATELLITES_USED, fix.usedInFixCount);
        assertEquals(3, fix.gpsCount);
        assertEquals(3, fix.beidouCount);
        assertEquals(37f, fix.maxCn0DbHz, 0.01f);
    }

    @Test
    public void cellListOfAnotherOperatorIsRejected() {
        run(2);
        assertTrue(slot(0).hasResult);
        // The network now reports 46001 on another channel while the cell list still shows the
        // 46000 cell on 1650.
        phone.card1.mnc = "01";
        phone.card1.channel = 100;
        run(3);
        CellSnapshot lte = slot(0);
        assertFalse(lte.hasResult);
        assertTrue(lte.failReason, lte.failReason.contains("小区信息还属于 460:0"));
        assertEquals(-1, lte.servingPci);
        assertTrue(lte.cells.isEmpty());
    }

    @Test
    public void snapshotKeepsSubIdAndPollTimeApart() {
        run(3);
        CellSnapshot lte = slot(0);
        CellSnapshot nr = slot(1);
        assertEquals(1, lte.simSlot);
        assertEquals(2, nr.simSlot);
        assertEquals("sub2", CellStatsManager.cellKey(nr));
        // lastSeenMs is the wall-clock time of the last poll, the stamp the charts use too.
        assertEquals(lte.lastSeenMs, lte.timeList.get(lte.timeList.size() - 1).longValue());
        long first = lte.lastSeenMs;
        run(2);
        assertEquals(first + 2000L, lte.lastSeenMs);
    }

    @Test
    public void heartbeatFollowsEveryNewRoundIntoTheCellHistory() {
        run(2);
        CellStatsManager m = CellStatsManager.getInstance();
        List history = m.getHistory("sub1");
        assertEquals(1, history.size());
        assertEquals(123, ((SignalRecord) history.get(0)).pci);
        phone.card1.pci = 321;
        run(3);
        assertEquals(2, history.size());
        assertEquals(321, ((SignalRecord) history.get(1)).pci);
    }

    /** The heartbeat's minute line counts the answered cell-info queries (查询=with cells/all). */
    @Test
    public void heartbeatLineCountsTheAnsweredQueries() throws Exception {
        run(60);
        String log = new String(Files.readAllBytes(RunLog.getLogFile().toPath()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("心跳 第60轮.* 查询=(\\d+)/(\\d+)").matcher(log);
        assertTrue(log, m.find());
        assertTrue(m.group(0), Integer.parseInt(m.group(2)) > 0);
        assertEquals(m.group(2), m.group(1));
    }

    @Test
    public void fiveGAdvancedNeedsTheDisplayInfoCallback() {
        run(2);
        assertEquals("", slot(1).nrMode);
        TelephonyManager tm = phone.card2.tm;
        shadowOf(tm).setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_NR, 5));
        run(2);
        assertEquals("5G-A（系统判定）", slot(1).nrMode);
    }

    @Test
    public void noSimLeavesOneFallbackSlotWithoutCells() {
        tearDown();
        ReflectionHelpers.setStaticField(CellStatsManager.class, "instance", null);
        phone = PhoneStandIn.installNoSim(app);
        CellStatsManager.init(app);
        run(2);
        List<CellStateTracker> slots = CellStatsManager.getInstance().getScanList();
        assertEquals(1, slots.size());
        assertNotNull(slots.get(0).signalHistory);
        assertEquals("卡槽1", slots.get(0).signalHistory.slotName);
        assertFalse(slots.get(0).signalHistory.hasResult);
    }
}
