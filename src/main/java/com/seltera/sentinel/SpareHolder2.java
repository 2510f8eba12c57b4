/*
 * Final class declaring no fields, methods or constructors of its own.
 */
package com.seltera.sentinel;

public final class SpareHolder2 {
}
