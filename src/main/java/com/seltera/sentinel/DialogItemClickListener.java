/*
 * Click handler for one site entry in a dialog. It dismisses the dialog, shows the site's note on
 * the host's map in the layer MapView.pciLayer picks for that site, then refreshes the host's
 * info.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class DialogItemClickListener implements View.OnClickListener {
    final CellInfoPanel host;
    final Dialog dialog;
    final MeasureRecord item;

    DialogItemClickListener(CellInfoPanel host, Dialog dialog, MeasureRecord item) {
        this.host = host;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        host.mapView.showSite(item.note, MapView.pciLayer(item));
        host.refreshInfo();
    }
}
