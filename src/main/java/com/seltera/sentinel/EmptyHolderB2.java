/*
 * Empty final class that declares no members or behavior.
 */
package com.seltera.sentinel;

public final class EmptyHolderB2 {}
