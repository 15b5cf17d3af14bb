/*
 * Colors an IndexLettersView: the text takes the brand tint from BrandColors, and the background
 * is built from transparent and the brand default setting.
 */
package com.lanvino.common.uiframework.branding;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class IndexLettersCustomizer extends AbstractCustomizer
{
    private final String TAG = IndexLettersCustomizer.class.getSimpleName();

    private ISettingsReader<ESetting> mSettings;
    /**
     * This supplies the selected text color, instead of the settings reader.
     */
    private final BrandColors mBrandColors;

    public IndexLettersCustomizer(final ISettingsReader<ESetting> settings
            , final BrandColors brandColors)
    {
        this.mSettings = settings;
        this.mBrandColors = brandColors;
    }

    @Override
    public void applyChanges()
    {
        // The instanceof test also rejects a null target, so the cast below cannot fail; any other
        // view is logged and skipped.
        if(mTarget == null
                || !(mTarget instanceof IndexLettersView))
        {
            Log.e(TAG, "Target should be set prior to this call");
            return;
        }

        final IndexLettersView target = (IndexLettersView) mTarget;
        final int brandColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
        final int selectedTextColor = mBrandColors.getColorBrandTint();
        final int cellColor = Color.TRANSPARENT;
        // Unlike the other customizers, a missing background supplies an empty Rect rather than
        // null for the bounds.
        final Drawable drawable = Coloring.createBackgroundDrawable(
                cellColor, brandColor
                , mTarget.getBackground() != null ? mTarget.getBackground().getBounds() : new Rect());

        target.setTextColor(selectedTextColor);
        target.setBackground(drawable);
    }
}
