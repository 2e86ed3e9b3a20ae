/*
 * Compares two references with equals and treats two nulls as equal.
 */
package com.quariria.songs.bryou;

/**
 * Null-safe comparison helpers.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
