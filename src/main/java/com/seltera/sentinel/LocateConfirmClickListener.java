/*
 * Handles the locate button of a cell dialog. It flags the shared array as handled, closes the
 * dialog, locks the host map onto the target cell and shows a toast.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class LocateConfirmClickListener implements View.OnClickListener {
    final CellInfoPanel host; // 用来显示提示文本、拿地图
    final boolean[] handled; // 让外部知道弹窗已有响应
    final Dialog dialog; // 点击后要关掉的弹窗
    final CellRecord2 target; // 要定位的小区记录

    LocateConfirmClickListener(CellInfoPanel panel, boolean[] flags, Dialog dialog, CellRecord2 cell) {
        this.host = panel;
        this.handled = flags;
        this.dialog = dialog;
        this.target = cell;
    }

    @Override
    public void onClick(View v) {
        // 标记已处理
        handled[0] = true;
        dialog.dismiss();
        // 把地图锁定到这个小区
        host.mapView.lockOn(target);
        // 地图给不出提示文案时用默认文案
        String msg = host.mapView.describeLocked(target.rssi, target.snr);
        // An empty plmn falls back to the generic 问题站点 label in the default message.
        host.showToast(msg != null ? msg : "已定位 " + (target.plmn.isEmpty() ? "问题站点" : target.plmn)
                + "（此状态下地图不会自动回到你的位置）");
    }
}
