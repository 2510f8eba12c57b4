/*
 * Declares an empty final class that holds no members or code.
 */
package com.seltera.sentinel;

public final class EmptyHolderOne2 {
}
