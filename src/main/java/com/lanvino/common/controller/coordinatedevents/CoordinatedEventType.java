package com.lanvino.common.controller.coordinatedevents;

/**
 * Events one part of the app raises for whichever coordinator screen is listening.
 */
public enum CoordinatedEventType {
    COLLAB_PIN_REQUIRED,
    COORDINATED_SUBSCRIPTION_STATE_CHANGED
}
