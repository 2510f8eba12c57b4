/*
 * 「我的位置」: selects the phone itself on the map, centres on it and shows its info.
 */
package com.seltera.sentinel;

class MyLocationAction implements Runnable {
    final CellInfoPanel owner;

    MyLocationAction(CellInfoPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.mapView.selectSelf();
        owner.refreshInfo();
    }
}
