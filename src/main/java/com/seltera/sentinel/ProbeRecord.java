/*
 * One piece of version information for the updater: version name, download URL (status), SHA-256
 * (note), release note (address), where it came from (source) and the package size in bytes
 * (timestamp). Strings are never null.
 */
package com.seltera.sentinel;

class ProbeRecord {
    String name = "";
    String status = "";
    String note = "";
    String address = "";
    String source = "";
    long timestamp;
}
