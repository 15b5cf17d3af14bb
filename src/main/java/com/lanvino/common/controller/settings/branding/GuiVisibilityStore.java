/*
 * Reads each GUI element's visibility from the GuiVisibilities map setting and treats any element
 * missing from it as Enabled.
 */
package com.lanvino.common.controller.settings.branding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.Map;

/** The visibility of each EGuiElement, from ESetting.GuiVisibilities. Unlisted elements are shown. */
public class GuiVisibilityStore {
    private final ISettingsReader<ESetting> mSettings;

    public GuiVisibilityStore(@NonNull ISettingsReader<ESetting> settings) {
        mSettings = settings;
    }

    @NonNull
    public Map<EGuiElement, EGuiVisibility> getGuiVisibilities() {
        // Read from the settings on every call; nothing is cached here, so the result follows the
        // current values.
        return mSettings.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
    }

    @NonNull
    public EGuiVisibility getGuiVisibility(@Nullable EGuiElement element) {
        // A null element, or one absent from the map, reads as Enabled, e.g. an empty map shows
        // everything.
        EGuiVisibility visibility = element == null ? null : getGuiVisibilities().get(element);
        return visibility == null ? EGuiVisibility.Enabled : visibility;
    }
}
