/*
 * Relays map bounds changes from a BoundsCallback to the panel's base map, and drops them while no
 * base map is set.
 */
package com.seltera.sentinel;

class BoundsForwarder implements BoundsCallback {
  final CellInfoPanel map;

  BoundsForwarder(CellInfoPanel map) {
    this.map = map;
  }

  @Override
  public void onBoundsChanged(double north, double south, double east, double west) {
    if (this.map.baseMap != null) {
      this.map.baseMap.moveTo(north, south, east, west);
    }
  }
}
