/*
 * Declares an empty final class with no fields or methods.
 */
package com.seltera.sentinel;

public final class SpareHolderBeta {}
