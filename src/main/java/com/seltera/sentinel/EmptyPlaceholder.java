/*
 * Declares an empty final class with no fields, methods or behaviour.
 */
package com.seltera.sentinel;

public final class EmptyPlaceholder {}
