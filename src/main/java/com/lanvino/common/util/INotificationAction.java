package com.lanvino.common.util;

/**
 * What is done to each observer when an observable notifies.
 */
public interface INotificationAction<T> {
    void execute(T observer);
}
