/*
 * Holds one network reading as mutable public fields, with subscriptionId defaulting to -1 and
 * simSlot to 1.
 */
package com.seltera.sentinel;

import java.util.LinkedHashSet;

public final class NetworkSnapshot
{
    public long timestamp;

    public int subscriptionId = -1;

    public int simSlot = 1;

    public String carrierName = "";

    public int generation; // 1 为 4G，其余为 5G
    public int bandIndex;
    public int signalLevel;
    public final LinkedHashSet cellIds = new LinkedHashSet<>(); // 去重的小区集合

    public int getCellIdCount()
    {
        return cellIds.size();
    }

    public String getGenerationLabel()
    {
        // A snapshot whose generation was never set keeps the default 0 and is labelled 5G.
        if (generation == 1)
        {
            return "4G";
        }
        return "5G";
    }
}
