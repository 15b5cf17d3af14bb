package com.lanvino.common.javashims;

/**
 * A callback that takes one value (java.util.function.Consumer is not on every Android version).
 */
@FunctionalInterface
public interface JavaConsumer<T> {
    void accept(T t);
}
