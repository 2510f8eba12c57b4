/*
 * Empty final class with no members or behaviour.
 */
package com.seltera.sentinel;

public final class NetworkUsageHolder {
}
