/*
 * Declares an empty final class that has no fields, constructors or methods of its own.
 */
package com.seltera.sentinel;

public final class EmptyHolder1 {}
