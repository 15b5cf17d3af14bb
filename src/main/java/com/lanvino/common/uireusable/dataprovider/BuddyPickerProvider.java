package com.lanvino.common.uireusable.dataprovider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.buddy.BuddyAvailabilityKt;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyComparator;
import com.lanvino.common.controller.contacts.buddy.XmppBuddies;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.util.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The buddies offered by the buddy picker, sorted, filtered by availability, by buddy class and
 * by the query (names and IM address), leaving out the participants already present. Once a first
 * buddy is chosen (a chat grows into a group chat), only the other XMPP buddies of its account are
 * offered, since a group chat stays on one XMPP account.
 */
public class BuddyPickerProvider extends AbstractFilterableListDataProvider<Buddy> {

    private final Buddies mBuddies;
    private final XmppBuddies mXmppBuddies;
    private final BuddyComparator mBuddyComparator;

    @NonNull
    private volatile BuddyAvailability mAvailabilityQuery = BuddyAvailability.All;
    @NonNull
    private volatile Set<String> mAlreadyPresentParticipantKeys = Collections.emptySet();
    @NonNull
    private volatile Optional<Class<? extends Buddy>> mBuddyClass = Optional.missing();
    @Nullable
    private volatile Buddy mFirstSelectedBuddy;

    public BuddyPickerProvider(@NonNull Buddies buddies, @NonNull XmppBuddies xmppBuddies,
                               @NonNull BuddyComparator buddyComparator) {
        mBuddies = buddies;
        mXmppBuddies = xmppBuddies;
        mBuddyComparator = buddyComparator;
    }

    @NonNull
    public BuddyAvailability getAvailabilityQuery() {
        return mAvailabilityQuery;
    }

    /**
     * Takes effect at the next filtering.
     */
    public void setAvailabilityQuery(@NonNull BuddyAvailability availabilityQuery) {
        mAvailabilityQuery = availabilityQuery;
    }

    public void setAlreadyPresentParticipantKeys(@NonNull List<String> keys) {
        Set<String> set = new HashSet<>();
        for (String key : keys) {
            set.add(key.toLowerCase());
        }
        mAlreadyPresentParticipantKeys = set;
        refilter();
    }

    /**
     * Offers only buddies of the class, or of any class when it is missing.
     */
    public void setBuddyClass(@NonNull Optional<Class<? extends Buddy>> buddyClass) {
        mBuddyClass = buddyClass;
        refilter();
    }

    public void setFirstSelectedBuddy(@Nullable Buddy buddy) {
        mFirstSelectedBuddy = buddy;
        refilter();
    }

    /**
     * Group chats run over XMPP: the picker cannot start one when its class filter leaves out
     * XMPP buddies.
     */
    public boolean isGroupChatNotCapable() {
        Optional<Class<? extends Buddy>> buddyClass = mBuddyClass;
        return buddyClass.getHasValue() && !buddyClass.getValue().isAssignableFrom(XmppBuddy.class);
    }

    @Override
    protected List<Buddy> provideFullDataSet() {
        Buddy first = mFirstSelectedBuddy;
        List<Buddy> candidates = new ArrayList<>();
        if (first instanceof XmppBuddy) {
            String account = ((XmppBuddy) first).getKey().getAccountIdentifier();
            for (XmppBuddy buddy : mXmppBuddies.getAllBuddies()) {
                if (account.equals(buddy.getKey().getAccountIdentifier())
                        && !first.getUniqueIdentifier().equalsIgnoreCase(buddy.getUniqueIdentifier())) {
                    candidates.add(buddy);
                }
            }
        } else {
            candidates.addAll(mBuddies.getAllBuddies());
        }

        Optional<Class<? extends Buddy>> buddyClass = mBuddyClass;
        BuddyAvailability availability = mAvailabilityQuery;
        Set<String> present = mAlreadyPresentParticipantKeys;
        List<Buddy> result = new ArrayList<>();
        for (Buddy buddy : candidates) {
            if (buddyClass.getHasValue() && !buddyClass.getValue().isInstance(buddy)) {
                continue;
            }
            if (!BuddyAvailabilityKt.accept(availability, buddy)) {
                continue;
            }
            String key = buddy.getUniqueIdentifier();
            if (key != null && present.contains(key.toLowerCase())) {
                continue;
            }
            result.add(buddy);
        }
        Collections.sort(result, mBuddyComparator);
        return result;
    }

    @Override
    protected List<Buddy> provideFilteredDataSet(List<Buddy> fullDataSet, String query) {
        FilterQueryMatcher matcher = new FilterQueryMatcher(query);
        List<Buddy> result = new ArrayList<>();
        for (Buddy buddy : fullDataSet) {
            if (matcher.isMatch(nonNull(buddy.getDisplayName()), nonNull(buddy.getFirstName()),
                    nonNull(buddy.getLastName()), nonNull(buddy.getImAddress()))) {
                result.add(buddy);
            }
        }
        return result;
    }

    static String nonNull(@Nullable String s) {
        return s == null ? "" : s;
    }
}
