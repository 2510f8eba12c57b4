/*
 * Empty final class holding no state and no methods.
 */
package com.seltera.sentinel;

public final class EmptyHolderE {}
