package com.lanvino.common.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.Locale;

/** Helpers for SIP addresses: "sip:user@domain:port;params". */
public final class SipAddressUtils {

    private SipAddressUtils() {
    }

    /** "sip:alice@example.com" -> "alice@example.com"; also drops "sips:" and angle brackets. */
    @NonNull
    public static String unSipify(@Nullable String address) {
        if (address == null) {
            return "";
        }
        String a = address.trim();
        if (a.startsWith("<") && a.endsWith(">")) {
            a = a.substring(1, a.length() - 1);
        }
        String lower = a.toLowerCase(Locale.US);
        if (lower.startsWith("sips:")) {
            return a.substring(5);
        }
        if (lower.startsWith("sip:")) {
            return a.substring(4);
        }
        return a;
    }

    /** "alice@example.com" -> "sip:alice@example.com"; an address with a scheme stays. */
    @NonNull
    public static String sipify(@Nullable String address) {
        String a = address == null ? "" : address.trim();
        String lower = a.toLowerCase(Locale.US);
        if (lower.startsWith("sip:") || lower.startsWith("sips:")) {
            return a;
        }
        return "sip:" + a;
    }

    /** The user part: "sip:alice@example.com" -> "alice". */
    @NonNull
    public static String getUser(@Nullable String address) {
        return removeDomain(address);
    }

    /** Everything before the '@', without a scheme: "sip:alice@example.com" -> "alice". */
    @NonNull
    public static String removeDomain(@Nullable String address) {
        String a = unSipify(address);
        int at = a.indexOf('@');
        return at >= 0 ? a.substring(0, at) : a;
    }

    /** The host part with any port: "alice@example.com:5060;transport=tcp" -> "example.com:5060". */
    @NonNull
    public static String getDomain(@Nullable String address) {
        String a = unSipify(address);
        int at = a.indexOf('@');
        if (at < 0) {
            return "";
        }
        String domain = a.substring(at + 1);
        int semicolon = domain.indexOf(';');
        return semicolon >= 0 ? domain.substring(0, semicolon) : domain;
    }

    /** "example.com:5060" -> "example.com". */
    @NonNull
    public static String removePort(@Nullable String domain) {
        if (domain == null) {
            return "";
        }
        int colon = domain.lastIndexOf(':');
        return colon >= 0 ? domain.substring(0, colon) : domain;
    }

    /** "user@domain"; a user that already has a domain, or an empty domain, leaves user as it is. */
    @NonNull
    public static String getAddress(@Nullable String user, @Nullable String domain) {
        return getAddress(user, domain, false);
    }

    /** As getAddress(user, domain), with "sip:" in front when withScheme is set. */
    @NonNull
    public static String getAddress(@Nullable String user, @Nullable String domain, boolean withScheme) {
        String u = unSipify(user);
        String address = (u.contains("@") || TextUtils.isEmpty(domain)) ? u : u + "@" + domain;
        return withScheme ? sipify(address) : address;
    }

    /** The account's own address, "user@domain". */
    @NonNull
    public static String getAddress(@NonNull Account account) {
        return getAddress(account.getStr(EAccountSetting.UserName), account.getStr(EAccountSetting.Domain));
    }

    /** Same user at the same host (ports, schemes and case of the host aside). */
    public static boolean compare(@Nullable String a, @Nullable String b) {
        return compare(a, b, false);
    }

    /** As compare(a, b); with userOnly the domains are not compared. */
    public static boolean compare(@Nullable String a, @Nullable String b, boolean userOnly) {
        if (!TextUtils.equals(removeDomain(a), removeDomain(b))) {
            return false;
        }
        return userOnly || removePort(getDomain(a)).equalsIgnoreCase(removePort(getDomain(b)));
    }
}
