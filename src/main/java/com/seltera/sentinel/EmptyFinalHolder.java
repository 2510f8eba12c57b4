/*
 * Empty final class with no members, holding no state or behavior.
 */
package com.seltera.sentinel;

public final class EmptyFinalHolder {}
