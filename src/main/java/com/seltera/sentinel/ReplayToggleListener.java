/*
 * Click handler that flips the live-relay preference, then refreshes a status label, its color and
 * a detail label from the stored setting, and ends with a short toast.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 切换实时回传开关，并刷新状态与说明文字。
 */
class ReplayToggleListener implements View.OnClickListener {
    final Context context;
    final TextView st;
    final TextView detail;

    ReplayToggleListener(Context context, TextView st, TextView detail) {
        this.context = context;
        this.st = st;
        this.detail = detail;
    }

    @Override
    public void onClick(View v) {
        // The new value is derived from the stored one, so repeated clicks alternate; the color is
        // read back after saving rather than taken from next.
        boolean next = !Prefs.isRealtimeEnabled(context);
        Prefs.setLiveRelayEnabled(context, next);
        st.setText(SettingsScreen.getRelayStatus(context));
        st.setTextColor(Prefs.isRealtimeEnabled(context)
                ? UiFactory.GOOD
                : UiFactory.TEXT_PRIMARY);
        detail.setText(Prefs.getReceiverStatus(context));
        String msg = next
                ? "实时回传：开（开始记录后逐轮发往接收端）"
                : "实时回传：关（队列里没发出去的不再发）";
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
