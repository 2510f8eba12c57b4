/*
 * Result of matching a serving cell to an imported site (ActiveSession.siteFor).
 */
package com.seltera.sentinel;

public class SiteResult {
    public SiteInfo site;
    public String message;
    public boolean loaded;

    public boolean hasSite() {
        return site != null;
    }

    public boolean isMatch() {
        return hasSite();
    }
}
