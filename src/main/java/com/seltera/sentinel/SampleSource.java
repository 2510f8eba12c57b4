/*
 * Which card's recorded samples a call diagnosis used (the SampleLoader session key and label).
 */
package com.seltera.sentinel;

public final class SampleSource {
    public String key = "";
    public String label = "";
    public int count;
}
