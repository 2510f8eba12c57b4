/*
 * Wires a button to DrawerPanel.deleteSelected, so one tap removes whatever the dialog has
 * selected.
 */
package com.seltera.sentinel;

import android.view.View;

class ActionClickListener9 implements View.OnClickListener {

    final DrawerPanel dialog;

    ActionClickListener9(DrawerPanel drawerPanel) {
        this.dialog = drawerPanel;
    }

    @Override
    public void onClick(View view) {
        dialog.deleteSelected();
    }
}
