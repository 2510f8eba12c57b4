/*
 * Mutable holder pairing a note and a numeric value with a SiteInfo source and an item list.
 */
package com.seltera.sentinel;

import java.util.ArrayList;
import java.util.List;

public class MeasureRecord {

    public String note = "";
    public double value;
    public SiteInfo source;
    public final List items = new ArrayList();
}
