/*
 * Declares an empty package-private class with no members.
 */
package com.seltera.sentinel;

class SpareHolderEpsilon {}
