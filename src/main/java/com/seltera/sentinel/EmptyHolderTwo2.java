/*
 * Declares an empty final class; it has no fields or methods.
 */
package com.seltera.sentinel;

public final class EmptyHolderTwo2 {
}
