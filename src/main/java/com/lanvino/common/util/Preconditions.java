/*
 * Static checks that throw IllegalArgumentException, IllegalStateException or NullPointerException
 * when the condition fails.
 */
package com.lanvino.common.util;

/**
 * Argument and state checks that throw with the given message.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        // String.valueOf lets a null message through as the text "null".
        if (!expression) throw new IllegalArgumentException(String.valueOf(errorMessage));
    }

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) throw new IllegalStateException(String.valueOf(errorMessage));
    }

    /**
     * Returns the reference so the check can sit inside an assignment.
     */
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) throw new NullPointerException(String.valueOf(errorMessage));
        return reference;
    }
}
