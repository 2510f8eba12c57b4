/*
 * 3GPP frequency tables: LTE EARFCN (TS 36.101 table 5.7.3-1, downlink) and NR-ARFCN
 * (TS 38.104 global raster), with the conversions and labels the cell pages use.
 */
package com.seltera.sentinel;

import java.util.Locale;

public final class BandTable {
    /** Each row: first EARFCN, last EARFCN, band, lowest downlink MHz (step 0.1 MHz). */
    private static final int[][] LTE_DL = {
            {0, 599, 1, 2110},
            {600, 1199, 2, 1930},
            {1200, 1949, 3, 1805},
            {1950, 2399, 4, 2110},
            {2400, 2649, 5, 869},
            {2750, 3449, 7, 2620},
            {3450, 3799, 8, 925},
            {5010, 5179, 12, 729},
            {5180, 5279, 13, 746},
            {5730, 5849, 17, 734},
            {5850, 5999, 18, 860},
            {6000, 6149, 19, 875},
            {6150, 6449, 20, 791},
            {8040, 8689, 25, 1930},
            {8690, 9039, 26, 859},
            {9210, 9659, 28, 758},
            {36200, 36349, 34, 2010},
            {37750, 38249, 38, 2570},
            {38250, 38649, 39, 1880},
            {38650, 39649, 40, 2300},
            {39650, 41589, 41, 2496},
            {41590, 43589, 42, 3400},
            {43590, 45589, 43, 3600},
            {66436, 67335, 66, 2110},
            {68586, 68935, 71, 617},
    };

    /** NR bands by downlink range, MHz: band, low, high (first match wins). */
    private static final double[][] NR_DL = {
            {1, 2110, 2170}, {3, 1805, 1880}, {5, 869, 894}, {8, 925, 960}, {28, 758, 803},
            {41, 2496, 2690}, {78, 3300, 3800}, {77, 3300, 4200}, {79, 4400, 5000},
            {258, 24250, 27500}, {257, 26500, 29500},
    };

    private BandTable() {}

    public static int[][] getBandTable() {
        return LTE_DL;
    }

    /** EARFCN → LTE band; 0 when not in the table. */
    public static int bandForEarfcn(int earfcn) {
        for (int[] row : LTE_DL) {
            if (earfcn >= row[0] && earfcn <= row[1]) return row[2];
        }
        return 0;
    }

    /** EARFCN → downlink MHz; 0 when not in the table. */
    public static double earfcnToFrequency(int earfcn) {
        for (int[] row : LTE_DL) {
            if (earfcn >= row[0] && earfcn <= row[1]) return row[3] + 0.1 * (earfcn - row[0]);
        }
        return 0;
    }

    /** Frequency class of a downlink MHz: 1 below 1 GHz (coverage layer), 2 from 1 GHz up, 0 unknown. */
    public static int classifyCarrier(double mhz) {
        if (!(mhz > 0)) return 0;
        return mhz < 1000 ? 1 : 2;
    }

    public static String bandLabel(int band) {
        return band > 0 ? "B" + band : "";
    }

    /** NR-ARFCN → MHz through the global raster; 0 when out of range. */
    public static double nrArfcnToFrequency(int arfcn) {
        if (arfcn < 0) return 0;
        if (arfcn < 600000) return arfcn * 0.005;
        if (arfcn < 2016667) return 3000.0 + (arfcn - 600000) * 0.015;
        if (arfcn <= 3279165) return 24250.08 + (arfcn - 2016667) * 0.06;
        return 0;
    }

    /** Downlink MHz → NR band; 0 when none. */
    public static int frequencyToNrBand(double mhz) {
        for (double[] row : NR_DL) {
            if (mhz >= row[1] && mhz <= row[2]) return (int) row[0];
        }
        return 0;
    }

    public static String nrBandLabel(int band, double mhz) {
        if (band > 0) return "n" + band;
        return mhz > 0 ? String.format(Locale.US, "%.2f MHz", mhz) : "";
    }

    public static int nrBand(int arfcn) {
        return frequencyToNrBand(nrArfcnToFrequency(arfcn));
    }

    public static int nrArfcnToBand(int arfcn) {
        return nrBand(arfcn);
    }

    /** Bandwidth in kHz → "20 MHz" (one decimal when not whole). */
    public static String formatFrequency(int khz) {
        if (khz <= 0) return "";
        if (khz % 1000 == 0) return (khz / 1000) + " MHz";
        return String.format(Locale.US, "%.1f MHz", khz / 1000.0);
    }
}
