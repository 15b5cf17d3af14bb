/*
 * Recolors a floating action button: the background tint comes from the inherited background key,
 * and the icon is rebuilt in that color's contrast.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FloatingActionButtonCustomizer extends AbstractCustomizer
{
    private static final String TAG = FloatingActionButtonCustomizer.class.getSimpleName();

    private ISettingsReader<ESetting> mSettings;
    private Coloring mColoring;

    public FloatingActionButtonCustomizer(@NonNull final ISettingsReader<ESetting> settings
            , Coloring coloring)
    {
        mSettings = settings;
        mColoring = coloring;
    }

    @SuppressLint("NewApi")
    @Override
    public void applyChanges()
    {
        if(null == mTarget)
        {
            Log.e(TAG, "Target should be set prior to this call");
            return;
        }

        // This throws ClassCastException if the target is not a FloatingActionButton.
        FloatingActionButton btn = (FloatingActionButton)mTarget;

        int bgColor = Coloring.decodeColor(mSettings.getStr(mBackgroundColor));
        int fgColor = Coloring.getContrastColor(bgColor);
        // The current icon is read here, before setImageDrawable replaces it; this step needs the
        // Coloring instance, unlike the static helpers.
        Drawable drawable = mColoring.createContrastStateDrawable(fgColor, bgColor, btn.getDrawable());

        // valueOf builds a single-color tint list, so the background keeps the same color in every
        // state.
        btn.setBackgroundTintList(ColorStateList.valueOf(bgColor));
        btn.setImageDrawable(drawable);
    }
}
