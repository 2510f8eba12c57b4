package com.seltera.sentinel;

public final class SpareHolder {}
