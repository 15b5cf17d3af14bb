package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

/**
 * Colours a Toolbar with the navigation bar colour (or its own background key), and its title and
 * icons with the contrast of that colour.
 */
public class ToolbarCustomizer extends AbstractCustomizer
{
    private static final String TAG = ToolbarCustomizer.class.getSimpleName();

    private final Context mContext;
    private ISettingsReader<ESetting> mSettings;
    private Coloring mColoring;

    public ToolbarCustomizer(@NonNull final Context context, @NonNull final ISettingsReader<ESetting> settings,
                             @NonNull final Coloring coloring)
    {
        mContext = context;
        mSettings = settings;
        mColoring = coloring;
    }

    @Override
    public void applyChanges()
    {
        if(!(mTarget instanceof Toolbar)) {
            Log.e(TAG, "Target should be set prior to this call");
            return;
        }
        final Toolbar toolbar = (Toolbar) mTarget;
        final int bgColor = Coloring.decodeColor(mSettings.getStr(
                mBackgroundColor == null ? ESetting.ColorNavBar : mBackgroundColor));
        final int fgColor = mForegroundColor == null || mIsInverse ?
                Coloring.getContrastColor(bgColor) : Coloring.decodeColor(mSettings.getStr(mForegroundColor));

        toolbar.setBackgroundColor(bgColor);
        toolbar.setTitleTextColor(fgColor);
        toolbar.setSubtitleTextColor(fgColor);
        final Drawable navigation = mColoring.createContrastStateDrawable(fgColor, bgColor, toolbar.getNavigationIcon());
        if (navigation != null) {
            toolbar.setNavigationIcon(navigation);
        }
        final Drawable overflow = mColoring.createContrastStateDrawable(fgColor, bgColor, toolbar.getOverflowIcon());
        if (overflow != null) {
            toolbar.setOverflowIcon(overflow);
        }
    }
}
