/*
 * A process-wide atomic counter, so concurrent callers never get the same value; the first call
 * returns 1.
 */
package com.EvroFen.Femea.de.Curio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ on every call within the process, so PendingIntents that
 * differ only in their extras are not matched as the same one.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
