/*
 * Declares an empty final class with no fields, methods or state.
 */
package com.seltera.sentinel;

public final class EmptyHolderL2 {
}
