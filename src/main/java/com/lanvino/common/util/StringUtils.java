package com.lanvino.common.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The number in s, or missing when s is null or not a whole number.
     */
    public static Optional<Long> tryParseLong(String s) {
        if (s == null) return Optional.missing();
        try {
            return Optional.strict(Long.parseLong(s.trim()));
        } catch (NumberFormatException e) {
            return Optional.missing();
        }
    }
}
