package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Imported cell-parameter tables, topology check, recording, replay and merge, on the map (地理化). */
@RunWith(RobolectricTestRunner.class)
// The heartbeat and the recorder read System.currentTimeMillis; instrumenting the app's classes puts
// that clock on Robolectric's, so the phone's reports can be advanced instead of waited for.
@Config(instrumentedPackages = "com.seltera.sentinel")
public class RecordsTest {
    static final String HEADER = "站号,小区号,小区名称,制式,频段,频点,PCI,经度,纬度,方位角,下倾角,天线挂高,覆盖半径,坐标系,备注,带宽,共享-移动,共享-电信,共享-联通,高铁,高铁线路,TAC\n";
    /** Two sites, three cells, in the template's column order. */
    static final String TABLE = HEADER
            + "5001,1,测试-电信-1,NR,n78,633984,100,117.281000,31.864000,0,6,25,350,WGS84,,100,否,是,是,否,,4101\n"
            + "5001,2,测试-电信-2,NR,n78,633984,101,117.281000,31.864000,120,6,25,350,WGS84,,100,否,是,是,否,,4101\n"
            + "5002,1,测试二-电信-1,NR,n78,633984,100,117.290000,31.870000,0,6,25,350,WGS84,,100,否,是,是,否,,4101\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStandIn phone;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(CellStatsManager.class, "instance", null);
        FileStore.resetWritableCache();
        // The phone's shared storage, which the storage checks look for.
        ShadowEnvironment.addExternalDir("emulated");
        phone = PhoneStandIn.install(app);
    }

    @After
    public void tearDown() {
        GeoLogRecorder.stopRecording();
        CallContextRecorder.stopRecording();
        CellStatsManager m = CellStatsManager.getInstance();
        if (m.scanController != null) m.scanController.stop();
        if (m.recorder != null) m.recorder.stop();
        phone.stop();
    }

    // ---- jobs ----

    @Test
    public void importedTableIsStoredAndRestoredAtTheNextStart() throws Exception {
        MainActivity activity = openMap();

        importTable(activity, TABLE);

        waitFor(() -> CellStatsManager.getInstance().siteTable != null);
        assertEquals(3, CellStatsManager.getInstance().siteTable.sites.size());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("工参.csv：2 站 / 3 小区"));
        // 工参导出 (beside 导入工参) shares the stored table
        tap(activity, "工参导出");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(3, ActiveSession.parse(new String(readAll(activity, shared), StandardCharsets.UTF_8), "x.csv").sites.size());

        CellStatsManager.getInstance().siteTable = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> CellStatsManager.getInstance().siteTable != null);
        assertEquals(3, CellStatsManager.getInstance().siteTable.sites.size());
    }

    @Test
    public void fileThatIsNotATableIsRefused() throws Exception {
        MainActivity activity = openMap();

        importTable(activity, "just some words\nand more words\n");

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("没有解析出任何小区"));
        assertEquals(0, WorkbookStore.getLastModified());
    }

    @Test
    public void templateIsWrittenAndShared() throws Exception {
        MainActivity activity = openMap();
        tap(activity, "工参管理");

        tap(activity, "工参模板");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        String text = new String(readAll(activity, uri), StandardCharsets.UTF_8);
        ActiveSession back = ActiveSession.parse(text, "工参模板.csv");
        assertEquals(4, back.sites.size());
        assertEquals(2, back.distinctIdCount());
    }

    @Test
    public void pciReuseNearTheServingCellIsFoundAndExported() throws Exception {
        MainActivity activity = openMap();
        // card 1's serving cell (PCI 123 on 1650) and a second site 1 km away with the same PCI
        String[] key = CellStatsManager.getInstance().getScanList().get(0).signalHistory.getCellIdLong().split("-");
        importTable(activity, HEADER
                + key[0] + "," + key[1] + ",甲-移动-1,LTE,B3,1650,123,116.407400,39.904200,0,6,25,350,WGS84,,20,是,否,否,否,,4660\n"
                + "777,1,乙-移动-1,LTE,B3,1650,123,116.417400,39.906200,0,6,25,350,WGS84,,20,是,否,否,否,,4660\n");
        waitFor(() -> CellStatsManager.getInstance().siteTable != null);
        run(1);
        tap(activity, "站点拓扑专题检查");

        tap(activity, "PCI 复用");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "导出明细（CSV）") != null);
        tap(activity, "导出明细（CSV）");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File[] out = FileStore.getOrCreateDir("地理数据").listFiles();
        assertEquals(1, out.length);
        assertTrue(out[0].getName().startsWith("专题检查-PCI 复用-"));
        List<String> rows = Files.readAllLines(out[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(2, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("PCI 复用,4G,"));
        assertTrue(rows.get(1), rows.get(1).contains(",777-1,"));
    }

    @Test
    public void recordingWritesTheFedRowsExceptWhilePaused() throws Exception {
        MainActivity activity = openMap();

        tap(activity, "● 开始记录");
        run(3);
        int beforePause = written(6);
        tap(activity, "‖ 暂停");
        run(3);
        assertEquals(beforePause, written(beforePause));
        tap(activity, "▶ 继续");
        run(2);
        int total = written(beforePause + 4);
        File file = SampleLogger.currentFile;
        tap(activity, "■ 停止");

        assertTrue(file.getName(), file.getName().startsWith("samples_"));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals(total + 1, lines.size());
        assertTrue(lines.get(0).startsWith("\uFEFF时间,卡槽,运营商"));
        assertTrue(lines.get(1), lines.get(1).contains(",卡槽1,中国移动,46000,LTE,已注册,,123,1650,"));
        assertTrue(lines.get(2), lines.get(2).contains(",卡槽2,中国联通,46001,NR,"));
        assertNull(RecordStore.getRecordFile(activity));
        // 通话现场 recorded along with it, under the same name and stamp
        File callContext = new File(FileStore.getOrCreateDir(FileStore.CALL_SCENE_DIR), file.getName().replace("samples_", "callctx_"));
        String rowsOfCalls = String.join("\n", Files.readAllLines(callContext.toPath(), StandardCharsets.UTF_8));
        // PCI under 4G_PCI / 5G_PCI, the channel under 频点
        assertTrue(rowsOfCalls, rowsOfCalls.contains(",4G,123,1650,"));
        assertTrue(rowsOfCalls, rowsOfCalls.contains(",456,627264,"));
    }

    @Test
    public void recordingGoesOnInTheSameFileAfterARestart() throws Exception {
        MainActivity activity = openMap();
        tap(activity, "● 开始记录");
        run(2);
        int before = written(4);
        File file = SampleLogger.currentFile;
        // the process dies: the writer is gone, the stored record stays (last written on the app's clock)
        GeoLogRecorder.stopRecording();
        assertTrue(file.setLastModified(org.robolectric.shadows.ShadowSystem.currentTimeMillis()));
        tearDown();
        setUp();

        Robolectric.buildActivity(MainActivity.class).setup();
        run(2);

        assertEquals(file, SampleLogger.currentFile);
        assertTrue(GeoLogRecorder.isRecording());
        written(4);
        assertTrue(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).size() > before + 1);
    }

    @Test
    public void twoRecordsMergeIntoOneThatReplays() throws Exception {
        MainActivity activity = openMap();
        File dir = GeoLogRecorder.getRecordDir(activity);
        File a = record(dir, "samples_20240101_100000.csv", "卡槽1", -90, 123);
        File b = record(dir, "samples_20240101_100001.csv", "卡槽2", -80, 456);
        tap(activity, "log管理");

        tap(activity, "合并 log");
        tap(activity, a.getName());
        tap(activity, b.getName());
        tap(activity, "合并已选 2 条");
        waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "合并完成") != null);

        File[] merged = dir.listFiles((d, n) -> n.startsWith("合并_geolog_"));
        assertEquals(java.util.Arrays.toString(dir.list()), 1, merged.length);
        List<String> lines = Files.readAllLines(merged[0].toPath(), StandardCharsets.UTF_8);
        assertEquals(4, lines.size());
        assertTrue(lines.get(1), lines.get(1).startsWith("2024-01-01 10:00:00.000,31.864000,117.281000,,,-90,12,LTE,123,"));
        assertTrue(lines.get(1), lines.get(1).contains(",-80,12,LTE,456,"));

        assertNull(find(activity.getWindow().getDecorView(), "退出回放"));
        tap(activity, "立即回放这份合并记录");
        // the map switches to replay: its playback bar shows
        waitFor(() -> find(activity.getWindow().getDecorView(), "退出回放") != null);
    }

    @Test
    public void sampleFileIsSharedAsAKmlTrackWithAPlacemarkPerPci() throws Exception {
        MainActivity activity = openMap();
        File dir = GeoLogRecorder.getRecordDir(activity);
        File a = record(dir, "samples_20240101_100000.csv", "卡槽1", -90, 123);
        Files.write(a.toPath(), "2024-01-01 10:00:05.000,卡槽1,LTE,456,1650,-95,12,31.865000,117.282000,1-2\r\n"
                .getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
        tap(activity, "log管理");
        tap(activity, "数据导出");
        tap(activity, "↳ 转 KML 轨迹并分享");

        File[] kml = FileStore.getOrCreateDir(FileStore.GEO_DATA_DIR).listFiles((d, n) -> n.endsWith(".kml"));
        assertEquals(1, kml.length);
        String text = new String(Files.readAllBytes(kml[0].toPath()), StandardCharsets.UTF_8);
        assertEquals(2, text.split("<Placemark>", -1).length - 1);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void textReportFromTheMenuNamesTheServingCells() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(3);
        tap(activity, "网优大师 ▾");
        tap(activity, "分享采集报告");
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String report = send.getStringExtra(Intent.EXTRA_TEXT);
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

    static MainActivity openMap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(2);
        tap(activity, "地理化");
        return activity;
    }

    /** 工参管理 → 导入工参, answering the document picker with a table the test makes. */
    static void importTable(MainActivity activity, String text) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A%E5%B7%A5%E5%8F%82.csv");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        tap(activity, "工参管理");
        tap(activity, "导入工参");
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** A one-card sample file with three rows, a second apart. */
    static File record(File dir, String name, String slot, int rsrp, int pci) throws Exception {
        StringBuilder sb = new StringBuilder("\uFEFF时间,卡槽,制式,PCI,频点号,RSRP_dBm,SINR_dB,纬度,经度,服务小区\r\n");
        for (int i = 0; i < 3; i++) {
            sb.append("2024-01-01 10:00:0").append(i).append(".000,").append(slot).append(",LTE,").append(pci)
                    .append(",1650,").append(rsrp - i).append(",12,31.864000,117.281000,1-1\r\n");
        }
        File f = new File(dir, name);
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static byte[] readAll(Activity activity, Uri uri) throws Exception {
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    static void run(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Rows the recorder has written once its writer thread has caught up with at least {@code atLeast}. */
    static int written(int atLeast) throws InterruptedException {
        for (int i = 0; i < 100 && SampleLogger.sampleCount < atLeast; i++) Thread.sleep(10);
        Thread.sleep(20);
        return SampleLogger.sampleCount;
    }

    /** Taps the shown view whose text is (or starts with) {@code text}: in the open dialog first, else on the screen. */
    static void tap(MainActivity activity, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        if (v == null) v = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    interface Cond { boolean ok(); }

    static void waitFor(Cond c) throws InterruptedException {
        for (int i = 0; i < 150 && !c.ok(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(c.ok());
    }
}
