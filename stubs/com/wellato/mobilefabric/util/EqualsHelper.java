package com.wellato.mobilefabric.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Stand-in for the maker's fabric util library: the common parts of equals and hashCode.
 */
public final class EqualsHelper {

    private EqualsHelper() {
    }

    /**
     * True for the same object, false for null or another class, null when the fields decide.
     */
    public static Boolean preCheckEquals(Object self, Object other) {
        if (self == other) {
            return Boolean.TRUE;
        }
        if (other == null || self.getClass() != other.getClass()) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * The values come in pairs, this object's then the other's; all pairs must be equal.
     */
    public static boolean checkEquals(boolean initial, Object[] pairs) {
        boolean equal = initial;
        for (int i = 0; equal && i < pairs.length; i += 2) {
            equal = Objects.equals(pairs[i], pairs[i + 1]);
        }
        return equal;
    }

    public static int buildHashCode(Object[] values) {
        return Arrays.hashCode(values);
    }
}
