/*
 * Empty package-private class with no fields, methods or behavior.
 */
package com.seltera.sentinel;

class EmptyHolder {}
