/*
 * On dismiss, resets the map view unless the shared flag handled[0] was set before the dialog
 * closed.
 */
package com.seltera.sentinel;

import android.content.DialogInterface;

class DialogDismissListener4 implements DialogInterface.OnDismissListener {
    final CellInfoPanel outer;
    final boolean[] handled;

    DialogDismissListener4(CellInfoPanel outer, boolean[] handled) {
        this.outer = outer;
        this.handled = handled;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        if (!this.handled[0]) {
            this.outer.mapView.resetView();
        }
    }
}
