package com.lanvino.common.uiframework.presenters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One event from a presenter to its screen: its type and an optional payload.
 */
public class PresenterEvent {

    private final IPresenterEventTypeEnum mType;
    private final Object mData;

    public PresenterEvent(@NonNull IPresenterEventTypeEnum type, @Nullable Object data) {
        mType = type;
        mData = data;
    }

    @NonNull
    public IPresenterEventTypeEnum getType() {
        return mType;
    }

    @Nullable
    public Object getData() {
        return mData;
    }

    @NonNull
    @Override
    public String toString() {
        return "PresenterEvent{" + mType + ", " + mData + "}";
    }
}
