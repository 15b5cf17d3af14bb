package com.lanvino.common.uiframework.activities;

/**
 * Where the activity hosting a ScreenManager is in its lifecycle, in lifecycle order.
 */
public enum EActivityState {
    NONE,
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED
}
