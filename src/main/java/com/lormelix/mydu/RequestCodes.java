package com.lormelix.mydu;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each code is new, so a PendingIntent never picks up the
 * extras of an earlier one; the count starts from the clock, so codes from an earlier run of the
 * app do not come back.
 */
public final class RequestCodes {

    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private RequestCodes() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
