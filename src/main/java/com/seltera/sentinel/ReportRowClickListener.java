/*
 * Click handler for one report row: it selects that row's site on the panel's map, forces the map
 * to redraw, then refreshes the panel's info.
 */
package com.seltera.sentinel;

import android.view.View;

class ReportRowClickListener implements View.OnClickListener {
    final CellInfoPanel panel;
    final SiteInfo site;
    ReportRowClickListener(CellInfoPanel p, SiteInfo s) { panel = p; site = s; }
    @Override
    public void onClick(View v) {
        panel.mapView.selectSite(site);
        panel.mapView.invalidate();
        panel.refreshInfo();
    }
}
