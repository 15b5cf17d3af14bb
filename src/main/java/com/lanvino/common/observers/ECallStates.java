package com.lanvino.common.observers;

/**
 * The states a call goes through.
 */
public enum ECallStates {
    STATE_NULL,
    STATE_CALLING,
    STATE_INCOMING,
    STATE_EARLY,
    STATE_CONNECTING,
    STATE_CONFIRMED,
    STATE_ON_HOLD,
    STATE_DISCONNECTED
}
