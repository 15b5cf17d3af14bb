package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

/**
 * Colours a ViewGroup's background from its key (the phone background when it has none). Inverse,
 * the brand colour is the background and the texts and images inside take its contrast.
 */
public class ViewGroupCustomizer extends AbstractCustomizer
{
    private static final String TAG = ViewGroupCustomizer.class.getSimpleName();

    private final Context mContext;
    private ISettingsReader<ESetting> mSettings;
    private Coloring mColoring;

    public ViewGroupCustomizer(@NonNull final Context context, @NonNull final ISettingsReader<ESetting> settings,
                               @NonNull final Coloring coloring)
    {
        mContext = context;
        mSettings = settings;
        mColoring = coloring;
    }

    @Override
    public void applyChanges()
    {
        if(!(mTarget instanceof ViewGroup)) {
            Log.e(TAG, "Target should be set prior to this call");
            return;
        }
        final ViewGroup target = (ViewGroup) mTarget;
        final ESetting backKey = mBackgroundColor != null ? mBackgroundColor
                : mIsInverse ? ESetting.ColorBrandDefault : ESetting.ColorPhoneBackground;
        final int bgColor = Coloring.decodeColor(mSettings.getStr(backKey));
        target.setBackgroundColor(bgColor);

        if (mIsInverse || mForegroundColor != null) {
            final int fgColor = mForegroundColor == null ?
                    Coloring.getContrastColor(bgColor) : Coloring.decodeColor(mSettings.getStr(mForegroundColor));
            colorChildren(target, fgColor);
        }
    }

    private void colorChildren(@NonNull ViewGroup group, int color)
    {
        for (int i = 0; i < group.getChildCount(); i++) {
            final View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof ImageView) {
                ((ImageView) child).setColorFilter(color);
            } else if (child instanceof ViewGroup) {
                colorChildren((ViewGroup) child, color);
            }
        }
    }
}
