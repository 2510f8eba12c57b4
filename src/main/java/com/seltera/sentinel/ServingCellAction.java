/*
 * 「服务小区」: selects the imported-table row the phone is served by and shows its info; says so
 * when the serving cell is not in the table.
 */
package com.seltera.sentinel;

class ServingCellAction implements Runnable {
    final CellInfoPanel owner;

    ServingCellAction(CellInfoPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SiteInfo site = owner.mapView.getServingSite();
        if (site == null) {
            owner.showToast("服务小区在工参里没找到（或还没导入工参）");
            return;
        }
        owner.mapView.selectSite(site);
        owner.refreshInfo();
    }
}
