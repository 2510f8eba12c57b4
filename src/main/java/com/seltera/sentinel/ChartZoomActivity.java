/*
 * Full-screen zoom of the signal trend: one card (launchByKey, from the overview and map charts)
 * or every card (launchAllCards, from the comparison chart, with its window and layout). The
 * series are rebuilt from the live scan list and redrawn every second by ChartRefreshTask; pinch,
 * drag, seek and reset act on the ZoomChart, and the info line follows its window.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChartZoomActivity extends Activity {

    static final String EXTRA_KEY = "key";
    static final String EXTRA_WINDOW = "window";
    static final String EXTRA_ALL = "all";
    static final String EXTRA_SAME_WINDOW = "sameWindow";
    static final String EXTRA_SAME_FRAME = "sameFrame";

    final Handler handler = new Handler(Looper.getMainLooper());
    ZoomChart chart;
    CardSeries[] series = new CardSeries[0];
    /** 只看这张卡（CellStatsManager.cellKey）；null 时看全部卡。 */
    private String cellKey;
    private TextView infoView;
    private final ChartRefreshTask refreshTask = new ChartRefreshTask(this);
    private final SimpleDateFormat clockFmt = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /** 单卡放大：cellKey 为 null（没有服务小区）时看全部卡。 */
    static void launchByKey(MainActivity activity, String cellKey, long windowMs) {
        Intent intent = newIntent(activity);
        if (intent == null) return;
        intent.putExtra(EXTRA_KEY, cellKey);
        intent.putExtra(EXTRA_WINDOW, windowMs);
        start(activity, intent);
    }

    /** 全部卡放大，沿用双网对比页的窗口与同窗 / 同框设置。 */
    static void launchAllCards(MainActivity activity, long windowMs, boolean sameWindow, boolean sameFrame) {
        Intent intent = newIntent(activity);
        if (intent == null) return;
        intent.putExtra(EXTRA_ALL, true);
        intent.putExtra(EXTRA_WINDOW, windowMs);
        intent.putExtra(EXTRA_SAME_WINDOW, sameWindow);
        intent.putExtra(EXTRA_SAME_FRAME, sameFrame);
        start(activity, intent);
    }

    /** 没有宿主 Activity 时用应用 Context 起新任务；连应用 Context 都没有则不开。 */
    private static Intent newIntent(Activity activity) {
        Context ctx = activity != null ? activity : CellStatsManager.getInstance().appContext;
        return ctx == null ? null : new Intent(ctx, ChartZoomActivity.class);
    }

    private static void start(Activity activity, Intent intent) {
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CellStatsManager.getInstance().appContext.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiFactory.initDensity(this);
        Intent intent = getIntent();
        cellKey = intent.getBooleanExtra(EXTRA_ALL, false) ? null : intent.getStringExtra(EXTRA_KEY);
        chart = new ZoomChart(this, intent.getLongExtra(EXTRA_WINDOW, 60_000L),
                intent.getBooleanExtra(EXTRA_SAME_WINDOW, false),
                intent.getBooleanExtra(EXTRA_SAME_FRAME, false));
        chart.setCallback(new ChartZoomCallback(this));

        LinearLayout root = UiFactory.createVerticalLayout(this);
        root.setBackgroundColor(UiFactory.BG_DARKEST);
        root.setOnApplyWindowInsetsListener(new ChartInsetListener(this, root));

        LinearLayout top = UiFactory.createRow(this);
        TextView title = UiFactory.createText(this, "信号走势（双指缩放，左右拖动）", 13, UiFactory.TEXT_PRIMARY);
        top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView resetTop = UiFactory.createButton(this, "复位", 1);
        resetTop.setOnClickListener(new ChartZoomClickListener(this));
        top.addView(resetTop);
        TextView close = UiFactory.createButton(this, "关闭", 2);
        close.setOnClickListener(new ChartCloseListener(this));
        top.addView(close);
        root.addView(top);

        infoView = UiFactory.createText(this, "", 11, UiFactory.TEXT_SECONDARY);
        root.addView(infoView);
        root.addView(chart, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        refreshSeries();
        chart.render(series, DiagPointSwitch.rsrpEnabled, DiagPointSwitch.sinrEnabled, -1L);
        LinearLayout bottom = UiFactory.createRow(this);
        TextView earliest = UiFactory.createButton(this, "最早", 1);
        earliest.setOnClickListener(v -> new ChartSeekClickListener(this, chart.getMinTime()).onClick(v));
        bottom.addView(earliest);
        TextView latest = UiFactory.createButton(this, "回到最新", 1);
        latest.setOnClickListener(new ChartZoomResetListener(this));
        bottom.addView(latest);
        TextView done = UiFactory.createButton(this, "完成", 0);
        done.setOnClickListener(new FinishClickListener4(this));
        bottom.addView(done);
        root.addView(bottom);
        setContentView(root);
        updateInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 1000L);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    /** 从实时卡槽重取序列（单卡模式只取 cellKey 那张）。 */
    void refreshSeries() {
        List<CellStateTracker> slots = CellStatsManager.getInstance().getScanList();
        List<CellSnapshot> picked = new ArrayList<>();
        for (CellStateTracker slot : slots) {
            CellSnapshot s = slot.signalHistory;
            if (s != null && (cellKey == null || cellKey.equals(CellStatsManager.cellKey(s)))) picked.add(s);
        }
        if (series.length != picked.size()) {
            series = new CardSeries[picked.size()];
            for (int i = 0; i < series.length; i++) series[i] = new CardSeries();
        }
        for (int i = 0; i < series.length; i++) {
            CellSnapshot g = picked.get(i);
            CardSeries.fillFromLists(series[i], g.describeSlot(), g.simIndex >= 0 ? "卡" + (g.simIndex + 1) : "本机",
                    g.rsrpLteList, g.rsrpNrList, g.sinrLteList, g.sinrNrList,
                    g.timeList, g.cellKeyList, g.flagList, g.noSignalStable, 1000);
        }
    }

    /** 信息行：窗口宽度与起止时刻。 */
    void updateInfo() {
        if (infoView == null) return;
        long end = chart.getCurrentTime();
        infoView.setText("窗口 " + formatWindow(chart.windowSize) + "　"
                + clockFmt.format(new Date(end - chart.windowSize)) + " ~ " + clockFmt.format(new Date(end))
                + (chart.isFollowingLatest() ? "　跟随最新" : "")
                + (series.length == 0 ? "　（没有这张卡的数据）" : ""));
    }

    private static String formatWindow(long ms) {
        return ms % 60_000L == 0 ? (ms / 60_000L) + " 分钟" : (ms / 1000L) + " 秒";
    }
}
