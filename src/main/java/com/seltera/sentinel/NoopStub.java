/*
 * Empty final class with no fields or methods, so it holds no state.
 */
package com.seltera.sentinel;

public final class NoopStub {
}
