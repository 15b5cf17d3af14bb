package com.lanvino.common.controller.settings.branding;

/** Whether a part of the user interface (EGuiElement) is shown. */
public enum EGuiVisibility {
    Enabled,
    Hidden
}
