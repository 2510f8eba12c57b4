/*
 * Declares a public final class with no fields or methods.
 */
package com.seltera.sentinel;

public final class EmptyHolder4{
}
