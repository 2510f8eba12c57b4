/*
 * Rechecks report storage after the history dialog's window gains focus. The shared one-element
 * array remembers the last focus state, so only a change from unfocused to focused triggers the
 * check. When the storage state differs from owner.permissionState, the dialog refreshes and a
 * toast says which directory is now used (0 means public).
 */
package com.seltera.sentinel;

import android.view.ViewTreeObserver;
import android.widget.Toast;

class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {
    final ReportHistoryDialog owner;
    final boolean[] focusSeen;

    WindowFocusListener(ReportHistoryDialog owner, boolean[] focusSeen) {
        this.owner = owner;
        this.focusSeen = focusSeen;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && !focusSeen[0]) {
            ReportStore.refreshReportDirs();
            int now = ReportStore.getStorageState();
            if (now != owner.permissionState) {
                owner.refresh();
                Toast.makeText(owner.context,
                        now == 0 ? "已授权：报告从现在起存到公共目录，卸载不会丢" : "授权状态没变，报告仍存在应用私有目录",
                        Toast.LENGTH_LONG).show();
            }
        }
        focusSeen[0] = hasFocus;
    }
}
