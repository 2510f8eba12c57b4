/*
 * Public final class with no members; it declares nothing to use.
 */
package com.seltera.sentinel;

public final class FormatConstantsHolder {}
