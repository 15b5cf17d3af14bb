package com.lanvino.common.uiframework.coloring;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lanvino.common.util.Log;

/**
 * Colours of the brand: settings hold them as hex text, "AARRGGBB" or "RRGGBB" with an optional
 * leading '#'; these helpers decode them and build state drawables and colour lists from them.
 */
public class Coloring {

    private static final String TAG = "Coloring";

    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] SELECTED = {android.R.attr.state_selected};
    private static final int[] FOCUSED = {android.R.attr.state_focused};
    private static final int[] CHECKED = {android.R.attr.state_checked};
    private static final int[] DISABLED = {-android.R.attr.state_enabled};
    private static final int[] OTHER = {};

    private final Context mContext;

    public Coloring(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Text that is no colour gives transparent.
     */
    @ColorInt
    public static int decodeColor(@Nullable String color) {
        if (color == null) {
            return Color.TRANSPARENT;
        }
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        try {
            long value = Long.parseLong(hex, 16);
            if (hex.length() <= 6) {
                value |= 0xFF000000L;
            }
            return (int) value;
        } catch (NumberFormatException e) {
            Log.w(TAG, "Not a colour: " + color);
            return Color.TRANSPARENT;
        }
    }

    /**
     * Black or white, whichever reads better on the colour; a mostly transparent colour counts
     * as the light background beneath it.
     */
    @ColorInt
    public static int getContrastColor(@ColorInt int color) {
        if (Color.alpha(color) < 0x80) {
            return Color.BLACK;
        }
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.6 ? Color.BLACK : Color.WHITE;
    }

    /**
     * A background of the normal colour that turns to the pressed colour when pressed, selected,
     * focused or checked.
     */
    @NonNull
    public static Drawable createBackgroundDrawable(@ColorInt int normalColor, @ColorInt int pressedColor) {
        return createBackgroundDrawable(normalColor, pressedColor, null);
    }

    @NonNull
    public static Drawable createBackgroundDrawable(@ColorInt int normalColor, @ColorInt int pressedColor, @Nullable Rect bounds) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(PRESSED, new ColorDrawable(pressedColor));
        drawable.addState(SELECTED, new ColorDrawable(pressedColor));
        drawable.addState(FOCUSED, new ColorDrawable(pressedColor));
        drawable.addState(CHECKED, new ColorDrawable(pressedColor));
        drawable.addState(OTHER, new ColorDrawable(normalColor));
        if (bounds != null) {
            drawable.setBounds(bounds);
        }
        return drawable;
    }

    /**
     * The foreground colour normally; the background colour's contrast when pressed or selected
     * (the view then shows the foreground colour behind it); half transparent when disabled.
     */
    @NonNull
    public static ColorStateList createContrastStateColors(@ColorInt int foregroundColor, @ColorInt int backgroundColor) {
        int active = getContrastColor(foregroundColor);
        int disabled = (foregroundColor & 0x00FFFFFF) | 0x80000000;
        return new ColorStateList(
                new int[][]{DISABLED, PRESSED, SELECTED, OTHER},
                new int[]{disabled, active, active, foregroundColor});
    }

    /**
     * The drawable tinted with the foreground colour, turning to the background's contrast when
     * pressed.
     */
    @Nullable
    public Drawable createContrastStateDrawable(@ColorInt int foregroundColor, @ColorInt int backgroundColor, @Nullable Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(tinted, createContrastStateColors(foregroundColor, backgroundColor));
        return tinted;
    }

    /**
     * A copy of the drawable resource tinted with the colour.
     */
    @Nullable
    public Drawable colorDrawable(@DrawableRes int drawableId, @ColorInt int color) {
        Drawable drawable = ContextCompat.getDrawable(mContext, drawableId);
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }
}
