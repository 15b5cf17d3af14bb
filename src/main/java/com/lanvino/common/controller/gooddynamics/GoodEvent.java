/*
 * A value object pairing the kind of event the device management library raised with the result it
 * carried, both fixed at construction and never null. Any type can be paired with any code.
 */
package com.lanvino.common.controller.gooddynamics;

import androidx.annotation.NonNull;

/** An event of the mobile device management library. */
public class GoodEvent {

    public enum EGoodEventType {
        Authorization,
        Lock,
        Wipe,
        Error
    }

    public enum EGoodResultCode {
        SUCCESS,
        ERROR_IDLE_LOCKOUT,
        ERROR_REMOTE_LOCKOUT,
        ERROR_OTHER
    }

    @NonNull private final EGoodEventType mType;
    @NonNull private final EGoodResultCode mCode;

    public GoodEvent(@NonNull EGoodEventType type, @NonNull EGoodResultCode code) {
        mType = type;
        mCode = code;
    }

    @NonNull
    public EGoodEventType getType() {
        return mType;
    }

    @NonNull
    public EGoodResultCode getCode() {
        return mCode;
    }
}
