/*
 * Empty final class; it declares nothing.
 */
package com.seltera.sentinel;

public final class EmptyHolderF {}
