package com.lanvino.common.controller.accounts.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.xmpp.XmppAccountSdkObjects;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.XmppAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * One account: its settings (AccountData) and its registration. There is one Account object per
 * account for as long as it exists, so accounts compare by identity.
 */
public class Account {
    @NonNull
    private final AccountData mData;
    @NonNull
    private final AbstractRegistrationManager mRegistration;

    Account(@NonNull AccountData data, @NonNull AbstractRegistrationManager registration) {
        mData = data;
        mRegistration = registration;
    }

    @NonNull
    public AccountData getData() {
        return mData;
    }

    @NonNull
    AbstractRegistrationManager getRegistration() {
        return mRegistration;
    }

    public int getId() {
        return mData.getId();
    }

    @NonNull
    public EAccountType getType() {
        return mData.getType();
    }

    @NonNull
    public String getIdentifier() {
        return mData.getIdentifier();
    }

    /** The account's name (AccountName), unique among the accounts. */
    @NonNull
    public String getNickname() {
        return mData.getStr(EAccountSetting.AccountName);
    }

    public boolean isTemporary() {
        return mData.isTemporary();
    }

    public boolean isEnabled() {
        return mData.getBool(EAccountSetting.Enabled);
    }

    /** Enabled and registered. */
    public boolean isActive() {
        return isEnabled() && getState() == ERegistrationState.Registered;
    }

    /** This build has no tunnel transport, so no account registers through one. */
    public boolean isStrettoTunnelAccountEnabled() {
        return false;
    }

    @NonNull
    public ERegistrationState getState() {
        return mRegistration.getState();
    }

    @NonNull
    public String getStateString() {
        IAccountError error = getError();
        return error == null ? getState().name() : getState().name() + " (" + error.getCode() + " " + error.getDescription() + ")";
    }

    /** The error of the channel the account's state follows, or null. */
    @Nullable
    public IAccountError getError() {
        return mRegistration.getError();
    }

    /**
     * The errors of every channel. An account that is not active and whose channels report none
     * gets one error that tells its state.
     */
    @NonNull
    public List<IAccountError> getAllErrors() {
        List<IAccountError> errors = new ArrayList<>(mRegistration.getAllErrors());
        if (errors.isEmpty() && !isActive()) {
            String text = isEnabled() ? "Account is " + getState().name() : "Account is disabled";
            errors.add(new IAccountError() {
                @Override
                public int getCode() {
                    return -1;
                }

                @Override
                public String getDescription() {
                    return text;
                }
            });
        }
        return errors;
    }

    public boolean getBool(@NonNull EAccountSetting setting) {
        return mData.getBool(setting);
    }

    @NonNull
    public String getStr(@NonNull EAccountSetting setting) {
        return mData.getStr(setting);
    }

    public int getInt(@NonNull EAccountSetting setting) {
        return mData.getInt(setting);
    }

    @Nullable
    public <E extends Enum<E>> E getEnum(@NonNull EAccountSetting setting, @NonNull Class<E> enumClass) {
        return mData.getEnum(setting, enumClass);
    }

    /** UserName@Domain, as the account's settings hold them. */
    @NonNull
    public String getUserAtDomain() {
        return mData.getStr(EAccountSetting.UserName).trim() + "@" + mData.getStr(EAccountSetting.Domain).trim();
    }

    /** The SDK account of the SIP channel while it has one. */
    @Nullable
    public SipAccount getSdkSipAccount() {
        Object sdkAccount = mRegistration.getChannelData(ERegistrationChannel.Sip, ERegistrationChannelData.SdkAccount);
        return sdkAccount instanceof SipAccount ? (SipAccount) sdkAccount : null;
    }

    /** The SDK account of the XMPP channel while it has one. */
    @Nullable
    public XmppAccount getSdkXmppAccount() {
        Object sdkAccount = mRegistration.getChannelData(ERegistrationChannel.Xmpp, ERegistrationChannelData.SdkAccount);
        return sdkAccount instanceof XmppAccount ? (XmppAccount) sdkAccount : null;
    }

    @Nullable
    public XmppAccountSdkObjects getSdkXmppObjects() {
        Object objects = mRegistration.getChannelData(ERegistrationChannel.Xmpp, ERegistrationChannelData.XmppSdkObjects);
        return objects instanceof XmppAccountSdkObjects ? (XmppAccountSdkObjects) objects : null;
    }

    /** Whether the XMPP channel is registered, so roster and vCard requests can be sent. */
    public boolean canPerformXmppOperations() {
        return getState() == ERegistrationState.Registered && getSdkXmppObjects() != null;
    }

    @NonNull
    @Override
    public String toString() {
        return "Account{" + getId() + ", " + getType() + ", " + getNickname() + ", " + getState() + "}";
    }
}
