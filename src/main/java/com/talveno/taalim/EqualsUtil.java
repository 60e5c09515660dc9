/*
 * Two nulls count as equal and a null never equals a non-null; otherwise a's own equals decides.
 */
package com.talveno.taalim;

/**
 * Null-safe comparison of field values.
 */
public class EqualsUtil {
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
