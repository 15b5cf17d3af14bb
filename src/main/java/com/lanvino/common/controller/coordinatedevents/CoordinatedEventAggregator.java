/*
 * Passes events from publishers to a single listener and calls it only on the main thread.
 * Publishing and setting or removing the listener all lock the aggregator, and the posted delivery
 * takes the same lock to read the current listener. An event therefore either reaches a listener
 * or waits in the pending queue, which setting a listener drains in arrival order.
 */
package com.lanvino.common.controller.coordinatedevents;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Hands published events to the current listener on the main thread. Events published while no
 * listener is set wait, in order, for the next one.
 */
public class CoordinatedEventAggregator implements ICoordinatedEventAggregatorListenerSide, ICoordinatedEventAggregatorPublishSide {

    private static final class Event {
        final CoordinatedEventType type;
        final Bundle data;

        Event(CoordinatedEventType type, Bundle data) {
            this.type = type;
            this.data = data;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled by publish when no listener is set, and by a posted delivery that finds the listener
     * gone.
     */
    private final Queue<Event> mPending = new ArrayDeque<>();
    @Nullable
    private CoordinatedEventListener mListener;

    @Override
    public synchronized void setCoordinatedEventListener(@NonNull CoordinatedEventListener listener) {
        mListener = listener;
        while (!mPending.isEmpty()) {
            deliver(listener, mPending.poll());
        }
    }

    @Override
    public synchronized void removeCoordinatedEventListener(@Nullable CoordinatedEventListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    @Override
    public synchronized void publishCoordinatedEvent(@NonNull CoordinatedEventType type, @Nullable Bundle data) {
        Event event = new Event(type, data);
        if (mListener == null) {
            mPending.add(event);
        } else {
            deliver(mListener, event);
        }
    }

    private void deliver(CoordinatedEventListener listener, Event event) {
        // The listener is read again when the post runs, so an event for a removed listener goes
        // back to the queue. The callback runs outside the lock.
        mHandler.post(() -> {
            CoordinatedEventListener target;
            synchronized (CoordinatedEventAggregator.this) {
                target = mListener;
                if (target == null) {
                    mPending.add(event);
                    return;
                }
            }
            target.onCoordinatedEvent(event.type, event.data);
        });
    }
}
