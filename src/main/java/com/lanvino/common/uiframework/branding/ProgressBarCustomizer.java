/*
 * Tints progress bars with the inherited foreground setting; the static colorize helper does the
 * work and can be called directly with any color.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class ProgressBarCustomizer extends AbstractCustomizer
{
    private static final String LOG_TAG = ProgressBarCustomizer.class.getSimpleName();

    private ISettingsReader<ESetting> mSettings;

    public ProgressBarCustomizer(@NonNull final ISettingsReader<ESetting> settings)
    {
        mSettings = settings;
    }

    @SuppressLint("NewApi")
    @Override
    public void applyChanges()
    {
        // If setTarget has not been called, this logs and returns.
        if(null == mTarget) {
            Log.e(LOG_TAG, "Target should be set prior to this call");
            return;
        }
        final ProgressBar progressBar = (ProgressBar)mTarget;

        colorize(progressBar, Coloring.decodeColor(mSettings.getStr(mForegroundColor)));
    }

    /**
     * SRC_IN keeps each drawable's shape and alpha but replaces its color, and absent drawables
     * are skipped. For example, a half-transparent track pixel stays half-transparent in the new
     * color.
     */
    public static void colorize(ProgressBar progressBar, @ColorInt int color)
    {
        if (progressBar.getProgressDrawable() != null) {
            progressBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        if (progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        // Only a SeekBar has a thumb, so a plain ProgressBar skips this step.
        if(progressBar instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) progressBar;
            if(seekBar.getThumb() != null) {
                seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
