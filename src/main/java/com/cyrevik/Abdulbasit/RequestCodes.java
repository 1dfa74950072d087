/*
 * Hands out distinct, increasing request codes from one shared atomic counter; the first call
 * returns 1001.
 */
package com.cyrevik.Abdulbasit;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {}

    public static int next() {
        return counter.incrementAndGet();
    }
}
