/*
 * Opens the battery optimization request for this package through a package: Uri. If that screen
 * cannot be started, a toast gives the manual path instead. Either way, a TextUpdater is posted on
 * the status view, so the status is read again after the user has had time to act.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/** 打开系统的「忽略电池优化」申请页，稍后刷新状态显示。 */
class BatteryExemptClick implements View.OnClickListener {
    final Context context;
    final TextView statusView;
    BatteryExemptClick(Context context, TextView statusView) {
        this.context = context;
        this.statusView = statusView;
    }

    @Override public void onClick(View v) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Throwable t) {
            Toast.makeText(context,
                    "打不开系统申请页，请到 设置→应用程序→网优大师→电池 里选「不受限制」",
                    Toast.LENGTH_LONG).show();
        }
        // 1.5 秒后刷新状态
        statusView.postDelayed(new TextUpdater(this), 1500);
    }
}
