/*
 * Colours one ImageView from brand settings. The setters inherited from AbstractCustomizer must
 * run before applyChanges. applyChanges decodes the background key's colour and applies it. It
 * then picks a foreground colour and passes both colours, with the view's current image, to
 * Coloring to build the tinted drawable.
 */
package com.lanvino.common.uiframework.branding;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

/**
 * Colours an ImageView: the background from its key, the image tinted from its key or, inverse,
 * with the contrast of the background.
 */
public class ImageViewCustomizer extends AbstractCustomizer
{
    private static final String TAG = ImageViewCustomizer.class.getSimpleName();

    private ISettingsReader<ESetting> mSettings;
    private Coloring mColoring;

    public ImageViewCustomizer(@NonNull final ISettingsReader<ESetting> settings, @NonNull final Coloring coloring)
    {
        mSettings = settings;
        mColoring = coloring;
    }

    @Override
    public void applyChanges()
    {
        // The instanceof test also catches a target that was never set (null), so nothing is
        // coloured then.
        if(!(mTarget instanceof ImageView)) {
            Log.e(TAG, "Target should be set prior to this call");
            return;
        }
        final ImageView target = (ImageView) mTarget;

        // With no background key, bgColor stays 0 and the background is left alone, but inverse
        // mode still takes the contrast of 0.
        final int bgColor = mBackgroundColor == null ?
                0 : Coloring.decodeColor(mSettings.getStr(mBackgroundColor));
        if (mBackgroundColor != null) {
            target.setBackgroundColor(bgColor);
        }

        final int fgColor;
        if (mIsInverse) {
            fgColor = Coloring.getContrastColor(bgColor);
        } else if (mForegroundColor != null) {
            fgColor = Coloring.decodeColor(mSettings.getStr(mForegroundColor));
        } else {
            // Neither inverse nor a foreground key: only the background is applied and the image
            // stays untinted.
            return;
        }
        final Drawable drawable = mColoring.createContrastStateDrawable(fgColor, bgColor, target.getDrawable());
        // A null result keeps the view's current image.
        if (drawable != null) {
            target.setImageDrawable(drawable);
        }
    }
}
