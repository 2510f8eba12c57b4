/*
 * Click handler that applies theme 0 through ThemeSwitcher, which is given the dialog to dismiss
 * and the follow-up action.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

class ConfirmClickListener2 implements View.OnClickListener {
    final Context context;
    final Dialog dialog;
    final Runnable action;

    ConfirmClickListener2(Context context, Dialog dialog, Runnable action) {
        this.context = context;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        // Does nothing while the dark theme is active, so in that case neither the dialog nor the
        // action is touched.
        if (ThemeManager.isDarkTheme()) return;
        SettingsScreen.applyThemeAndDismiss(context, dialog, 0, action);
    }
}
