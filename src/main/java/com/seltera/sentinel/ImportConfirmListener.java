/*
 * Handles the confirm button of an import dialog. It always closes the dialog first. A null
 * archive ends with a toast naming the file. Otherwise the archive is loaded into CollectManager,
 * its display switch is turned on, the panel's simulate button is marked and the map and content
 * are refreshed. A summary toast follows, built from the merged cell list as it stands after the
 * load.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

import java.io.File;
import java.util.List;

// 导入确认页的"确定导入"：加载进应用 + 切模拟工参开关 + 刷新 + 提示
class ImportConfirmListener implements View.OnClickListener {
    /**
     * Parsed archive; null means the file could not be read.
     */
    final ArchiveInfo result;
    final Dialog dialog;
    final File file;
    final CellInfoPanel owner;

    ImportConfirmListener(CellInfoPanel owner, Dialog dialog, ArchiveInfo result, File file) {
        this.owner = owner;
        this.dialog = dialog;
        this.result = result;
        this.file = file;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the null check, so the dialog closes on both the failure path and the
        // success path.
        dialog.dismiss();
        if (result == null) {
            owner.showToast("这份读不出来：" + file.getName());
            return;
        }
        // The load must happen before the refresh calls and the counts below, or they would
        // reflect the data from before the import.
        CollectManager.loadFromFile(result);
        CollectManager.setShowEnabled(owner.context, true);
        owner.setLabelSelected(owner.simulateImportButton, true, UiFactory.SHADE, "模拟工参");
        owner.updateMapOverlays();
        owner.refreshContent();
        List cells = CollectManager.collectMergedCells();
        // Size of the current operator's cell list; zero selects the longer toast that explains
        // why nothing appears.
        int cur = CollectManager.listCurrentOperatorCells().size();
        String sum = "已导入 " + CollectManager.countDistinctCells(cells) + " 站 / " + cells.size(
                ) + " 小区";
        String ops = CollectManager.operatorSummary(result);
        if (cur > 0) {
            owner.showToast(sum + (ops.isEmpty() ? "" : "（" + ops + "）"));
        } else {
            // An empty operator string is replaced by the "operator not recognised" text.
            String cop = CollectManager.currentOperator();
            owner.showToast(sum + (ops.isEmpty() ? "" : "（" + ops + "）") + "；本卡" + (cop.isEmpty() ? "运营商未识别" : cop) + "没有行 —— 切到那张卡才呈现");
                }
    }
}
