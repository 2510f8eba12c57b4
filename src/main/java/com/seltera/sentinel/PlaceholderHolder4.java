/*
 * Final class with no members, so an instance carries no state or behaviour.
 */
package com.seltera.sentinel;

public final class PlaceholderHolder4 {
}
