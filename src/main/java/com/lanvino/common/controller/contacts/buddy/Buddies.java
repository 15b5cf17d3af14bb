package com.lanvino.common.controller.contacts.buddy;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole buddy list: the XMPP buddies of every XMPP account and the SIP buddies made from the
 * phone's contacts, with their presence. Changes from either side are passed on to one set of
 * observers.
 */
public class Buddies {

    private static final String TAG = "Buddies";

    public interface IObserver {
        void onBuddyListUpdated();

        void onBuddyPresenceChanged(@NonNull Buddy buddy);

        void onBuddyRemoved(@NonNull Buddy buddy);
    }

    private final XmppBuddies mXmppBuddies;
    private final SipBuddies mSipBuddies;
    private final SyncObservableDelegate<IObserver> mObservable = new SyncObservableDelegate<>();

    private final XmppBuddies.IObserver mXmppObserver = new XmppBuddies.IObserver() {
        @Override
        public void onBuddyListUpdated() {
            mObservable.notifyObservers(IObserver::onBuddyListUpdated);
        }

        @Override
        public void onBuddyPresenceChanged(@NonNull XmppBuddy buddy) {
            mObservable.notifyObservers(o -> o.onBuddyPresenceChanged(buddy));
        }

        @Override
        public void onBuddyRemoved(@NonNull XmppBuddy buddy) {
            mObservable.notifyObservers(o -> o.onBuddyRemoved(buddy));
        }
    };

    private final SipBuddies.IObserver mSipObserver = new SipBuddies.IObserver() {
        @Override
        public void onBuddyListUpdated() {
            mObservable.notifyObservers(IObserver::onBuddyListUpdated);
        }

        @Override
        public void onBuddyPresenceChanged(@NonNull SipBuddy buddy) {
            mObservable.notifyObservers(o -> o.onBuddyPresenceChanged(buddy));
        }

        @Override
        public void onBuddyRemoved(@NonNull SipBuddy buddy) {
            mObservable.notifyObservers(o -> o.onBuddyRemoved(buddy));
        }
    };

    public Buddies(@NonNull XmppBuddies xmppBuddies, @NonNull SipBuddies sipBuddies) {
        mXmppBuddies = xmppBuddies;
        mSipBuddies = sipBuddies;
        // Held in fields, so the weak attachments last as long as this object.
        mXmppBuddies.getObservable().attachWeakObserver(mXmppObserver);
        mSipBuddies.getObservable().attachWeakObserver(mSipObserver);
    }

    public void shutdown() {
        mXmppBuddies.getObservable().detachObserver(mXmppObserver);
        mSipBuddies.getObservable().detachObserver(mSipObserver);
    }

    @NonNull
    public IObservable<IObserver> getObservable() {
        return mObservable;
    }

    /** XMPP buddies first, then SIP buddies; a new list each call. */
    @NonNull
    public List<Buddy> getAllBuddies() {
        List<Buddy> all = new ArrayList<>(mXmppBuddies.getAllBuddies());
        all.addAll(mSipBuddies.getAllBuddies());
        return all;
    }

    /** The buddy whose buddy key (see BuddyKeyUtils.getNewBuddyKey) is the one given, or null. */
    @Nullable
    public Buddy getBuddyByNewKey(@Nullable String newBuddyKey) {
        if (TextUtils.isEmpty(newBuddyKey)) {
            return null;
        }
        if (BuddyKeyUtils.getAccountTypeFromBuddyKey(newBuddyKey) == EAccountType.Xmpp) {
            XmppChatParticipantKey key = BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(newBuddyKey);
            if (key != null) {
                Buddy buddy = mXmppBuddies.getBuddy(key);
                if (buddy != null) {
                    return buddy;
                }
            }
        }
        for (Buddy buddy : getAllBuddies()) {
            if (newBuddyKey.equalsIgnoreCase(buddy.getUniqueIdentifier())) {
                return buddy;
            }
        }
        return null;
    }

    /** Removes an XMPP buddy from its roster, or a SIP buddy from the watched contacts. */
    public void removeBuddy(@NonNull Buddy buddy) {
        if (buddy instanceof XmppBuddy) {
            mXmppBuddies.removeBuddy((XmppBuddy) buddy);
        } else if (buddy instanceof SipBuddy) {
            mSipBuddies.removeBuddy((SipBuddy) buddy);
        } else {
            CrashInDebug.with(TAG, "Unknown buddy: " + buddy);
        }
    }
}
