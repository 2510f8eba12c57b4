/*
 * Mutable pair: a display label, empty by default, and a long.
 */
package com.seltera.sentinel;

public class LabeledValue {

    public String label = "";
    public long value;
}
