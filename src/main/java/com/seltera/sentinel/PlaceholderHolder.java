/*
 * Declares an empty final class with no members or behaviour.
 */
package com.seltera.sentinel;

public final class PlaceholderHolder {}
