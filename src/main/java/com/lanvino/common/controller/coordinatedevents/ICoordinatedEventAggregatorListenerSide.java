package com.lanvino.common.controller.coordinatedevents;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One coordinator listens at a time: setting a listener replaces the one before.
 */
public interface ICoordinatedEventAggregatorListenerSide {
    void setCoordinatedEventListener(@NonNull CoordinatedEventListener listener);

    /** Removes the listener only if it is the current one. */
    void removeCoordinatedEventListener(@Nullable CoordinatedEventListener listener);
}
