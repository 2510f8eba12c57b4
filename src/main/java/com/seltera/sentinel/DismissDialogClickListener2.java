/*
 * Click handler that dismisses the DrawerPanel's dialog field, read at click time rather than
 * at construction.
 */
package com.seltera.sentinel;

import android.view.View;

class DismissDialogClickListener2 implements View.OnClickListener {
    final DrawerPanel host;
    DismissDialogClickListener2(DrawerPanel host) { this.host = host; }
    @Override public void onClick(View v) { host.dialog.dismiss(); }
}
