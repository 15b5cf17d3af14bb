/*
 * Lists the settings of one account, each bound at construction to a SettingType that getType()
 * returns, so a caller knows which typed getter of ISettingsReader fits it. Lookups such as
 * EAccountSetting.valueOf in AccountTemplatesProvider go by exact constant name. Renaming a
 * constant therefore makes any template using the old key throw, and that whole template is then
 * skipped.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.core.types.SettingType;

/**
 * Settings of one account, kept in the account's data and in account templates.
 * Each constant carries its value type; the default values live in assets/settings_defaults.json.
 */
public enum EAccountSetting {
    AccountName(SettingType.STR),
    AlwaysOfferVideo(SettingType.BOOL),
    /**
     * The three password settings, BwPassword, Password and RemoteSyncPassword, are typed ESTR
     * instead of STR.
     */
    BwPassword(SettingType.ESTR),
    BwUserName(SettingType.STR),
    /**
     * LIST settings are read through getList, which returns a new list on each call, so edits to
     * that list take effect only once they are written back with set().
     */
    CertPublicKeysAccepted(SettingType.LIST),
    CertPublicKeysRequired(SettingType.LIST),
    Disable3gCallAcc(SettingType.BOOL),
    DisplayName(SettingType.STR),
    Domain(SettingType.STR),
    Enabled(SettingType.BOOL),
    GenbandCCCD(SettingType.BOOL),
    Hardwired(SettingType.BOOL),
    IpVersionTypeMobile(SettingType.INT),
    IpVersionTypeWifi(SettingType.INT),
    IsIMPresence(SettingType.BOOL),
    IsSMS(SettingType.BOOL),
    MwiSubscription(SettingType.BOOL),
    MwiWaitingMsg(SettingType.STR),
    /**
     * The only ENUM setting here; it is read through getEnum, which gives null when the stored
     * name is empty or matches no constant.
     */
    NatTraversalStrategy(SettingType.ENUM),
    NewVMCount(SettingType.INT),
    OutProxy(SettingType.STR),
    Password(SettingType.ESTR),
    ProvisioningDialPlan(SettingType.STR),
    PushAccountUUID(SettingType.STR),
    RemoteSyncEnabled(SettingType.BOOL),
    RemoteSyncPassword(SettingType.ESTR),
    RemoteSyncServer(SettingType.STR),
    RemoteSyncSupported(SettingType.BOOL),
    SavedVMCount(SettingType.INT),
    ServingClusterUrl(SettingType.STR),
    SplitSMS(SettingType.BOOL),
    UseIceMobile(SettingType.BOOL),
    UseIceWifi(SettingType.BOOL),
    UsePushNotifications(SettingType.BOOL),
    UseStunMobile(SettingType.BOOL),
    UseStunWifi(SettingType.BOOL),
    UseTurnMobile(SettingType.BOOL),
    UseTurnWifi(SettingType.BOOL),
    UserName(SettingType.STR),
    VMNumber(SettingType.STR),
    VerifyTlsCert(SettingType.BOOL),
    VideoEnabled(SettingType.BOOL),
    XmppKeepAliveUsePing(SettingType.BOOL),
    XmppKeepalive(SettingType.INT),
    XmppPriority(SettingType.INT),
    XmppResource(SettingType.STR);

    /**
     * Final and set once per constant, so a setting's type cannot change while the application
     * runs.
     */
    private final SettingType mType;

    EAccountSetting(SettingType type) {
        mType = type;
    }

    public SettingType getType() {
        return mType;
    }
}
