/*
 * Final public class with no fields, methods or declared constructors, so instances hold no state
 * and do nothing.
 */
package com.seltera.sentinel;

public final class UnusedHolder2 {
}
