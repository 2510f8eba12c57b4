/*
 * Click handler for one site entry in a dialog. It dismisses the dialog, shows the site's note on
 * the host's map in the layer MapView.pciLayer picks for that site, then refreshes the host's
 * info.
 */
package com.seltera.sentinel;

import android.app.Dialog;
import android.view.View;

class DialogItemClickListener implements View.OnClickListener {
    final DiagSession2 host;
    final Dialog dialog;
    final SiteCandidate item;

    DialogItemClickListener(DiagSession2 host, Dialog dialog, SiteCandidate item) {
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
