/*
 * Hands out increasing codes from 1000; the atomic counter keeps callers on different threads from
 * getting the same one.
 */
package com.talveno.taalim;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent a request code of its own.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
