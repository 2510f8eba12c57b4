/*
 * Mutable record of a label, a millisecond timestamp and a start/end index pair; both indexes hold
 * -1 until they are set.
 */
package com.seltera.sentinel;

public final class FileRecord {
  public String label = "";
  public long timestampMs;
  public int startIndex = -1;
  public int endIndex = -1;
}
