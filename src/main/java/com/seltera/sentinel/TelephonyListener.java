/*
 * Callback interface that receives a TelephonyManager once one is available.
 */
package com.seltera.sentinel;

import android.telephony.TelephonyManager;

public interface TelephonyListener {
    void onTelephonyAvailable(TelephonyManager manager);
}
