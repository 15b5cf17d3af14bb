/*
 * The side that raises events; data may be null and is passed on as given.
 */
package com.lanvino.common.controller.coordinatedevents;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ICoordinatedEventAggregatorPublishSide {
    void publishCoordinatedEvent(@NonNull CoordinatedEventType type, @Nullable Bundle data);
}
