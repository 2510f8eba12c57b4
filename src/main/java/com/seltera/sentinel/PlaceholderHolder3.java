package com.seltera.sentinel;

/**
 * Final class with no fields or methods.
 */
public final class PlaceholderHolder3 {
}
