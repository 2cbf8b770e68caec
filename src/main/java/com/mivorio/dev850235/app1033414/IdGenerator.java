package com.mivorio.dev850235.app1033414;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are distinct within the process, e.g. PendingIntent request codes, so two
 * PendingIntents for the same component never replace each other.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
