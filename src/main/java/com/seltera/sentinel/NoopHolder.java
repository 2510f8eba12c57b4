package com.seltera.sentinel;

/**
 * Empty final class with no fields or methods, so it holds no state.
 */
public final class NoopHolder {
}
