package com.lanvino.common.uiframework.branding;

import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

/**
 * Colours a TextView or Button: the background from its key, the text from its key, or, inverse,
 * the contrast of the background. Tag 9 is a borderless button: the text colour turns to its
 * contrast when pressed.
 */
public class TextViewCustomizer extends AbstractCustomizer
{
    private static final String TAG = TextViewCustomizer.class.getSimpleName();

    private ISettingsReader<ESetting> mSettings;

    public TextViewCustomizer(@NonNull final ISettingsReader<ESetting> settings)
    {
        this.mSettings = settings;
    }

    @Override
    public void applyChanges()
    {
        if(!(mTarget instanceof TextView)) {
            Log.e(TAG, "Target should be set prior to this call");
            return;
        }
        final TextView target = (TextView) mTarget;

        Integer bgColor = null;
        if (mBackgroundColor != null) {
            bgColor = Coloring.decodeColor(mSettings.getStr(mBackgroundColor));
            target.setBackground(Coloring.createBackgroundDrawable(bgColor, Coloring.getContrastColor(bgColor)));
        }

        Integer fgColor = null;
        if (mIsInverse && bgColor != null) {
            fgColor = Coloring.getContrastColor(bgColor);
        } else if (mForegroundColor != null) {
            fgColor = Coloring.decodeColor(mSettings.getStr(mForegroundColor));
        }
        if (fgColor == null) {
            return;
        }
        if (mTag == 9) {
            target.setTextColor(Coloring.createContrastStateColors(fgColor, bgColor == null ? fgColor : bgColor));
        } else {
            target.setTextColor(fgColor);
        }
    }
}
