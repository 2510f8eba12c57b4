/*
 * Empty final class without fields or methods.
 */
package com.seltera.sentinel;

public final class EmptyHolderH {}
