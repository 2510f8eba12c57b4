/*
 * Runs the address lookup off the caller's thread, then publishes the short address and the
 * lookup's error text (fullAddress, shown as 未取到（…） on the 定位 page) and clears inFlight
 * together under AddressResolver.LOCK, so readers holding the lock never see half an update.
 */
package com.seltera.sentinel;

import android.content.Context;

/** 后台做反向地理编码，结果写进 AddressResolver。 */
class ReverseGeocodeTask implements Runnable {
    final Context context;
    final double latitude;
    final double longitude;

    ReverseGeocodeTask(Context context, double latitude, double longitude) {
        this.context = context;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void run() {
        // The lookup runs outside the lock, so readers are not blocked while it works.
        ReportText r = AddressResolver.resolveAddress(context, latitude, longitude);
        synchronized (AddressResolver.LOCK) {
            AddressResolver.shortAddress = r.detail.isEmpty() ? "" : r.detail;
            AddressResolver.fullAddress = r.title;
            // Cleared last, inside the lock, so another lookup can be started once the new
            // addresses are visible.
            AddressResolver.inFlight = false;
        }
    }
}
