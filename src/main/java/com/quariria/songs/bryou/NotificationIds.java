package com.quariria.songs.bryou;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh id for each notification or PendingIntent request code.
 */
final class NotificationIds {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
