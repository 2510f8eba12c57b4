/*
 * Mutable holder of a count, a set of seen keys, an entry list and a label.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ScanBucket {
    int count;
    final Set seenKeys = new HashSet();
    final List entries = new ArrayList();
    String label = "";
}
