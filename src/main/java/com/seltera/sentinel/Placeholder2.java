package com.seltera.sentinel;

// 空的占位类
public final class Placeholder2 {
}
