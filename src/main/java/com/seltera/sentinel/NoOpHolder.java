/*
 * Final class with no members; it carries no state or behavior.
 */
package com.seltera.sentinel;

public final class NoOpHolder {
}
