/*
 * A dial-pad key button whose setContentColor paints its text and its compound drawables in a
 * single colour.
 */
package com.lanvino.common.customelements.internal.views.buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.widget.TextViewCompat;

/**
 * A key of the dial pad: its digit and letters, and any icon, drawn in one content colour.
 */
public class DialerButton extends AppCompatButton {

    public DialerButton(@NonNull Context context) {
        super(context);
    }

    public DialerButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DialerButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setContentColor(@ColorInt int color) {
        setTextColor(color);
        // A single-colour state list gives every state the same tint, so the icons match the text
        // and pressed or disabled states show no colour change from this call.
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(color));
    }
}
