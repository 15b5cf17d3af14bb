/*
 * Colors the custom TabsLayout from fixed settings: the tab bar background, the normal icon color,
 * and the selection color for the active icon, the highlight and the selector line.
 */
package com.lanvino.common.uiframework.branding;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class TabsLayoutCustomizer extends AbstractCustomizer
{
    private static final String TAG = TabsLayoutCustomizer.class.getSimpleName();

    private ISettingsReader<ESetting> mSettings;

    public TabsLayoutCustomizer(@NonNull final ISettingsReader<ESetting> settings)
    {
        this.mSettings = settings;
    }

    @Override
    public void applyChanges()
    {
        // The instanceof test also covers a null target.
        if(!(mTarget instanceof TabsLayout)) {
            Log.e(TAG, "Target should be set prior to this call");
            return;
        }
        // ORing in 0xff000000 forces full opacity, so a selection color decoded as 0x3300AAFF
        // becomes 0xFF00AAFF. The highlight below uses the raw value, so only the highlight keeps
        // the setting's alpha.
        final int lineColor = 0x0ff000000 | Coloring.decodeColor(
                mSettings.getStr(ESetting.ColorSelection));
        final int unselectedColor = Coloring.decodeColor(
                mSettings.getStr(ESetting.ColorTabIcon));
        final int selectedColor = Coloring.decodeColor(
                mSettings.getStr(ESetting.ColorSelection));

        final TabsLayout target = (TabsLayout)mTarget;
        target.setBackgroundColor(Coloring.decodeColor(
                mSettings.getStr(ESetting.ColorTabBar)));
        target.setIconColorNormal(unselectedColor);
        target.setIconColorActive(lineColor);
        target.setIconHighlight(selectedColor);
        target.setSelectorLineColor(lineColor);
    }
}
