/*
 * Wires a button to CacheCleanDialog.deleteSelected, so one tap removes whatever the dialog has
 * selected.
 */
package com.seltera.sentinel;

import android.view.View;

class ActionClickListener9 implements View.OnClickListener {

    final CacheCleanDialog dialog;

    ActionClickListener9(CacheCleanDialog cacheCleanDialog) {
        this.dialog = cacheCleanDialog;
    }

    @Override
    public void onClick(View view) {
        dialog.deleteSelected();
    }
}
