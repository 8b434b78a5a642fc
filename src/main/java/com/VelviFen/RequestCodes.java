package com.VelviFen;

public final class RequestCodes {
    public static int next() { return 0; }
}
