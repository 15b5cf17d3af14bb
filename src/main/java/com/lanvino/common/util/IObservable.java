package com.lanvino.common.util;

/**
 * Something observers attach to. Observers are held weakly: the attacher keeps its own reference.
 */
public interface IObservable<T> {
    void attachWeakObserver(T observer);

    void detachObserver(T observer);
}
