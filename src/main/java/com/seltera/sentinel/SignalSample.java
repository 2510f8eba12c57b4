/*
 * Plain location-and-signal holder; the initial values -1 and NaN mean not set.
 */
package com.seltera.sentinel;

final class SignalSample {
    double latitude;
    double longitude;
    int signalStrength = -1;
    double accuracyMeters = Double.NaN;
    String networkType;
    String cellId;
    String operatorName;
}
