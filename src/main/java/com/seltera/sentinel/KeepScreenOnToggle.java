/*
 * Settings switch 「记录时屏幕常亮」: flips the stored choice and relabels the button. MainActivity's
 * tick applies it to the window while a recording runs.
 */
package com.seltera.sentinel;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

class KeepScreenOnToggle implements View.OnClickListener {
    final Context context;
    final TextView label;

    KeepScreenOnToggle(Context context, TextView label) {
        this.context = context;
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        boolean on = !ScreenOnHelper.isKeepScreenOn(context);
        ScreenOnHelper.setKeepScreenOnPref(context, on);
        label.setText(ScreenOnHelper.getScreenOnLabel(context));
        label.setTextColor(on ? UiFactory.GOOD : UiFactory.TEXT_PRIMARY);
    }
}
