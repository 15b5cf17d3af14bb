/*
 * Keeps a synchronized list of weak references to observers and hands each notification to a copy
 * taken under the lock. Attaching skips null and already present observers; detaching and
 * snapshotting both prune references whose observers were collected. Notification runs outside the
 * lock, so an action may attach or detach observers without blocking on this object.
 */
package com.lanvino.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Thread-safe list of weakly held observers. Notification runs on the caller's thread over a copy
 * of the list, so observers may attach or detach while being notified.
 */
public class SyncObservableDelegate<T> implements IObservable<T> {

    private final List<WeakReference<T>> mObservers = new ArrayList<>();

    @Override
    public synchronized void attachWeakObserver(T observer) {
        // The identity check goes through indexOf, which reads the list without its own lock and
        // relies on the lock this method already holds.
        if (observer == null || indexOf(observer) >= 0) return;
        mObservers.add(new WeakReference<>(observer));
    }

    @Override
    public synchronized void detachObserver(T observer) {
        Iterator<WeakReference<T>> it = mObservers.iterator();
        while (it.hasNext()) {
            T o = it.next().get();
            if (o == null || o == observer) it.remove();
        }
    }

    public void notifyObservers(INotificationAction<T> action) {
        for (T observer : snapshot()) {
            action.execute(observer);
        }
    }

    /**
     * Notifies only the first attached observer of each class.
     */
    public void notifyObserverUniqueClass(INotificationAction<T> action) {
        // Keyed by runtime class: with observers A1, B1 and A2 of classes A and B, attached in
        // that order, only A1 and B1 run.
        Set<Class<?>> notified = new HashSet<>();
        for (T observer : snapshot()) {
            if (notified.add(observer.getClass())) {
                action.execute(observer);
            }
        }
    }

    private int indexOf(T observer) {
        for (int i = 0; i < mObservers.size(); i++) {
            if (mObservers.get(i).get() == observer) return i;
        }
        return -1;
    }

    private synchronized List<T> snapshot() {
        List<T> list = new ArrayList<>(mObservers.size());
        Iterator<WeakReference<T>> it = mObservers.iterator();
        while (it.hasNext()) {
            T o = it.next().get();
            if (o == null) it.remove();
            else list.add(o);
        }
        return list;
    }
}
