package com.lanvino.common.observers;

/**
 * The state of a call's audio or video stream.
 */
public enum EMediaStatus {
    ACTIVE
}
