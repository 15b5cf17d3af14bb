package com.lanvino.common.javashims;

/**
 * Supplies a value on demand (java.util.function.Supplier is not on every Android version).
 */
@FunctionalInterface
public interface JavaSupplier<T> {
    T get();
}
