/*
 * Declares an empty public class with no fields or methods.
 */
package com.seltera.sentinel;

public class ReservedMarkerA
{
}
