/*
 * Stores the offered update's name under the "skip" key in UpdateManager's preferences, closes the
 * dialog and shows a toast naming that version. A failed preference write is swallowed, so the
 * dialog still closes and the toast still appears.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

class SkipVersionClick implements View.OnClickListener {
    final Context context;
    final ProbeRecord update;
    final Dialog dialog;
    SkipVersionClick(Context context, ProbeRecord update, Dialog dialog) {
        this.context = context;
        this.update = update;
        this.dialog = dialog;
    }
    @Override public void onClick(View v) {
        try {
            UpdateManager.getPrefs(context).edit().putString("skip", update.name).apply();
        } catch (Throwable ignore) {
        }
        dialog.dismiss();
        Toast.makeText(context,
                "已跳过 v" + update.name + "，以后不再提示这一版；出更新的一版还会告诉你。",
                Toast.LENGTH_LONG).show();
    }
}
