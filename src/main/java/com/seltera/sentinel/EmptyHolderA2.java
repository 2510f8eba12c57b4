/*
 * Empty final class with no members, fields or behavior.
 */
package com.seltera.sentinel;

public final class EmptyHolderA2 {}
