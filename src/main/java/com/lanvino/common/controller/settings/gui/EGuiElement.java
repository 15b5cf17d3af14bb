package com.lanvino.common.controller.settings.gui;

import androidx.annotation.Nullable;

/**
 * Parts of the user interface whose visibility the branding can set (ESetting.GuiVisibilities).
 * Names are the keys used in that setting.
 */
public enum EGuiElement {
    Accounts,
    AdvancedSettingsGlobalScreen,
    BroadworksAccount,
    BroadworksAnywhere,
    BroadworksCallForwardAlways,
    BroadworksCallForwardBusy,
    BroadworksCallForwardNoAnswer,
    BroadworksDoNotDisturb,
    BroadworksEnterpriseCalls,
    BroadworksGlobalScreen,
    BroadworksRemoteOffice,
    BroadworksSimultaneousRing,
    CallControlTransfer,
    Help,
    PremiumFeatures,
    ProvServerUrl,
    UserPrefsScreen,
    WizardCheckBox,
    WizardLeftButton,
    chat,
    ims_accounts,
    sip_accounts,
    ProvRegisterAcct,
    ForgotUsername,
    ForgotPassword,
    ProvRememberMe,
    ProvPasswordEye,
    ProvSkipButton;

    /** The element of that name, or null. */
    @Nullable
    public static EGuiElement getValue(@Nullable String name) {
        for (EGuiElement e : values()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
