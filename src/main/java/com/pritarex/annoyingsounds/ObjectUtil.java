package com.pritarex.annoyingsounds;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    /**
     * equals that allows null on either side; two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
