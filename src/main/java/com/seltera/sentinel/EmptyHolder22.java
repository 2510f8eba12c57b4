/*
 * Declares an empty final class; it cannot be subclassed and holds no data.
 */
package com.seltera.sentinel;

public final class EmptyHolder22 {}
