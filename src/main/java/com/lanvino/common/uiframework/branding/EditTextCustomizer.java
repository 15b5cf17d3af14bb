/*
 * Colors an EditText's background, text and touch feedback from the inherited setting keys, the
 * inverse flag and the numeric tag. Tags 5, 9 and 13 take special branches: they keep a non-zero
 * base color and may swap in brand or phone colors, and tag 5 gets a plain text color instead of a
 * state list.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class EditTextCustomizer extends AbstractCustomizer
{
    private ISettingsReader<ESetting> mSettings;
    private static final String LOG_TAG = EditTextCustomizer.class.getSimpleName();

    public EditTextCustomizer(@NonNull final ISettingsReader<ESetting> settings)
    {
        this.mSettings = settings;
    }

    @SuppressLint("NewApi")
    @Override
    public void applyChanges()
    {
        if(null == mTarget)
        {
            Log.e(LOG_TAG, "Target should be set prior to this call");
            return;
        }
        // A missing background key yields 0, which is fully transparent.
        int bgColor = mBackgroundColor == null ?
                0 : Coloring.decodeColor(mSettings.getStr(mBackgroundColor));

        int fgColor;
        // Inverse mode derives the text color from the background's contrast before the background
        // is changed; for tags other than 5 and 9, the background then becomes the brand default.
        if (mIsInverse)
        {
            fgColor = Coloring.getContrastColor(bgColor);
            if ( ! (mTag == 5 || mTag == 9) )
            {
                bgColor = Coloring.decodeColor
                        (mSettings.getStr(ESetting.ColorBrandDefault));
            }
        }
        else if (mTag == 13)
        {
            fgColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneNumberText));
        }
        else
        {
            fgColor = mForegroundColor == null ?
                    Color.BLACK : Coloring.decodeColor(mSettings.getStr(mForegroundColor));
        }

        // only these tags keep their own color in the normal state
        int baseColor = 0;
        if (mTag == 5 || mTag == 9 || mTag == 13)
        {
            baseColor = bgColor;
        }

        // This runs after baseColor is captured, so for tag 9 the base stays the setting color
        // while the second color becomes the brand default; inverse tag 9 therefore has text
        // contrasting the setting color, drawn over that base.
        if (mTag == 9)
        {
            bgColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
        }
        else if (mTag == 13)
        {
            bgColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection));
        }

        // The old background's bounds are passed on, or null when the view has no background.
        final Drawable drawable = Coloring.createBackgroundDrawable(baseColor, bgColor
                , mTarget.getBackground() != null ? mTarget.getBackground().getBounds(): null);
        mTarget.setBackground(drawable);
        if (mTag == 5) {
            if (mIsInverse)
            {
                ((EditText) mTarget).setTextColor(Coloring.getContrastColor(bgColor));
            }else
            {
                ((EditText) mTarget).setTextColor(fgColor);
            }
        } else {
            ((EditText) mTarget).setTextColor(Coloring.createContrastStateColors(fgColor, bgColor));
        }

        // setOnTouchListener replaces any listener already on the view, so repeated calls keep
        // only the latest one.
        mTarget.setOnTouchListener(new ColoringTouchListener((EditText) mTarget, fgColor, bgColor));

    }


}
