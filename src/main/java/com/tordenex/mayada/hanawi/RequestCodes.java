package com.tordenex.mayada.hanawi;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {

    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A request code that no earlier call returned in this process.
     */
    static int nextCode() {
        return next.getAndIncrement();
    }
}
