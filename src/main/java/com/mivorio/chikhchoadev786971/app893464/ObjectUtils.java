/*
 * Static helper for comparing two objects when either one may be null.
 */
package com.mivorio.chikhchoadev786971.app893464;

final class ObjectUtils {
    private ObjectUtils() {
    }

    // True when both are null or equal
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
