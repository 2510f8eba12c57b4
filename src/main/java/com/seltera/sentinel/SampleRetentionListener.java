/*
 * Handles the retention dialog's confirm button. It parses the typed days, saves them, refreshes
 * the status line and starts a sweep at once. Infinity markers become -1, while unparseable text
 * shows a toast and returns without changing the setting. Values below 0.1 are raised to 0.1 with
 * a toast.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/** 保留天数对话框的确认监听：保存新值并触发一次清理。 */
class SampleRetentionListener implements android.content.DialogInterface.OnClickListener {
    final EditText edit;
    final Context context;
    final TextView statusLine;

    SampleRetentionListener(EditText edit, Context context, TextView statusLine) {
        this.edit = edit;
        this.context = context;
        this.statusLine = statusLine;
    }

    @Override
    public void onClick(DialogInterface d, int w) {
        String raw = edit.getText().toString().trim();
        float days;
        // Text containing ∞ or 永不, or equal to inf or infinity ignoring case, is stored as -1.
        if (raw.contains("∞") || raw.equalsIgnoreCase("inf") ||
            raw.equalsIgnoreCase("infinity") || raw.contains("永不")) {
            days = -1f;
        } else {
            try {
                days = Float.parseFloat(raw);
            } catch (Throwable t) {
                Toast.makeText(context, "没看懂这个数，保留时间没改", Toast.LENGTH_LONG).show();
                return;
            }
            // "NaN" parses without throwing and is caught here; "0.05" or "-3" both end up stored
            // as 0.1.
            if (Float.isNaN(days) || days <= 0 || days < 0.1f) {
                Toast.makeText(context, "最小 0.1 天，已按 0.1 天保存", Toast.LENGTH_LONG).show();
                days = 0.1f;
            }
        }
        DiagnosticCleaner.setRetainDays(context, days);
        statusLine.setText("采样数据保留：" + DiagnosticCleaner.describeRetainDays(context));
        // 写完立即触发一次清理，让新阈值马上生效
        DiagnosticCleaner.startRetainSweep(context);
    }
}
