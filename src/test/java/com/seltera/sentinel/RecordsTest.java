package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Imported cell-parameter tables, topology check, recording, replay and merge. */
@RunWith(RobolectricTestRunner.class)
// The heartbeat and the recorder read System.currentTimeMillis; instrumenting the app's classes puts
// that clock on Robolectric's, so the phone's reports can be advanced instead of waited for.
@Config(instrumentedPackages = "com.seltera.sentinel")
public class RecordsTest {
    /** Two sites, three cells, in the template's column order (TAC last). */
    static final String TABLE = "站号,小区号,小区名称,制式,频段,频点,PCI,经度,纬度,方位角,下倾角,天线挂高,覆盖半径,坐标系,备注,带宽,共享-移动,共享-电信,共享-联通,高铁,高铁线路,TAC\n"
            + "5001,1,测试-电信-1,NR,n78,633984,100,117.281000,31.864000,0,6,25,350,WGS84,,100,否,是,是,否,,4101\n"
            + "5001,2,测试-电信-2,NR,n78,633984,101,117.281000,31.864000,120,6,25,350,WGS84,,100,否,是,是,否,,4101\n"
            + "5002,1,测试二-电信-1,NR,n78,633984,100,117.290000,31.870000,0,6,25,350,WGS84,,100,否,是,是,否,,4101\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStandIn phone;

    @Before
    public void fresh() {
        ReflectionHelpers.setStaticField(CellStatsManager.class, "instance", null);
        FileStore.resetWritableCache();
        // The phone's shared storage, which the storage checks look for.
        ShadowEnvironment.addExternalDir("emulated");
        phone = PhoneStandIn.install(app);
    }

    @After
    public void stopPhone() {
        GeoLogRecorder.stopRecording();
        CellStatsManager m = CellStatsManager.getInstance();
        if (m.scanController != null) m.scanController.stop();
        if (m.recorder != null) m.recorder.stop();
        phone.stop();
    }

    // ---- jobs ----

    @Test
    public void recordingWritesTheFedRowsExceptWhilePaused() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(2);

        RecordTarget target = activity.startCollection("京沪线");
        run(3);
        int beforePause = written(6);
        activity.markRecordingPaused();
        run(3);
        assertEquals(beforePause, written(beforePause));
        assertTrue(activity.startRecording());
        run(2);
        int total = written(beforePause + 4);
        File file = activity.stopRecording();

        assertEquals(target.file, file);
        assertTrue(file.getName().startsWith("京沪线_samples_"));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals(total + 1, lines.size());
        assertTrue(lines.get(0).startsWith("\uFEFF时间,卡槽,运营商"));
        assertTrue(lines.get(1).contains(",卡槽1,中国移动,46000,LTE,已注册,,123,1650,"));
        assertTrue(lines.get(2).contains(",卡槽2,中国联通,46001,NR,"));
        assertNull(RecordStore.getRecordFile(activity));
    }

    @Test
    public void textReportNamesTheServingCells() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(3);
        String report = ReportBuilder.buildReport(activity, CellStatsManager.getInstance());
        assertTrue(report, report.contains("PCI           : 123\n"));
        assertTrue(report, report.contains("PCI           : 456\n"));
        assertTrue(report, report.contains("本地记录：未记录"));
    }

    // ---- rules ----

    @Test
    public void gcjRowsAreConvertedAndTabTablesWithAliasesRead() {
        ActiveSession s = ActiveSession.parse("siteid\tcellid\tlat\tlon\tdatum\tarfcn\n"
                + "9\t1\t31.864\t117.281\tGCJ02\t633984\n"
                + "9\t2\t31.864\t117.281\tWGS84\t300\n", "t.txt");
        assertEquals(2, s.sites.size());
        assertEquals(1, s.gcjConverted);
        SiteInfo gcj = (SiteInfo) s.sites.get(0);
        SiteInfo wgs = (SiteInfo) s.sites.get(1);
        assertTrue(Math.abs(gcj.latitude - 31.864) > 0.001);
        assertEquals(31.864, wgs.latitude, 1e-9);
        assertEquals("NR", gcj.name);
        assertEquals("LTE", wgs.name);
        // no PCI column: no row may be found as PCI 0
        assertNull(s.findByPci(0, 633984));
    }

    @Test
    public void tacIsConflictingOnlyWhereTwoTacsMeet() {
        ActiveSession s = ActiveSession.parse(TABLE.replace("4101\n5002", "4102\n5002"), "t.csv");
        CellMetrics first = (CellMetrics) s.metrics.get(0);
        CellMetrics second = (CellMetrics) s.metrics.get(1);
        assertEquals(-2, first.pci);
        assertEquals(4101, second.pci);
        assertEquals(-1, second.cellId);
    }

    // ---- helpers ----

    static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Rows the recorder has written once its writer thread has caught up with at least {@code atLeast}. */
    static int written(int atLeast) throws InterruptedException {
        for (int i = 0; i < 100 && SampleLogger.sampleCount < atLeast; i++) Thread.sleep(10);
        Thread.sleep(20);
        return SampleLogger.sampleCount;
    }

    interface Cond { boolean ok(); }

    static void waitFor(Cond c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.ok(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(c.ok());
    }
}
