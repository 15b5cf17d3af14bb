package com.lanvino.common.controller.accounts.core.filters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.XmppAccount;

import java.util.Locale;

/**
 * The named account filters. "Enabled" is the account's Enabled setting; "active" is enabled and
 * registered. Addresses are compared without case and without a port after the domain.
 */
public final class AccountsFilter {
    private AccountsFilter() {
    }

    public static final IAccountsFilter ALL = account -> true;

    public static final IAccountsFilter SIP = account -> account.getType() == EAccountType.Sip;

    public static final IAccountsFilter XMPP = account -> account.getType() == EAccountType.Xmpp;

    public static final IAccountsFilter ENABLED_SIP = account -> account.getType() == EAccountType.Sip && account.isEnabled();

    public static final IAccountsFilter ENABLED_XMPP = account -> account.getType() == EAccountType.Xmpp && account.isEnabled();

    public static final IAccountsFilter ACTIVE_SIP = account -> account.getType() == EAccountType.Sip && account.isActive();

    public static final IAccountsFilter ACTIVE_XMPP = account -> account.getType() == EAccountType.Xmpp && account.isActive();

    /** Active accounts that carry instant messages: XMPP, and SIP with IM and presence on. */
    public static final IAccountsFilter ACTIVE_IM = account -> account.isActive()
            && (account.getType() == EAccountType.Xmpp
            || (account.getType() == EAccountType.Sip && account.getBool(EAccountSetting.IsIMPresence)));

    public static final IAccountsFilter ACTIVE_IM_NO_HARDWIRED = account -> ACTIVE_IM.pass(account)
            && !account.getBool(EAccountSetting.Hardwired);

    /** Active SIP and SMS-API accounts with SMS on. */
    public static final IAccountsFilter ACTIVE_SMS = account -> account.isActive()
            && (account.getType() == EAccountType.Sip || account.getType() == EAccountType.SmsApi)
            && account.getBool(EAccountSetting.IsSMS);

    /** Enabled SIP accounts reached through push notifications whose registration has not failed. */
    public static final IAccountsFilter SIP_ACTIVE_PUSH = account -> account.getType() == EAccountType.Sip
            && account.isEnabled() && account.getBool(EAccountSetting.UsePushNotifications)
            && account.getState() != ERegistrationState.RegistrationFailed;

    /** Enabled SIP accounts reached through push notifications whose registration failed. */
    public static final IAccountsFilter SIP_FAILED_PUSH = account -> account.getType() == EAccountType.Sip
            && account.isEnabled() && account.getBool(EAccountSetting.UsePushNotifications)
            && account.getState() == ERegistrationState.RegistrationFailed;

    /** Enabled accounts of the type with this user@domain; a null type matches none. */
    @NonNull
    public static IAccountsFilter USER_AT_DOMAIN(@Nullable String userAtDomain, @Nullable EAccountType type) {
        IAccountsFilter all = ALL_USER_AT_DOMAIN(userAtDomain, type);
        return account -> account.isEnabled() && all.pass(account);
    }

    /** Accounts of the type with this user@domain, enabled or not. */
    @NonNull
    public static IAccountsFilter ALL_USER_AT_DOMAIN(@Nullable String userAtDomain, @Nullable EAccountType type) {
        String wanted = normalize(userAtDomain);
        return account -> account.getType() == type && !wanted.isEmpty()
                && wanted.equals(normalize(account.getUserAtDomain()));
    }

    /** Enabled accounts of the type with this user name and domain. */
    @NonNull
    public static IAccountsFilter USER_AND_DOMAIN(@Nullable String userName, @Nullable String domain, @Nullable EAccountType type) {
        return USER_AT_DOMAIN(userName + "@" + domain, type);
    }

    /** Accounts of any type in this domain. */
    @NonNull
    public static IAccountsFilter DOMAIN(@Nullable String domain) {
        String wanted = normalizeDomain(domain);
        return account -> !wanted.isEmpty() && wanted.equals(normalizeDomain(account.getStr(EAccountSetting.Domain)));
    }

    /** The account whose SDK XMPP account this is. */
    @NonNull
    public static IAccountsFilter FROM_SDK_XMPP_ACCOUNT(@Nullable XmppAccount sdkAccount) {
        return account -> sdkAccount != null && account.getSdkXmppAccount() == sdkAccount;
    }

    /** The account whose SDK SIP account this is. */
    @NonNull
    public static IAccountsFilter FROM_SDK_SIP_ACCOUNT(@Nullable SipAccount sdkAccount) {
        return account -> sdkAccount != null && account.getSdkSipAccount() == sdkAccount;
    }

    /** "Ann@Example.com:5060" gives "ann@example.com". */
    @NonNull
    private static String normalize(@Nullable String userAtDomain) {
        if (userAtDomain == null) {
            return "";
        }
        String s = userAtDomain.trim();
        int at = s.lastIndexOf('@');
        return at < 0 ? s.toLowerCase(Locale.ROOT) : s.substring(0, at + 1).toLowerCase(Locale.ROOT) + normalizeDomain(s.substring(at + 1));
    }

    @NonNull
    private static String normalizeDomain(@Nullable String domain) {
        if (domain == null) {
            return "";
        }
        String d = domain.trim().toLowerCase(Locale.ROOT);
        int colon = d.lastIndexOf(':');
        return colon > 0 ? d.substring(0, colon) : d;
    }
}
