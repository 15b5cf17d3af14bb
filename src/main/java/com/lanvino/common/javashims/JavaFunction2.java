package com.lanvino.common.javashims;

/**
 * A function of two values (java.util.function.BiFunction is not on every Android version).
 */
@FunctionalInterface
public interface JavaFunction2<T, U, R> {
    R apply(T t, U u);
}
