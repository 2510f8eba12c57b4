/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.seltera.sentinel;

public final class Placeholder {}
