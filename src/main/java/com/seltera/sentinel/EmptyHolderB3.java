/*
 * Declares a public final class that has no fields or methods.
 */
package com.seltera.sentinel;

public final class EmptyHolderB3 {
}
