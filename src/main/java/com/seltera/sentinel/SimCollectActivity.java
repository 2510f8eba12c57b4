/*
 * 基站数据库采集 (toolbox entry 4): the on/off switch of CollectManager's simulated site collection,
 * its status refreshed once a second, the list of sim工参 archives with each archive's detail, the
 * merge of all archives into one, and the water-body index state with a retry of its load.
 */
package com.seltera.sentinel;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class SimCollectActivity extends Activity {

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PeriodicUpdateRunnable ticker = new PeriodicUpdateRunnable(this);
    private TextView toggleButton;
    private TextView statusText;
    private TextView waterText;
    private TextView reloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiFactory.initDensity(this);
        ThemeManager.loadTheme(this);
        // 第一次进来就载入水域库，这一页要显示它的状态。
        WaterBasinStore.load(this);
        LinearLayout root = buildContentView();
        setContentView(root);
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new BottomInsetsListener(this, root));
        getWindow().getDecorView().requestApplyInsets();
        getWindow().setBackgroundDrawable(new ColorDrawable(UiFactory.BG_DARKEST));
        refreshStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mainHandler.removeCallbacks(ticker);
        mainHandler.post(ticker);
    }

    @Override
    protected void onPause() {
        mainHandler.removeCallbacks(ticker);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacks(ticker);
        super.onDestroy();
    }

    private LinearLayout buildContentView() {
        LinearLayout root = UiFactory.createVerticalLayout(this);
        root.setBackgroundColor(UiFactory.BG_DARKEST);
        root.addView(UiFactory.createTopBar(this, "基站数据库采集", new SimCollectCloseListener(this), new SimCollectDismissListener(this)));

        ScrollView scroll = UiFactory.createScroll(this);
        LinearLayout body = UiFactory.createVerticalLayout(this);
        int pad = UiFactory.dp(14);
        body.setPadding(pad, UiFactory.dp(4), pad, UiFactory.dp(20));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        body.addView(UiFactory.createNoteCard(this, ToolboxMenu.getItem(4).label, UiFactory.TEXT_SECONDARY));
        toggleButton = UiFactory.createButton(this, "", 0);
        toggleButton.setOnClickListener(new SimCollectToggleListener(this));
        body.addView(toggleButton, buttonParams());
        LinearLayout statusCard = UiFactory.createCard(this);
        statusText = UiFactory.createText(this, "", 12, UiFactory.TEXT_PRIMARY);
        statusCard.addView(statusText);
        body.addView(statusCard);

        TextView list = UiFactory.createButton(this, "存档列表", 1);
        list.setOnClickListener(new RunnableClickListener(this, new CollectInfoListener(this)));
        body.addView(list, buttonParams());
        TextView merge = UiFactory.createButton(this, "合并全部存档（按小区去重）", 1);
        merge.setOnClickListener(new RunnableClickListener(this, new SimCollectRunnable(this)));
        body.addView(merge, buttonParams());

        body.addView(UiFactory.createSectionTitle(this, "水域库"));
        LinearLayout waterCard = UiFactory.createCard(this);
        waterText = UiFactory.createText(this, "", 12, UiFactory.TEXT_PRIMARY);
        waterCard.addView(waterText);
        body.addView(waterCard);
        reloadButton = UiFactory.createButton(this, "重新加载水域库", 2);
        reloadButton.setOnClickListener(new ReloadClickListener(this));
        body.addView(reloadButton, buttonParams());
        return root;
    }

    private static LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, UiFactory.dp(8), 0, 0);
        return lp;
    }

    /** 采集开关、本卡这一拍的判定、已采数量和水域库状态。 */
    void refreshStatus() {
        boolean on = CollectManager.isCollectEnabled(this);
        toggleButton.setText(on ? "采集：开（点一下关）" : "采集：关（点一下开）");
        StringBuilder sb = new StringBuilder();
        if (on) {
            String status = CollectManager.currentCardName();
            long since = CollectManager.millisSinceLastRun();
            sb.append("本卡：").append(status == null || status.isEmpty() ? "正常" : status);
            sb.append("\n上次判定：").append(since < 0 ? "还没判过" : (since / 1000) + " 秒前");
        } else {
            sb.append("采集已关");
        }
        List merged = CollectManager.collectMergedCells();
        sb.append("\n已采：").append(CollectManager.countDistinctCells(merged)).append(" 站 / ")
                .append(merged.size()).append(" 小区（").append(CollectManager.listActiveCells().size()).append(" 张卡）");
        sb.append("\n避开水域 ").append(CollectManager.sumCollectCount())
                .append(" 次，仍落水 ").append(CollectManager.sumSimCount()).append(" 个");
        sb.append("\n存档目录：").append(FileStore.getDisplayPath(CollectManager.getImportDir(this)));
        statusText.setText(sb.toString());
        if (WaterBodyIndex.isLoaded()) {
            waterText.setText("已加载：" + WaterBodyIndex.getBodyCount() + " 个水体（海 " + WaterBodyIndex.getSeaCount()
                    + " / 湖 " + WaterBodyIndex.getLakeCount() + " / 河 " + WaterBodyIndex.getRiverCount()
                    + "），覆盖 " + WaterBodyIndex.describeBounds() + "\n来源：" + WaterBodyIndex.SOURCE_LABEL);
        } else {
            waterText.setText("不可用：" + WaterBasinStore.getLoadError() + "\n（不判水域，估出的站址可能落在水里）");
        }
        reloadButton.setVisibility(WaterBodyIndex.isLoaded() ? View.GONE : View.VISIBLE);
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /** 存档列表：从新到旧，点一份看明细。 */
    void showArchiveList() {
        Dialog dialog = new Dialog(this);
        LinearLayout root = dialogRoot("模拟工参存档");
        List files = CollectManager.listAllCsvFiles(CollectManager.listImportFiles(this));
        if (files.isEmpty()) {
            root.addView(UiFactory.createText(this, "还没有存档：打开采集开关跑一段才会产生。", 12, UiFactory.TEXT_SECONDARY));
        }
        for (int i = 0; i < files.size(); i++) {
            File f = (File) files.get(i);
            ArchiveInfo ai = CollectManager.parseCsvFile(f);
            String line = f.getName() + (ai == null ? "\n（读不出来）"
                    : "\n" + CollectManager.formatDateTime(ai.startTime) + "　" + ai.countDistinctNames() + " 站 / " + ai.size() + " 小区");
            TextView row = UiFactory.createText(this, line, 11.5f, UiFactory.TEXT_PRIMARY);
            row.setPadding(UiFactory.dp(10), UiFactory.dp(8), UiFactory.dp(10), UiFactory.dp(8));
            row.setBackground(UiFactory.roundedBox(UiFactory.PANEL_COLOR, 16f, UiFactory.BORDER_COLOR, 0.5f));
            row.setOnClickListener(new FileOpenClickListener(this, dialog, ai, f));
            root.addView(row, buttonParams());
        }
        showDialog(dialog, root);
    }

    /** 一份存档的明细：卡、时间、运营商和每个小区一行。 */
    void showArchiveDetail(ArchiveInfo info, File file) {
        Dialog dialog = new Dialog(this);
        LinearLayout root = dialogRoot(file.getName());
        String ops = CollectManager.operatorSummary(info);
        root.addView(UiFactory.createText(this, "采集卡：" + CollectManager.cardIdentityOf(info)
                + "\n采集时间：" + CollectManager.formatDateTime(info.startTime)
                + "\n" + info.countDistinctNames() + " 站 / " + info.size() + " 小区" + (ops.isEmpty() ? "" : "（" + ops + "）"),
                12, UiFactory.TEXT_SECONDARY));
        for (int i = 0; i < info.records.size(); i++) {
            CellRecord3 r = (CellRecord3) info.records.get(i);
            String water = r.waterLabel();
            String text = r.displayName()
                    + "\nPCI " + r.pci + "　频点 " + r.arfcn + "　RSRP " + (r.rsrp == null ? "—" : r.rsrp + " dBm")
                    + "\n估计距离 " + (r.distanceM < 0 ? "—" : Math.round(r.distanceM) + " m")
                    + "　站址 " + CoordTransform.formatCoord(r.siteLat) + ", " + CoordTransform.formatCoord(r.siteLng)
                    + (water.isEmpty() ? "" : "　" + water);
            root.addView(UiFactory.createText(this, text, 11.5f, UiFactory.TEXT_PRIMARY), buttonParams());
        }
        showDialog(dialog, root);
    }

    /** 把存档目录里的全部存档合成一份（同一小区只留一行）。 */
    void mergeArchives() {
        List files = CollectManager.listAllCsvFiles(CollectManager.listImportFiles(this));
        if (files.size() < 2) {
            showToast("至少要有两份存档才能合并（现有 " + files.size() + " 份）");
            return;
        }
        MergeResult2 r = CollectManager.mergeFiles(CollectManager.getImportDir(this), files);
        if (r.outputFile == null) {
            showToast("合并失败：" + r.fileCount + " 份里读不了 " + r.failedFiles + " 份，没有可写的小区");
            return;
        }
        showToast("已合并 " + (r.fileCount - r.failedFiles) + " 份：" + r.rowCount + " 行 → " + r.cellCount + " 小区（去掉重复 "
                + r.duplicateRows + " 行" + (r.failedFiles > 0 ? "，读不了 " + r.failedFiles + " 份" : "") + "）\n" + r.outputFile.getName());
        refreshStatus();
    }

    private LinearLayout dialogRoot(String title) {
        LinearLayout root = UiFactory.createVerticalLayout(this);
        int pad = UiFactory.dp(16);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(UiFactory.roundedBox(UiFactory.BG_DARKEST, 16f, UiFactory.BORDER_COLOR, 0.5f));
        TextView head = UiFactory.createText(this, title, 15, UiFactory.TEXT_PRIMARY);
        UiFactory.boldify(head);
        root.addView(head);
        return root;
    }

    private void showDialog(Dialog dialog, LinearLayout root) {
        TextView close = UiFactory.createButton(this, "关闭", 1);
        close.setOnClickListener(new SimDialogDismissListener(this, dialog));
        root.addView(close, buttonParams());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        dialog.setContentView(scroll);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(Math.min((int) (getResources().getDisplayMetrics().widthPixels * 0.92f), UiFactory.dp(460)), -2);
        }
    }
}
