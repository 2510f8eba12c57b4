/*
 * Final class with no fields or methods, so instances carry nothing.
 */
package com.seltera.sentinel;

public final class EmptyConfig {
}
