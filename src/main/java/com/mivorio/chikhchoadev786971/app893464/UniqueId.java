/*
 * Hands out ids from one process-wide atomic counter, so concurrent calls get distinct values; the
 * first id is 1.
 */
package com.mivorio.chikhchoadev786971.app893464;

import java.util.concurrent.atomic.AtomicInteger;

final class UniqueId {
    private static final AtomicInteger lastId = new AtomicInteger();

    private UniqueId() {
    }

    // A new id for each call in this process
    static int next() {
        return lastId.incrementAndGet();
    }
}
