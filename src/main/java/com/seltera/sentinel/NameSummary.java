/*
 * Most frequent cell-name prefix of one site id, the number of distinct prefixes and the others
 * (ActiveSession.nameSummary).
 */
package com.seltera.sentinel;

public class NameSummary {
    public final String name;
    public final int nameCount;
    public final String otherNames;

    public NameSummary(String name, int nameCount, String otherNames) {
        this.name = name;
        this.nameCount = nameCount;
        this.otherNames = otherNames;
    }
}
