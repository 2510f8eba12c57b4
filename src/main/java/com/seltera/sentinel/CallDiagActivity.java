/*
 * 通话问题 (call diagnosis): reads the call log, loads the recorded samples around each call and
 * shows one diagnosis per call. The work runs in CallDiagLoader on a thread; diagnoses are cached
 * by call-log row id for as long as the call log and the sample files keep the same signature.
 * Without READ_CALL_LOG the page says so and offers to ask for it.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallDiagActivity extends Activity {
    private static final int REQUEST_CALL_LOG = 7301;

    /** Diagnoses by call-log row id; valid while cacheSignature holds the current signature. */
    static final Map<Long, CollectionStats> cacheMap = new HashMap<Long, CollectionStats>();
    static String cacheSignature = "";

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Runnable refreshTask = new CallDiagResetTask(this);
    volatile boolean diagRunning;
    boolean firstRender = true;
    int reusedCount;
    RouteSession scanSnapshot;
    List<CollectionStats> callResults = new ArrayList<CollectionStats>();
    private LinearLayout body;
    private ScrollView scroll;

    /** Call rows (id, start, duration) plus the sample cache's extent: a change invalidates the cache. */
    static String buildSignature(RouteSession calls, ScanReport samples) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < calls.calls.size(); i++) {
            LogEntry e = calls.calls.get(i);
            sb.append(e.firstSeen).append('@').append(e.timeMillis).append('+').append(e.durationMs).append(';');
        }
        sb.append('|');
        if (samples != null) sb.append(samples.fileCount).append('/').append(samples.lineCount)
                .append('/').append(samples.lastSeenMs);
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = UiFactory.createVerticalLayout(this);
        root.setBackgroundColor(UiFactory.BG_DARKEST);
        setContentView(root);
        int padding = UiFactory.dp(10);

        LinearLayout header = UiFactory.createRow(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(UiFactory.CARD_BACKGROUND);
        header.setPadding(padding, padding, padding, padding);
        TextView title = UiFactory.createText(this, "通话问题", 15, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView help = UiFactory.createButton(this, "说明", 1);
        help.setOnClickListener(new CallDiagClickListener(this));
        help.setVisibility(UiFactory.showExtras ? View.VISIBLE : View.GONE);
        header.addView(help);
        TextView close = UiFactory.createButton(this, "关闭", 1);
        close.setOnClickListener(new FinishClickListener2(this));
        header.addView(close);
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));

        scroll = UiFactory.createScroll(this);
        body = UiFactory.createVerticalLayout(this);
        body.setPadding(padding, padding, padding, padding);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout footer = UiFactory.createRow(this);
        footer.setBackgroundColor(UiFactory.CARD_BACKGROUND);
        footer.setPadding(padding, padding, padding, padding);
        TextView again = UiFactory.createButton(this, "重新诊断", 0);
        again.setOnClickListener(new ResetDiagClickListener(this));
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, -2, 1);
        leftParams.setMargins(0, 0, UiFactory.dp(8), 0);
        footer.addView(again, leftParams);
        TextView export = UiFactory.createButton(this, "导出 CSV", 1);
        export.setOnClickListener(new CallDiagClickListener2(this));
        LinearLayout.LayoutParams midParams = new LinearLayout.LayoutParams(0, -2, 1);
        midParams.setMargins(0, 0, UiFactory.dp(8), 0);
        footer.addView(export, midParams);
        TextView exportScene = UiFactory.createButton(this, "导出通话现场", 1);
        exportScene.setOnClickListener(v -> exportCallContext());
        footer.addView(exportScene, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new InsetsListener(this, root));
        getWindow().getDecorView().requestApplyInsets();

        if (CallLogReader.canReadCallLog(this)) startDiagnosis();
        else renderPage();
    }

    void startDiagnosis() {
        if (diagRunning) return;
        diagRunning = true;
        renderPage();
        new Thread(new CallDiagLoader(this, System.currentTimeMillis()), "call-diag").start();
    }

    void renderPage() {
        body.removeAllViews();
        if (!CallLogReader.canReadCallLog(this)) {
            body.addView(UiFactory.createNoteCard(this,
                    "需要「读取通话记录」权限：按通话记录里的时刻去对网络现场。只读时刻与时长，不读号码。", UiFactory.WARN));
            TextView grant = UiFactory.createButton(this, "授予读取通话记录权限", 0);
            grant.setOnClickListener(new CallLogPermissionListener(this));
            body.addView(grant);
            return;
        }
        if (diagRunning) {
            body.addView(UiFactory.createNoteCard(this, "正在读通话记录并对网络现场…", UiFactory.TEXT_SECONDARY));
            return;
        }
        RouteSession calls = scanSnapshot;
        if (calls == null) return;
        if (!calls.errors.isEmpty()) {
            body.addView(UiFactory.createNoteCard(this, calls.errors.get(0), UiFactory.BAD));
            return;
        }
        ScanReport samples = SampleLoader.getCached();
        String head = "扫了 " + calls.rank + " 条通话记录，有通话时长的 " + calls.level + " 条，诊断最近 "
                + callResults.size() + " 通" + (reusedCount > 0 ? "（" + reusedCount + " 通沿用上次结果）" : "");
        body.addView(UiFactory.createText(this, head, 11f, UiFactory.TEXT_SECONDARY));
        if (samples != null) body.addView(UiFactory.createText(this, samples.buildSummary(), 10.5f, UiFactory.TEXT_SECONDARY));
        body.addView(UiFactory.createText(this, CallContextRecorder.getSummary(), 10.5f, UiFactory.TEXT_SECONDARY));
        if (callResults.isEmpty()) {
            body.addView(UiFactory.createNoteCard(this, "通话记录里没有接通过的电话。", UiFactory.TEXT_SECONDARY));
        }
        for (int i = 0; i < callResults.size(); i++) body.addView(buildCallCard(callResults.get(i)));
        if (firstRender) {
            firstRender = false;
            scroll.scrollTo(0, 0);
        }
    }

    private LinearLayout buildCallCard(CollectionStats s) {
        LinearLayout card = UiFactory.createCard(this);
        TextView title = UiFactory.createText(this, s.label, 12.5f, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        card.addView(title);
        card.addView(UiFactory.createText(this, s.summary(), 11.5f, s.countTriggered() > 0 ? UiFactory.BAD : UiFactory.GOOD));
        if (!s.hasData) {
            card.addView(UiFactory.createText(this, "通话前后一分钟没有记下网络现场（通话时「采集」没开？）", 10.5f, UiFactory.TEXT_SECONDARY));
            return card;
        }
        card.addView(UiFactory.createText(this, "RSRP " + CallDiagnoser.fmt(s.averageValue()) + " dBm　SINR "
                + CallDiagnoser.fmt(s.averageProbeValue()) + " dB　样本 " + s.totalSamples + "　"
                + (s.source.label.isEmpty() ? s.source.key : s.source.label), 11f, UiFactory.TEXT_PRIMARY));
        card.addView(UiFactory.createText(this, "占用小区 " + s.cellCount + " 个：" + s.cells + "　切换 " + s.handovers + " 次",
                10.5f, UiFactory.TEXT_SECONDARY));
        card.addView(UiFactory.createText(this, "最后 10 秒：样本 " + s.report.samples + "　RSRP "
                + CallDiagnoser.fmt(s.report.rsrp) + "　SINR " + CallDiagnoser.fmt(s.report.sinr), 10.5f, UiFactory.TEXT_SECONDARY));
        for (int i = 0; i < s.decisions.size(); i++) {
            card.addView(UiFactory.createText(this, "· " + s.decisions.get(i), 11f, UiFactory.WARN));
        }
        return card;
    }

    void exportCsv() {
        if (callResults.isEmpty()) {
            Toast.makeText(this, "还没有可导出的诊断", Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder sb = new StringBuilder("开始,结束,样本,RSRP均值,SINR均值,小区数,切换,结论\n");
        for (int i = 0; i < callResults.size(); i++) {
            CollectionStats s = callResults.get(i);
            String verdict = s.decisions.isEmpty() ? s.summary() : String.join("；", (List<String>) s.decisions);
            sb.append(s.startedAt).append(',').append(s.endedAt).append(',').append(s.totalSamples).append(',')
                    .append(CallDiagnoser.fmt(s.averageValue())).append(',').append(CallDiagnoser.fmt(s.averageProbeValue()))
                    .append(',').append(s.cellCount).append(',').append(s.handovers).append(',')
                    .append(verdict)
                    .append('\n');
        }
        File dir = FileStore.getOrCreateDir(FileStore.CALL_SCENE_DIR);
        File file = new File(dir, "calldiag_" + System.currentTimeMillis() + ".csv");
        if (!ReportStore.writeReportText(file, sb.toString())) {
            Toast.makeText(this, "写文件失败：" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            return;
        }
        shareCsv(file, "导出通话诊断");
    }

    /** 通话现场记录器内存里的全部采样导出成 CSV 并分享。 */
    void exportCallContext() {
        File file = CallContextRecorder.exportCsv(this);
        if (file == null) {
            Toast.makeText(this, "通话现场导出失败（存储或权限）", Toast.LENGTH_LONG).show();
            return;
        }
        shareCsv(file, "导出通话现场");
    }

    private void shareCsv(File file, String title) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_STREAM, FileShareProvider.getUriForFile(file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, title));
        } catch (Throwable error) {
            Toast.makeText(this, "已存到 " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CALL_LOG) return;
        if (CallLogReader.canReadCallLog(this)) startDiagnosis();
        else {
            Toast.makeText(this, "没有通话记录权限，通话问题诊断做不了", Toast.LENGTH_LONG).show();
            renderPage();
        }
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacks(refreshTask);
        super.onDestroy();
    }
}
