/*
 * Orders CellInfo3 entries newest first by firstSeen and breaks ties by ascending key; for
 * example, firstSeen 200 sorts before 100.
 */
package com.seltera.sentinel;

import java.util.Comparator;

/**
 * 按 firstSeen 降序，相同时按 key 排序。
 */
class TimedEntryComparator implements Comparator
{

TimedEntryComparator()
{
}

    public int compareRecords(CellInfo3 entryA, CellInfo3 entryB)
    {
        if (entryA.firstSeen != entryB.firstSeen)
        {
            return Long.compare(entryB.firstSeen, entryA.firstSeen); // 降序：新→旧
        }
        return entryA.key.compareTo(entryB.key);
    }
@Override
public int compare(Object o, Object o1)
{
return compareRecords((CellInfo3) o, (CellInfo3) o1);
}
}
