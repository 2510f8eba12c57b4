/*
 * Declares an empty final class with no members, so it carries no state or behaviour.
 */
package com.seltera.sentinel;

public final class EmptyHolder0 {}
