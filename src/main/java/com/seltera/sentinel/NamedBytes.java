/*
 * One picked screenshot: its display name and its compressed JPEG bytes.
 */
package com.seltera.sentinel;

class NamedBytes {
    String name;
    byte[] data;
}
