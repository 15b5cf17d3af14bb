/*
 * Styles a material TabLayout from fixed settings. The bar takes the aux nav bar color and
 * unselected text takes its contrast. Selected text, the indicator and selected icons take the
 * segment-control color, unselected icons take the filter-icon color, and each tab's background
 * takes the brand default.
 */
package com.lanvino.common.uiframework.branding;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;
import com.google.android.material.tabs.TabLayout;

public class TabLayoutCustomizer extends AbstractCustomizer
{
    private static final String TAG = TabLayoutCustomizer.class.getSimpleName();

    private ISettingsReader<ESetting> mSettings;

    public TabLayoutCustomizer(@NonNull final ISettingsReader<ESetting> settings)
    {
        this.mSettings = settings;
    }

    @Override
    public void applyChanges()
    {
        if(null == mTarget) {
            Log.e(TAG, "Target should be set prior to this call");
            return;
        }

        final int bgColor = Coloring.decodeColor(
                mSettings.getStr(ESetting.ColorAuxNavBar));
        final int fgUnselectedColor = Coloring.getContrastColor(bgColor);
        final int filterColor = Coloring.decodeColor(
                mSettings.getStr(ESetting.ColorFilterIcon));
        final int fgSelectedColor = Coloring.decodeColor(
                mSettings.getStr(ESetting.ColorSegControl));
        final int buttonColor = Coloring.decodeColor(
                mSettings.getStr(ESetting.ColorBrandDefault));

        final TabLayout tabLayout = (TabLayout)mTarget;

        tabLayout.setBackgroundColor(bgColor);
        tabLayout.setTabTextColors(fgUnselectedColor, fgSelectedColor);
        tabLayout.setSelectedTabIndicatorColor(fgSelectedColor);
        // set tabs background to look like buttons
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabStrip.getChildAt(i);
            // The new drawable keeps the old background's bounds, or null if the tab had no
            // background.
            Rect bounds = (tab.getBackground() != null)
                    ? tab.getBackground().getBounds()
                    : null;
            tab.setBackground(Coloring.createBackgroundDrawable(Color.TRANSPARENT,
                    buttonColor, bounds));
        }
        // ColorStateList uses the first matching entry, and the empty state set matches anything,
        // so the selected entry must come first or selected icons would get the filter color.
        int[][]  colorStates = new int[][]{
            new int[]{android.R.attr.state_selected},
            new int[]{}};
        int[] colors = new int[]{fgSelectedColor, filterColor};
        ColorStateList iconTint = new ColorStateList(colorStates, colors);
        // Only icons on tabs present now are tinted; tabs added later keep their own icons.
        for(int i=0;i<tabLayout.getTabCount();i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab != null) {
                Drawable iconDrawable = tab.getIcon();
                if(iconDrawable != null) {
                    // wrap prepares the drawable for tinting on older platforms, and the tint goes
                    // on the wrapped instance.
                    iconDrawable = DrawableCompat.wrap(iconDrawable);
                    DrawableCompat.setTintList(iconDrawable, iconTint);
                }
            }
        }

    }
}
