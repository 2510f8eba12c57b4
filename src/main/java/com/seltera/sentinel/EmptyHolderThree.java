/*
 * Declares an empty final class with no members.
 */
package com.seltera.sentinel;

public final class EmptyHolderThree {}
