/*
 * A registered telephony listener that can unregister itself from a TelephonyManager.
 */
package com.seltera.sentinel;

import android.telephony.TelephonyManager;

public interface TelephonyListener {
    void unregisterFrom(TelephonyManager manager);
}
