/*
 * One piece of version information for the updater: version name, download URL, SHA-256, release
 * note, where it came from (source) and the package size in bytes. Strings are never null.
 */
package com.seltera.sentinel;

class ProbeRecord {
    String name = "";
    String downloadUrl = "";
    String sha256 = "";
    String releaseNote = "";
    String source = "";
    long sizeBytes;
}
