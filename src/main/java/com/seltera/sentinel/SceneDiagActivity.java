/*
 * The full report of a scene diagnosis (查看完整报告): the scored overview, every issue with its
 * evidence, and the location, for the session handed over by launch. The diagnosis runs again on
 * a worker thread (SceneDiagTask); while it runs a placeholder is shown, then refreshView scores
 * the result and lays out the pages of DiagnosisPageBuilder. Two exports share the saved HTML
 * report or the session's collected data.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.content.Context;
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

public class SceneDiagActivity extends Activity {

    /** DiagSession is neither Parcelable nor Serializable, so launch hands it over here. */
    private static DiagSession pending;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Runnable updateRunnable = new SceneDiagResetRunnable(this);
    volatile boolean generating;
    volatile ScanReport2 report;
    private DiagSession session;
    private LinearLayout body;

    public static void launch(Context context, DiagSession session) {
        if (context == null || session == null) return;
        pending = session;
        Intent intent = new Intent(context, SceneDiagActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = pending != null ? pending : DiagSession.getCurrent();
        LinearLayout root = UiFactory.createVerticalLayout(this);
        root.setBackgroundColor(UiFactory.BG_DARKEST);
        setContentView(root);

        LinearLayout header = UiFactory.createRow(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(UiFactory.CARD_BACKGROUND);
        int padding = UiFactory.dp(10);
        header.setPadding(padding, padding, padding, padding);
        TextView title = UiFactory.createText(this, "场景诊断报告", 15, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(title);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView help = UiFactory.createButton(this, "说明", 1);
        help.setOnClickListener(new SceneDiagClickListener3(this));
        help.setVisibility(UiFactory.showExtras ? View.VISIBLE : View.GONE);
        header.addView(help);
        TextView close = UiFactory.createButton(this, "关闭", 1);
        close.setOnClickListener(new SceneDiagCloseListener(this));
        header.addView(close);
        root.addView(header, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = UiFactory.createScroll(this);
        body = UiFactory.createVerticalLayout(this);
        body.setPadding(padding, padding, padding, padding);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout footer = UiFactory.createRow(this);
        footer.setBackgroundColor(UiFactory.CARD_BACKGROUND);
        footer.setPadding(padding, padding, padding, padding);
        TextView exportHtml = UiFactory.createButton(this, "导出报告", 0);
        exportHtml.setOnClickListener(new SceneDiagClickListener(this));
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, -2, 1);
        leftParams.setMargins(0, 0, UiFactory.dp(8), 0);
        footer.addView(exportHtml, leftParams);
        TextView exportData = UiFactory.createButton(this, "导出采集数据", 1);
        exportData.setOnClickListener(new SceneDiagClickListener2(this));
        footer.addView(exportData, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new SceneBottomInsetsListener(this, root));
        getWindow().getDecorView().requestApplyInsets();

        if (session != null) {
            generating = true;
            new Thread(new SceneDiagTask(this, session, System.currentTimeMillis()), "scene-diag").start();
        }
        refreshView();
    }

    void refreshView() {
        body.removeAllViews();
        if (session == null) {
            body.addView(UiFactory.createNoteCard(this, "没有可看的诊断：先在「AI 诊断」里跑一轮。", UiFactory.WARN));
            return;
        }
        ScanReport2 state = report;
        if (generating || state == null) {
            body.addView(UiFactory.createNoteCard(this, "正在按判据逐条核对这一段的数据…", UiFactory.TEXT_SECONDARY));
            return;
        }
        CellGroup group = DiagnosisScorer.buildResult(state);
        body.addView(DiagnosisPageBuilder.createReportPage(this, group, new SceneDiagTask2(this)));
        body.addView(UiFactory.createVerticalSpacer(this, 10f));
        body.addView(DiagnosisPageBuilder.createIssueListPage(this, group));
        String place = state.plmn.isEmpty() ? "位置：没取到（" + state.tac + "）" : "位置：" + state.plmn;
        body.addView(UiFactory.createText(this, place + "　定位点 " + state.rows.size() + " 个", 11f,
                UiFactory.TEXT_SECONDARY));
    }

    /** false: the saved HTML report; true: the session's collected data as JSON text. */
    void shareExport(boolean data) {
        if (session == null) return;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            if (data) {
                intent.setType("application/json");
                intent.putExtra(Intent.EXTRA_TEXT, session.buildReport().toString(2));
            } else {
                File file = session.reportFile;
                if (file == null || !file.isFile()) {
                    Toast.makeText(this, "报告还没落盘：" + session.reportError, Toast.LENGTH_LONG).show();
                    return;
                }
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
                intent.putExtra(Intent.EXTRA_STREAM, FileShareProvider.getUriForFile(file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(Intent.createChooser(intent, "导出诊断"));
        } catch (Throwable error) {
            Toast.makeText(this, "导出失败：" + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacks(updateRunnable);
        super.onDestroy();
    }
}
