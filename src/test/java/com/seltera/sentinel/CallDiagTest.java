package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

/** 通话问题: call diagnosis over the phone's call log, and the launch-time call self-check. */
@RunWith(RobolectricTestRunner.class)
public class CallDiagTest {

    /** The phone's call log: rows (id, date ms, duration s, type), newest first. */
    public static class CallLogProvider extends ContentProvider {
        static final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] r : rows) {
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String col = projection[i];
                    out[i] = CallLog.Calls._ID.equals(col) ? r[0] : CallLog.Calls.DATE.equals(col) ? r[1]
                            : CallLog.Calls.DURATION.equals(col) ? r[2] : CallLog.Calls.TYPE.equals(col) ? r[3] : null;
                }
                c.addRow(out);
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Two calls: the newer one at T1 with recorded samples around it, an older one at T2 without.
    private static final long T1 = 1_797_000_000_000L;
    private static final long T2 = T1 - 3 * 3600_000L;

    @Before
    public void setUp() {
        org.robolectric.util.ReflectionHelpers.setStaticField(CellStatsManager.class, "instance", null);
        CellStatsManager.getInstance().appContext = app;
        // The phone's shared storage, which the storage checks look for.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        CallDiagActivity.cacheMap.clear();
        CallDiagActivity.cacheSignature = "";
        CallLogProvider.rows.clear();
        CallLogProvider.rows.add(new Object[]{11L, T1, 120L, CallLog.Calls.OUTGOING_TYPE});
        CallLogProvider.rows.add(new Object[]{10L, T2, 30L, CallLog.Calls.INCOMING_TYPE});
        CallLogProvider.rows.add(new Object[]{9L, T2 - 60_000L, 0L, CallLog.Calls.MISSED_TYPE});
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String allText(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** Call-context rows of card 1 on LTE PCI 123: RSRP -95, SINR 12, every 10 s over [from, to]. */
    private void writeCallContext(long from, long to) throws Exception {
        File dir = FileStore.getOrCreateDir(FileStore.CALL_SCENE_DIR);
        StringBuilder csv = new StringBuilder("时间,卡槽,卡,制式,4G_PCI,4G_频点,4G_小区,4G_频段,4G_RSRP,4G_SINR,纬度,经度\n");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (long t = from; t <= to; t += 10_000L) {
            csv.append(f.format(new Date(t))).append(",卡1,中国移动,4G,123,1650,C123,B3,-95,12,39.9042,116.4074\n");
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "callctx_test.csv"))) {
            out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private CallDiagActivity openAndWait() throws Exception {
        return waitFor(Robolectric.buildActivity(CallDiagActivity.class).setup().get());
    }

    /** AI 诊断 › 开始诊断 › 感知诊断 › 通话问题, as a user opens it. */
    private CallDiagActivity openFromThePage() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DiagnosisScreen page = new DiagnosisScreen(host);
        host.setContentView(page.getView());
        ServicesTest.find(page.getView(), "开始诊断").performClick();
        for (String option : new String[]{"感知诊断", "通话问题"}) {
            View v = ServicesTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option);
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            v.performClick();
        }
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(CallDiagActivity.class.getName(), open.getComponent().getClassName());
        return waitFor(Robolectric.buildActivity(CallDiagActivity.class, open).setup().get());
    }

    private static CallDiagActivity waitFor(CallDiagActivity a) throws Exception {
        for (int i = 0; i < 200 && a.diagRunning; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("call diagnosis never finished", a.diagRunning);
        return a;
    }

    @Test
    public void diagnosesEachCallAgainstTheRecordedSignal() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Samples only inside the call and up to a minute after it: a window that ignores the
        // call's start time would miss them all.
        writeCallContext(T1 + 10_000L, T1 + 170_000L);
        CallDiagActivity a = openFromThePage();

        assertEquals(2, a.callResults.size());
        CollectionStats first = a.callResults.get(0);
        assertTrue(first.hasData);
        assertEquals(-95.0, first.averageValue(), 0.01);
        assertEquals(12.0, first.averageProbeValue(), 0.01);
        assertFalse(a.callResults.get(1).hasData);
        String page = allText(a);
        assertTrue(page, page.contains("RSRP -95.0 dBm　SINR 12.0 dB"));
        assertTrue(page, page.contains("无采集数据"));
        assertTrue(page, page.contains("扫了 3 条通话记录，有通话时长的 2 条"));
    }

    @Test
    public void rulesFlagWeakCoverageAndPingPongWithinTheCall() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        File dir = FileStore.getOrCreateDir(FileStore.CALL_SCENE_DIR);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder csv = new StringBuilder("时间,卡槽,卡,制式,4G_PCI,4G_频点,4G_小区,4G_频段,4G_RSRP,4G_SINR,纬度,经度\n");
        int[] pcis = {123, 124, 123, 123, 123};
        for (int i = 0; i < pcis.length; i++) {
            csv.append(f.format(new Date(T1 + 20_000L + i * 4_000L))).append(",卡1,中国移动,4G,").append(pcis[i])
                    .append(",1650,C,B3,-115,-3,,\n");
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "callctx_weak.csv"))) {
            out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
        }
        CollectionStats s = openAndWait().callResults.get(0);
        assertEquals(2, s.handovers);
        assertEquals(1, s.handoverFailures);
        List<String> hit = new ArrayList<>();
        for (Object o : s.decisions) hit.add(((String) o).split("：")[0]);
        assertEquals(List.of("弱覆盖", "质差", "乒乓"), hit);
    }

    @Test
    public void callContextSummaryIsShownAndItsExportWritesAndSharesACsv() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        CallContextRecorder.clearStats();
        CallContextRecorder.recordSamples(List.of(new CellStateTracker()), T1, null);
        CallDiagActivity a = openAndWait();
        assertTrue(allText(a), allText(a).contains("网络侧记录器：1 张卡共 1 条"));
        ServicesTest.find(a.getWindow().getDecorView(), "导出通话现场").performClick();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        File[] out = FileStore.getOrCreateDir(FileStore.CALL_SCENE_DIR).listFiles((d, n) -> n.startsWith("callctx_"));
        assertEquals(1, out.length);
        assertEquals(2, java.nio.file.Files.readAllLines(out[0].toPath(), StandardCharsets.UTF_8).size());
    }

    @Test
    @Config(instrumentedPackages = "com.seltera.sentinel")
    public void aCallDuringARecordingOnOneCellShowsOneCellAndNoHandover() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        FileStore.resetWritableCache();
        CallContextRecorder.clearStats();
        PhoneStandIn phone = PhoneStandIn.install(app);
        try {
            MainActivity main = RecordsTest.openMap();
            RecordsTest.tap(main, "● 开始记录");
            long callAt = ShadowSystem.currentTimeMillis();
            RecordsTest.run(6);
            RecordsTest.written(12);
            RecordsTest.tap(main, "■ 停止");
            CallLogProvider.rows.clear();
            CallLogProvider.rows.add(new Object[]{12L, callAt, 6L, CallLog.Calls.OUTGOING_TYPE});
            String page = allText(openFromThePage());
            assertTrue(page, page.contains("占用小区 1 个"));
            assertTrue(page, page.contains("切换 0 次"));
        } finally {
            CellStatsManager.getInstance().scanController.stop();
            phone.stop();
        }
    }

    @Test
    public void withoutCallLogPermissionThePageAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        CallDiagActivity a = Robolectric.buildActivity(CallDiagActivity.class).setup().get();
        assertFalse(a.diagRunning);
        assertTrue(allText(a).contains("需要「读取通话记录」权限"));
        RouteSession none = CallLogReader.queryCallLog(app, 400, 10);
        assertFalse(none.readOk);
        assertTrue(none.calls.isEmpty());
    }

    @Test
    public void callSelfCheckReadsTheCallLog() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread t = null;
        for (Thread each : Thread.getAllStackTraces().keySet()) if ("call-probe".equals(each.getName())) t = each;
        assertTrue("no self-check started at launch", t != null);
        // The check waits for telephony callbacks between stages; cut each wait short.
        while (t.isAlive()) {
            t.interrupt();
            t.join(20);
        }
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallProbe")) log.append(item.msg).append('\n');
        assertTrue(log.toString(), log.toString().contains("A1 共 3 条记录"));
        assertTrue(log.toString(), log.toString().contains("A2 最近 3 条里有 2 条时长 > 0。"));
    }
}
