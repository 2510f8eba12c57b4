/*
 * Empty final class with nothing declared inside it.
 */
package com.seltera.sentinel;

public final class EmptyHolderC2 {}
