/*
 * Plain mutable holder of a code, name and label, defaulting to 0 and empty strings.
 */
package com.seltera.sentinel;

public final class CellInfo5 {
    public int code = 0;
    public String name = "";
    public String label = "";
}
