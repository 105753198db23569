package com.wellato.api.util;

/**
 * Stand-in for the maker's util library: null-safe string and number helpers.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    public static int asInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String removeFSlashFromEnd(String value) {
        return value != null && value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
