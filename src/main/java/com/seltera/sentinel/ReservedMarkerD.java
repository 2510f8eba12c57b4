/*
 * Final public class with no members, so instances carry no state.
 */
package com.seltera.sentinel;

public final class ReservedMarkerD
{
}
