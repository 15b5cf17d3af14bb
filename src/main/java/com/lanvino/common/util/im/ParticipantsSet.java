/*
 * Holds the participants of a conversation in a LinkedHashSet that keeps insertion order.
 * Participants are equal when their buddy keys are equal, so each key appears only once. A set is
 * parsed from its stored string (keys split by BuddyKeyUtils and then sorted), copied from other
 * participants, or filled through add, and getSerializedParticipantKeys turns it back into the
 * string that toString also returns. The display helpers list addresses, or nicknames cut off
 * after three names.
 */
package com.lanvino.common.util.im;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.im.BuddyKeyUtils;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The participants of a conversation or room, in insertion order without duplicates. It is stored
 * as the buddy keys joined by BuddyKeyUtils (sorted, "$" between keys).
 */
public class ParticipantsSet extends AbstractSet<Participant> {
    /**
     * How many names getShortParticipantList shows before the "+N" count.
     */
    private static final int SHORT_LIST_SIZE = 3;

    /**
     * AbstractSet builds contains and remove on iterator(), so they scan this set one by one, and
     * remove works through the LinkedHashSet iterator.
     */
    private final LinkedHashSet<Participant> mParticipants = new LinkedHashSet<>();

    public ParticipantsSet() {
    }

    /** Parses the stored form; blank parts are skipped, so "" gives an empty set. */
    public ParticipantsSet(@Nullable String serializedKeys) {
        if (serializedKeys != null) {
            // The keys are copied so that they can be sorted whatever collection comes back. A
            // parsed set is therefore in key order, whatever order was stored: keys b and a come
            // out as a, b.
            List<String> keys = new ArrayList<>(BuddyKeyUtils.getBuddyKeysFromString(serializedKeys));
            Collections.sort(keys);
            for (String key : keys) {
                // Whitespace-only keys are skipped, and a repeated key is kept once by the set.
                if (!key.trim().isEmpty()) {
                    mParticipants.add(new Participant(key));
                }
            }
        }
    }

    public ParticipantsSet(@NonNull Iterable<? extends Participant> participants) {
        for (Participant participant : participants) {
            // The given order is kept; a key already added is not added again.
            mParticipants.add(participant);
        }
    }

    @NonNull
    public List<Participant> getList() {
        // A copy, so changing the list does not change the set.
        return new ArrayList<>(mParticipants);
    }

    @NonNull
    public Set<String> getSetOfBuddyKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (Participant participant : mParticipants) {
            keys.add(participant.getKey());
        }
        return keys;
    }

    @Nullable
    public Participant getFirst() {
        Iterator<Participant> iterator = mParticipants.iterator();
        // Null for an empty set; otherwise the earliest added participant, which is the smallest
        // key for a parsed set.
        return iterator.hasNext() ? iterator.next() : null;
    }

    @Nullable
    public String getFirstParticipantKey() {
        Participant first = getFirst();
        return first != null ? first.getKey() : null;
    }

    @Override
    public int size() {
        return mParticipants.size();
    }

    @Override
    public boolean add(Participant participant) {
        // A null is refused with false instead of stored; a participant whose key is already
        // present also gives false.
        return participant != null && mParticipants.add(participant);
    }

    @Override
    public void clear() {
        mParticipants.clear();
    }

    public boolean containtsBuddyKey(@NonNull String buddyKey) {
        // Builds a throwaway Participant because equality compares only the key string, so this is
        // an exact, case-sensitive key match.
        return mParticipants.contains(new Participant(buddyKey));
    }

    public boolean containsRemoteAddress(@NonNull String remoteAddress) {
        for (Participant participant : mParticipants) {
            // Compares only the address part, ignoring case and account, so the same address under
            // two accounts matches either one.
            if (participant.getRemoteAddress().equalsIgnoreCase(remoteAddress)) {
                return true;
            }
        }
        return false;
    }

    /** A copy without the participants that are the local account itself. */
    @NonNull
    public ParticipantsSet removeSelf() {
        // Returns a new set in the same order and leaves this one unchanged.
        ParticipantsSet result = new ParticipantsSet();
        for (Participant participant : mParticipants) {
            if (!participant.isSelf()) {
                result.add(participant);
            }
        }
        return result;
    }

    @NonNull
    public String getSerializedParticipantKeys() {
        return BuddyKeyUtils.getStringFromBuddyKeys(getSetOfBuddyKeys());
    }

    /** The participants' addresses, comma separated. */
    @NonNull
    public String getParticipantsString() {
        StringBuilder builder = new StringBuilder();
        for (Participant participant : mParticipants) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(participant.getRemoteAddress());
        }
        return builder.toString();
    }

    @NonNull
    public String getShortParticipantList(@Nullable Context context) {
        List<String> names = new ArrayList<>();
        for (Participant participant : mParticipants) {
            names.add(Participant.getNickName(participant.getRemoteAddress()));
        }
        return getShortParticipantList(context, names);
    }

    /** The first three names, comma separated, and "+N" for the rest: "a, b, c +2". */
    @NonNull
    public static String getShortParticipantList(@Nullable Context context, @NonNull List<String> names) {
        List<String> shown = new ArrayList<>();
        for (String name : names) {
            // Null and blank names are dropped before counting, so they are neither shown nor
            // counted in "+N".
            if (name != null && !name.trim().isEmpty()) {
                shown.add(name);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < shown.size() && i < SHORT_LIST_SIZE; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(shown.get(i));
        }
        if (shown.size() > SHORT_LIST_SIZE) {
            // With five names a to e this gives "a, b, c +2"; with three or fewer there is no
            // suffix.
            builder.append(" +").append(shown.size() - SHORT_LIST_SIZE);
        }
        return builder.toString();
    }

    @NonNull
    @Override
    public Iterator<Participant> iterator() {
        return mParticipants.iterator();
    }

    @NonNull
    @Override
    public String toString() {
        // Logging or joining a set to a string shows its stored form, the serialized keys.
        return getSerializedParticipantKeys();
    }
}
