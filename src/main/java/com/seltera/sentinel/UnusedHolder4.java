/*
 * Declares an empty final class that carries no state or behaviour.
 */
package com.seltera.sentinel;

public final class UnusedHolder4 {}
