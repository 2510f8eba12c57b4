package com.seltera.sentinel;

/** 空占位类，无成员。 */
public final class ReservedMarker {
}
