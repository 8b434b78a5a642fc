package com.VelviFen;

import java.util.concurrent.atomic.AtomicInteger;

/** PendingIntent request codes: a new one on each call, so no two PendingIntents share extras. */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
