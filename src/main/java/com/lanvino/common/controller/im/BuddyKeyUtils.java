/*
 * Builds and parses string keys that identify an IM buddy per account, in the form
 * prefix|accountUserAtDomain|imAddress, where the prefix is SIP, XMPP or SmsApi. A key is built
 * either from a Buddy, by looking up its account through the shared graph, or from an explicit
 * account type and address. The parse helpers split on the pipe and read positions 0, 1 and 2.
 * Sets of keys are joined in sorted order with $ and split back into a set, so equal sets give
 * equal strings. A parsed key can also be turned into an XmppChatParticipantKey by resolving its
 * XMPP account by user@domain.
 */
package com.lanvino.common.controller.im;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Optional;
import com.lanvino.common.xmpp.BareJid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BuddyKeyUtils {
    private static final String TAG = "BuddyKeyUtils";

    /**
     * Account part used when a Buddy's account cannot be resolved, as in XMPP|NO_ACCOUNT_ID|addr.
     */
    public static final String NO_ACCOUNT = "NO_ACCOUNT_ID";

    public static final String SIP_PREFIX = "SIP";
    public static final String XMPP_PREFIX = "XMPP";
    public static final String SMSAPI_PREFIX = "SmsApi";
    public static final String SMALL_SEPARATOR = "|";
    /**
     * The regex forms are for String.split, since | and $ are regex metacharacters; the plain
     * forms are for building keys.
     */
    public static final String REGEX_SMALL_SEPARATOR = "\\|";
    public static final String BIG_SEPARATOR = "$";
    public static final String REGEX_BIG_SEPARATOR = "\\$";

    public static String getStringFromBuddyKeys( Set<String> keys ) {
        ArrayList<String> sortedKeys = new ArrayList<>( keys );
        // Sorting makes the result independent of set iteration order: {b, a} gives a$b, and an
        // empty set gives an empty string.
        Collections.sort( sortedKeys );
        StringBuilder stringBuilder = new StringBuilder();
        for ( int i = 0; i < sortedKeys.size(); i++ ) {
            stringBuilder.append( sortedKeys.get( i ) );
            if ( i < keys.size() - 1 ) {
                stringBuilder.append( BIG_SEPARATOR );
            }
        }
        return stringBuilder.toString();
    }

    public static Set<String> getBuddyKeysFromString( String keysString ) {
        // Reverses getStringFromBuddyKeys only while no key contains $, since a key containing $
        // would split into several entries.
        return new HashSet<>( Arrays.asList( keysString.split( REGEX_BIG_SEPARATOR ) ));
    }

    public static String getNewBuddyKey(Buddy buddy) {
        String accounId = NO_ACCOUNT;
        String prefix = "";

        if (buddy instanceof SipBuddy) {
            SipBuddy sipBuddy = (SipBuddy) buddy;
            // A SIP buddy is matched to an account by the server in its key, and only a registered
            // account counts; if none is registered, the key uses NO_ACCOUNT_ID.
            Optional<Account> accookunt = BriaGraph.INSTANCE.getSipBuddyAccounts().findRegisteredAccountForServer(sipBuddy.getKey().getServer());
            if (accookunt.getHasValue()) {
                accounId = ImpsUtils.removePortFromDomain(ImpsUtils.getUserAtDomainForAccount(accookunt.getValue()));
            }
            prefix = SIP_PREFIX;
        } else if (buddy instanceof XmppBuddy) {
            XmppBuddy xmppBuddy = (XmppBuddy)buddy;
            // An XMPP buddy carries its account identifier, so the account is looked up directly
            // by it.
            Account account = BriaGraph.INSTANCE.getAccounts().getAccount(xmppBuddy.getKey().getAccountIdentifier());
            if (account != null) {
                accounId = ImpsUtils.removePortFromDomain(ImpsUtils.getUserAtDomainForAccount(account));
            }
            prefix = XMPP_PREFIX;
        } else {
            CrashInDebug.with(TAG, "Unknown buddy: " + buddy );
        }

        // An unrecognised Buddy type still yields a key, with an empty prefix and NO_ACCOUNT_ID,
        // for example |NO_ACCOUNT_ID|addr.
        return prefix + SMALL_SEPARATOR + accounId + SMALL_SEPARATOR + buddy.getImAddress();
    }

    public static String getNewBuddyKey(EAccountType accountType, String accountUserAtDomain, @NonNull String imAddress) {
        String prefix = "";
        // Any account type other than these three leaves the prefix empty; the account part is
        // used as given, while the IM address goes through removePortFromDomain.
        switch (accountType) {
            case Sip:
                prefix = SIP_PREFIX;
                break;
            case Xmpp:
                prefix = XMPP_PREFIX;
                break;
            case SmsApi:
                prefix = SMSAPI_PREFIX;
                break;
        }
        return prefix + SMALL_SEPARATOR + accountUserAtDomain + SMALL_SEPARATOR + ImpsUtils.removePortFromDomain(imAddress);
    }

    public static String getAccountFromNewBuddyKey( String buddyKey ) {
        String[] split = buddyKey.split(REGEX_SMALL_SEPARATOR);
        String accountUserAtDomain = "";
        // A key with no separator returns an empty account rather than null.
        if (split.length > 1) {
            accountUserAtDomain = split[1];
        }

        return accountUserAtDomain;
    }

    @Nullable
    public static String getImAdressFromNewBuddyKey( String buddyKey ) {
        String[] split = buddyKey.split(REGEX_SMALL_SEPARATOR);
        // String.split drops trailing empty parts, so SIP|acct| yields two parts and this returns
        // null.
        if (split.length >= 3) {
            return split[2];
        }
        return null;
    }

    @Nullable
    public static EAccountType getAccountTypeFromBuddyKey( String buddyKey ) {
        String[] split = buddyKey.split(REGEX_SMALL_SEPARATOR);

        // A bare prefix with no separator returns null, and so does an unknown prefix.
        if (split.length > 1) {
            String prefix = split[0];
            switch (prefix) {
                case SIP_PREFIX:
                    return EAccountType.Sip;
                case XMPP_PREFIX:
                    return EAccountType.Xmpp;
                case SMSAPI_PREFIX:
                    return EAccountType.SmsApi;
            }
        }
        return null;
    }

    @Nullable
    public static XmppChatParticipantKey getXmppChatParticipantKeyFromBuddyKey( String buddyKey ) {
        if (TextUtils.isEmpty(buddyKey)) {
            return null;
        }
        String imAdress = BuddyKeyUtils.getImAdressFromNewBuddyKey(buddyKey);
        BareJid participantJid = BareJid.Companion.from(imAdress);
        if ( participantJid == null ) {
            return null;
        }

        String accountUserAtDomain = BuddyKeyUtils.getAccountFromNewBuddyKey( buddyKey );
        Account account = BriaGraph.INSTANCE.getAccounts().getAccount(AccountsFilter.USER_AT_DOMAIN(accountUserAtDomain, EAccountType.Xmpp));
        // Falls back to the identifier unknown when no XMPP account matches the user@domain, so a
        // participant key is still returned.
        final String accountIdentifier = account != null ? account.getIdentifier() : "unknown";
        return new XmppChatParticipantKey( accountIdentifier, participantJid );
    }
}
