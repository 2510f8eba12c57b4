/*
 * Click handler that dismisses the CacheCleanDialog's dialog field, read at click time rather than
 * at construction.
 */
package com.seltera.sentinel;

import android.view.View;

class DismissDialogClickListener2 implements View.OnClickListener {
    final CacheCleanDialog host;
    DismissDialogClickListener2(CacheCleanDialog host) { this.host = host; }
    @Override public void onClick(View v) { host.dialog.dismiss(); }
}
