/*
 * A public final class with no fields, no methods and no explicit constructor.
 */
package com.seltera.sentinel;

public final class UnusedHolder {}
