package com.lanvino.common.util;

import androidx.annotation.NonNull;

/** An error to show the user: a code and a readable description. */
public class BriaError {

    private final int mCode;
    @NonNull private final String mDescription;

    public BriaError(int code, @NonNull String description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    @NonNull
    @Override
    public String toString() {
        return "BriaError{" + mCode + ", " + mDescription + "}";
    }
}
