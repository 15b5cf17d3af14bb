package com.lanvino.common.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/** Checks and clean-ups of what users and other apps give as numbers and addresses. */
public final class Validator {

    private static final Pattern NUMERIC = Pattern.compile("\\+?[0-9]+");
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9*#]+");
    private static final Pattern USER_NAME = Pattern.compile("[A-Za-z0-9._~!$&'()*+,;=%-]+(@[A-Za-z0-9.-]+(:[0-9]+)?)?");

    private Validator() {
    }

    /** Digits with an optional leading '+'. */
    public static boolean isNumeric(@Nullable String text) {
        return text != null && NUMERIC.matcher(text).matches();
    }

    /** The number without separators: "+1 (555) 010-0199" -> "+15550100199"; null stays null. */
    public static String getSanitizedPhoneNumber(@Nullable String number) {
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '+' || c == '*' || c == '#' || c == '@' || c == '.' || c == ':' || c == '_') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static boolean isValidPhoneNumber(@Nullable String number) {
        String sanitized = getSanitizedPhoneNumber(number);
        return !TextUtils.isEmpty(sanitized) && PHONE_NUMBER.matcher(sanitized).matches();
    }

    /** A SIP user, optionally with a domain: "alice", "alice@example.com". */
    public static boolean isValidUserName(@Nullable String name) {
        return name != null && USER_NAME.matcher(SipAddressUtils.unSipify(name)).matches();
    }

    /** A caller who withheld its identity: "anonymous@anonymous.invalid" and the like. */
    public static boolean isAnonymousAddress(@Nullable String address) {
        if (address == null) {
            return false;
        }
        String user = SipAddressUtils.removeDomain(address).toLowerCase(Locale.US);
        String domain = SipAddressUtils.getDomain(address).toLowerCase(Locale.US);
        return user.equals("anonymous") || domain.equals("anonymous.invalid");
    }

    /** The address without scheme, angle brackets, parameters and headers. */
    @NonNull
    public static String cleanSipUri(@Nullable String uri) {
        String address = SipAddressUtils.unSipify(uri);
        int cut = address.length();
        for (char c : new char[]{';', '?', '>'}) {
            int i = address.indexOf(c);
            if (i >= 0 && i < cut) {
                cut = i;
            }
        }
        return address.substring(0, cut).trim();
    }

    /** A call request is valid when its action and its URI scheme are both among the accepted ones. */
    public static boolean isValidCallUriScheme(@Nullable String action, @Nullable String scheme,
                                               @NonNull Collection<String> actions, @NonNull Collection<String> schemes) {
        if (action == null || scheme == null) {
            return false;
        }
        return actions.contains(action) && schemes.contains(scheme.toLowerCase(Locale.US));
    }

    /** North American numbers shown as "(555) 010-0199" or "+1 (555) 010-0199"; others unchanged. */
    @NonNull
    public static String getMetaswitchFormattedNumber(@NonNull String number) {
        String digits = number.startsWith("+1") ? number.substring(2) : number.startsWith("1") && number.length() == 11 ? number.substring(1) : number;
        if (digits.length() != 10 || !isNumeric(digits)) {
            return number;
        }
        String formatted = "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
        return number.startsWith("+1") ? "+1 " + formatted : formatted;
    }
}
