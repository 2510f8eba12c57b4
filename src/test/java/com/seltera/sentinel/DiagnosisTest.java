package com.seltera.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** AI 诊断: a scene diagnosis on the shadowed phone, its scored HTML report, the history and the scoring rules. */
@RunWith(RobolectricTestRunner.class)
// The session times itself with System.currentTimeMillis; instrumenting the app's classes puts
// that clock on Robolectric's, so the run can be advanced instead of waited for.
@Config(instrumentedPackages = "com.seltera.sentinel")
public class DiagnosisTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity host;
    private DiagnosisScreen page;
    private PhoneStandIn phone;

    @Before
    public void setUp() {
        org.robolectric.util.ReflectionHelpers.setStaticField(CellStatsManager.class, "instance", null);
        CellStatsManager.getInstance().appContext = app;
        // The phone's shared storage, which the storage checks look for.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        DiagSession.reset();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        page = new DiagnosisScreen(host);
        host.setContentView(page.getView());
    }

    @After
    public void tearDown() {
        DiagSession s = DiagSession.getCurrent();
        if (s != null) s.stopManually(app);
        DiagSession.reset();
        CellStatsManager m = CellStatsManager.getInstance();
        if (m.scanController != null) m.scanController.stop();
        if (m.recorder != null) m.recorder.stop();
        if (phone != null) phone.stop();
        FileStore.resetWritableCache();
    }

    /** The view showing exactly {@code text}, else the first one whose text starts with it. */
    private static View find(View v, String text) {
        View exact = find(v, text, true);
        return exact != null ? exact : find(v, text, false);
    }

    private static View find(View v, String text, boolean exact) {
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (exact ? t.equals(text) : t.startsWith(text)) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text, exact);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static <T extends View> T findType(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T hit = findType(((ViewGroup) v).getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    /** Taps the view showing {@code label}, or the nearest parent that takes taps. */
    private static void click(View root, String label) {
        View v = find(root, label);
        assertNotNull("no " + label + " in\n" + text(root), v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d.getWindow().getDecorView();
    }

    /** 开始诊断 → 场景诊断 → 室内 → 网络基础诊断 → seconds → 开始采集, as a user does. */
    private void startScene(String seconds) {
        click(page.getView(), "开始诊断");
        click(dialogView(), "场景诊断");
        click(dialogView(), "室内");
        click(dialogView(), "网络基础诊断");
        EditText input = findType(dialogView(), EditText.class);
        input.setText(seconds);
        click(dialogView(), "开始采集");
    }

    /** Waits for the page's scoring thread and lets its result reach the page. */
    private void awaitScoring() throws InterruptedException {
        page.onRefresh();
        for (int i = 0; i < 300 && (page.scoringPending || page.cachedScore == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("scoring never ended", page.scoringPending);
    }

    /** A 20 s scene diagnosis with the phone stand-in collecting once a second. */
    private DiagSession runScene() throws InterruptedException {
        phone = PhoneStandIn.install(app);
        CellStatsManager.init(app);
        startScene("20");
        DiagSession s = DiagSession.getCurrent();
        assertNotNull(ShadowToast.getTextOfLatestToast(), s);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertTrue("samples " + s.sampleTotal() + " elapsed " + s.elapsedMs() + " cards " + s.cardOrder, s.finished);
        awaitScoring();
        return s;
    }

    /** The report's cell-table row of the cell with this PCI. */
    private static String cellRow(String html, int pci) {
        int at = html.indexOf("<td>" + pci + "</td>");
        assertTrue("no cell " + pci, at >= 0);
        return html.substring(at, html.indexOf("</tr>", at));
    }

    @Test
    public void sceneDiagnosisWritesAScoredReportOfTheFedCells() throws Exception {
        DiagSession s = runScene();
        File report = s.reportFile;
        assertNotNull(s.reportError, report);
        String html = ReportStore.readFileUtf8(report);
        // Card 1 camps on LTE 1650/PCI 123 at -95 dBm, card 2 on NR 627264/PCI 456 at -88 dBm.
        assertTrue(html, cellRow(html, 123).contains(">-95.0<"));
        assertTrue(html, cellRow(html, 456).contains(">-88.0<"));
        // Without the rule table the conclusion says so, on the page and in the file.
        assertTrue(html, html.contains("规则表没装上"));
        String shown = text(page.getView());
        assertTrue(shown, shown.contains("规则表没装上"));
        assertTrue(shown, shown.contains("-95"));
    }

    @Test
    public void reportHistoryListsOpensAndDeletesTheReport() throws Exception {
        // Documents is writable: the report lands there, and the history moves app-folder reports to it.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        File report = runScene().reportFile;
        click(page.getView(), "历史报告");
        View history = dialogView();
        assertTrue(text(history), text(history).contains(report.getName()));
        click(history, "查看详细报告");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ReportViewActivity.class.getName(), open.getComponent().getClassName());
        ReportViewActivity viewer = Robolectric.buildActivity(ReportViewActivity.class, open).setup().get();
        WebView web = findType(viewer.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("规则表没装上"));
        click(viewer.getWindow().getDecorView(), "导出 / 分享");
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(report.getName(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        View card = find(history, "查看详细报告");
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        click(dialogView(), "删除");
        assertFalse(report.exists());
        assertFalse(text(history), text(history).contains(report.getName()));
    }

    @Test
    public void fullReportScoresTheSessionAgain() throws Exception {
        DiagSession s = runScene();
        click(page.getView(), "查看完整报告");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SceneDiagActivity.class.getName(), open.getComponent().getClassName());
        SceneDiagActivity full = Robolectric.buildActivity(SceneDiagActivity.class, open).setup().get();
        for (int i = 0; i < 600 && full.generating; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(full.generating);
        assertEquals(2, full.report.groups.size());
        // Both cards sample each tick with the one fix: one position per tick.
        assertEquals(((TrafficSummary) s.cardStats.get(s.cardOrder.get(0))).items.size(), full.report.rows.size());
        String shown = text(full.getWindow().getDecorView());
        assertTrue(shown, shown.contains("规则表没装上"));
    }

    @Test
    public void durationBelowTenSecondsIsRefused() {
        startScene("5");
        assertEquals("时长要在 10 ~ 1800 秒之间", ShadowToast.getTextOfLatestToast());
        assertNull(DiagSession.getCurrent());
    }

    @Test
    public void simSurveyPrintsALinePerSim() throws Exception {
        phone = PhoneStandIn.install(app);
        click(page.getView(), "卡能力勘察");
        for (int i = 0; i < 300 && page.busy; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("survey never ended", page.busy);
        String out = page.outputText.getText().toString();
        assertTrue(out, out.contains("【0】读到 2 张已激活的卡"));
        assertTrue(out, out.contains("· 卡槽1") && out.contains("· 卡槽2"));
        assertTrue(out, out.contains("domain=CS 制式=LTE(13) 已注册=true 服务=[语音,短信]"));
    }

    @Test
    public void aggregationSurveyPrintsTheFedCellsIntoTheOutputBox() throws Exception {
        phone = PhoneStandIn.install(app);
        click(page.getView(), "聚合状态勘察");
        finish("ca-probe");
        assertEquals("勘察完成，结果见下方输出窗", ShadowToast.getTextOfLatestToast());
        String out = page.outputText.getText().toString();
        assertTrue(out, out.startsWith("══ 载波聚合（4G+ / 5GA）可读性自检 ══"));
        assertTrue(out, out.contains("槽1 subId=1：LTE PCI 123 EARFCN 1650  连接状态=PRIMARY(1)"));
        assertTrue(out, out.contains("槽2 subId=2：NR PCI 456 ARFCN 627264  连接状态=PRIMARY(1)"));
    }

    @Test
    public void selfCheckPrintsTheFedSimsAndEachWayIntoTheOutputBox() throws Exception {
        phone = PhoneStandIn.install(app);
        click(page.getView(), "开始自检");
        finish("net-probe");
        String out = page.outputText.getText().toString();
        assertTrue(out, out.contains("卡槽1  subId=1  中国移动 (46000)   ← 默认数据卡"));
        assertTrue(out, out.contains("卡槽2  subId=2  中国联通 (46001)"));
        assertTrue(out, out.contains("【5】手动切换的入口"));
    }

    /** Lets the page's probe thread run to its end, cutting its waits for telephony callbacks short. */
    private void finish(String threadName) throws InterruptedException {
        Thread probe = null;
        for (Thread each : Thread.getAllStackTraces().keySet()) if (threadName.equals(each.getName())) probe = each;
        assertNotNull("no " + threadName, probe);
        while (probe.isAlive()) {
            probe.interrupt();
            probe.join(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.busy);
    }

    @Test
    public void aFailedDiagnosisEndsScoringWithItsNote() throws Exception {
        startScene("20");
        DiagSession s = DiagSession.getCurrent();
        s.cardOrder.add("bad");
        s.cardStats.put("bad", "not a card");
        page.scoringPending = true;
        page.scoringSession = s;
        new ProbeTaskRunnable(page, s).run();
        s.cardOrder.remove("bad");
        s.cardStats.remove("bad");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.scoringPending);
        assertEquals("诊断过程出错了，所以下面每一项都没有结论。这不是「查了没问题」。",
                DiagnosisScorer.buildResult(page.cachedScore).primary.title);
    }

    @Test
    public void slotButtonsEachSwitchToTheirOwnSlot() {
        click(page.getView(), "卡槽1");
        assertEquals("卡槽1 里没有卡", ShadowToast.getTextOfLatestToast());
        click(page.getView(), "卡槽2");
        assertEquals("卡槽2 里没有卡", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scoringRulesInterpolateAndStayWithoutConclusionWithoutTable() {
        double[] v = {-120, -100, -80};
        double[] sc = {0, 60, 100};
        assertEquals(30, DiagnosisScorer.interpolate(v, sc, -110), 1e-9);
        assertEquals(0, DiagnosisScorer.interpolate(v, sc, -130), 1e-9);
        assertEquals(100, DiagnosisScorer.interpolate(v, sc, -70), 1e-9);
        assertEquals(80, DiagnosisScorer.interpolate(new double[]{0, 10}, new double[]{100, 0}, 2), 1e-9);
        assertTrue(Double.isNaN(DiagnosisScorer.interpolate(new double[]{1}, new double[]{1}, 1)));
        assertEquals(0, DiagnosisScorer.penaltyFor(50), 0);

        CellGroup none = DiagnosisScorer.buildResult(null);
        assertFalse(none.primary.valid);
        assertEquals("还没有可用的诊断数据。", none.primary.title);
        CellGroup noTable = DiagnosisScorer.buildResult(new ScanReport2());
        assertTrue(noTable.primary.title.startsWith("规则表没装上（"));
        assertTrue(noTable.cells.isEmpty());
    }

    @Test
    public void cellDwellAveragesDivideTheSumByTheCount() {
        CellInfo6 c = new CellInfo6();
        c.lastSeen = -95 + -97;
        c.sampleTotal = 2;
        c.sampleCount = 10 + 11;
        c.errorTotal = 2;
        assertEquals(-96.0, c.averageSignal(), 1e-9);
        assertEquals(10.5, c.averageError(), 1e-9);
        assertTrue(Double.isNaN(new CellInfo6().averageSignal()));
    }

    @Test
    public void cardSaysHowManyMoreItemsDeserveAttentionOnce() {
        ResultSummary r = new ResultSummary();
        r.valid = true;
        r.secondCount = 2;
        String shown = text(DiagnosisPageBuilder.createCardPage(host, r, null));
        assertEquals(shown, shown.indexOf("另有 2 项值得关注"), shown.lastIndexOf("另有 2 项值得关注"));
        assertTrue(shown.contains("另有 2 项值得关注"));
    }
}
