/*
 * Returns a new TelephonyNetworkSpecifier.Builder on every call.
 */
package com.seltera.sentinel;

import android.net.TelephonyNetworkSpecifier;

public final class TelephonySpecifierFactory {
    public static TelephonyNetworkSpecifier.Builder newBuilder() {
        return new TelephonyNetworkSpecifier.Builder();
    }
}
