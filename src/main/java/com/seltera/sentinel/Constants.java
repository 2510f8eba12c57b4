/*
 * Final class with no fields or methods, so it holds no constants.
 */
package com.seltera.sentinel;

public final class Constants {}
