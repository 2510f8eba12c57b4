/*
 * Confirm-button handler for a dialog. It acts only while the dark theme is active, then hands the
 * context, dialog, value 1 and onConfirm to SettingsScreen.applyThemeAndDismiss.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

class DialogConfirmListener implements View.OnClickListener {
    final Context context;
    final Dialog dialog;
    final Runnable onConfirm;
    DialogConfirmListener(Context context, Dialog dialog, Runnable onConfirm) {
        this.context = context;
        this.dialog = dialog;
        this.onConfirm = onConfirm;
    }
    @Override public void onClick(View v) {
        if (!ThemeManager.isDarkTheme()) return;
        SettingsScreen.applyThemeAndDismiss(context, dialog, 1, onConfirm);
    }
}
