/*
 * Empty final class with no fields, constructors or methods.
 */
package com.seltera.sentinel;

public final class EmptyHolderTwo {}
