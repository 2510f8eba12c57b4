/*
 * Empty final class with no members at all.
 */
package com.seltera.sentinel;

public final class EmptyHolderG {}
