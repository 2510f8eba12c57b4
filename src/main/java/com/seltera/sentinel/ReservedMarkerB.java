/*
 * Declares a final empty class that cannot be subclassed and carries no members.
 */
package com.seltera.sentinel;

public final class ReservedMarkerB
{
}
