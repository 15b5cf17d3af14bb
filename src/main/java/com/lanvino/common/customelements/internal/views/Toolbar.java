package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The toolbar of the screens' layouts: the appcompat Toolbar under the project's own name, so the
 * customizers find it.
 */
public class Toolbar extends androidx.appcompat.widget.Toolbar {

    public Toolbar(@NonNull Context context) {
        super(context);
    }

    public Toolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
