/*
 * Callback contract for a coordinated event type with an optional extras Bundle.
 */
package com.lanvino.common.controller.coordinatedevents;

import android.os.Bundle;

import androidx.annotation.Nullable;

public interface CoordinatedEventListener {
    public void onCoordinatedEvent(CoordinatedEventType event, @Nullable Bundle bundle);
}
