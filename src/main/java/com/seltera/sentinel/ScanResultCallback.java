/*
 * Routes a cell selection result to the info panel: a non-negative selectedIndex seeks to that
 * frame, refreshes the panel and shows the point detail. Several matches open the overlap dialog,
 * and anything else only refreshes the panel.
 */
package com.seltera.sentinel;

class ScanResultCallback implements ScanListener {
    final CellInfoPanel host;

    ScanResultCallback(CellInfoPanel host) {
        this.host = host;
    }

    @Override
    public void onSelected(ScanEvent r) {
        // The index is checked first, so a result with a valid index never opens the dialog, even
        // if hasMultiple is true.
        if (r.selectedIndex >= 0) {
            // 单匹配：定位到该帧
            host.seekTo(r.selectedIndex);
            host.refreshInfo();
            host.showPointDetail(r.selectedIndex);
        } else if (r.hasMultiple()) {
            // 多匹配：弹选择列表
            host.showOverlapDialog(r);
        } else {
            // 无匹配：刷新面板
            host.refreshInfo();
        }
    }
}
