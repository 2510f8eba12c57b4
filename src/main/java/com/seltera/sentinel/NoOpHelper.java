/*
 * Offers one static method with an empty body, so calling it has no effect.
 */
package com.seltera.sentinel;

public final class NoOpHelper {
    public static void doNothing() {
    }
}
