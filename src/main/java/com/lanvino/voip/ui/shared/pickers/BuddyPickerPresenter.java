/*
 * Drives a buddy picker: it supplies a filterable buddy list and a chips provider to the generic
 * advanced picker, and packs the chosen buddies into a Bundle. Buddy list, presence and network
 * changes lead either to a refilter or to events that carry a row index. The data provider is
 * created lazily and reused. Methods that need it call createDataProvider first, and the others do
 * nothing while it is null. Observers are attached on subscribe and detached on unsubscribe, and
 * participant limits are worked out from call parameters.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.buddy.BuddyAvailability;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyComparator;
import com.lanvino.common.controller.contacts.buddy.XmppBuddies;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.BuddyPickerChipsProvider;
import com.lanvino.common.uireusable.dataprovider.BuddyPickerProvider;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.Optional;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BuddyPickerPresenter extends AbstractAdvancedPickerPresenter<Buddy>
                                  implements Buddies.IObserver, INetworkObserver {
    /**
     * Cap that includes participants already present; see calculateParticipantLimit.
     */
    public static final int MAX_GROUP_CHAT_PARTICIPANTS = 10;

    /**
     * Set in onCreate; onSubscribe, onUnsubscribe and isNetworkAvailable read it, so onCreate must
     * run first.
     */
    private NetworkModule mNetworkModule;
    
    @Nullable
    private BuddyPickerProvider mDataProvider;

    private BuddyPickerChipsProvider mBuddyPickerChipsProvider;

    private Buddies getBuddies() {
        return BriaGraph.INSTANCE.getBuddies();
    }

    private XmppBuddies getXmppBuddies() {
        return BriaGraph.INSTANCE.getXmppBuddies();
    }

    private BuddyComparator getBuddyComparator() {
        return BriaGraph.INSTANCE.getBuddyComparator();
    }

    private ChatApi getChatApi() {
        return BriaGraph.INSTANCE.getChatApi();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
    }

    @Override
    @MainThread
    protected void onSubscribe() {
        super.onSubscribe();
        // Weak attachment; each observer is detached again in onUnsubscribe.
        getBuddies().getObservable().attachWeakObserver(this);
        mNetworkModule.attachWeakObserver(this);
    }

    @Override
    @MainThread
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        getBuddies().getObservable().detachObserver(this);
        mNetworkModule.detachObserver(this);
    }

    @Override
    protected IFilterableDataProvider<Buddy> createDataProvider() {
        // Built once and then reused, so availability, class and present-participant settings
        // persist across calls.
        if (mDataProvider == null) {
            mDataProvider = new BuddyPickerProvider(getBuddies(), getXmppBuddies(), getBuddyComparator());
        }
        return mDataProvider;
    }

    @Override
    public IChipsViewDataProvider<Buddy> getChipsDataProvider() {
        if (null == mBuddyPickerChipsProvider) {
            mBuddyPickerChipsProvider = new BuddyPickerChipsProvider(BriaGraph.INSTANCE.getBuddies());
        }
        return mBuddyPickerChipsProvider;
    }

    /**
     * Builds three parallel lists in the order of the input, so index i in each one describes the
     * same buddy.
     */
    @Override
    protected Object processDataInBackground(@NonNull List<Buddy> buddies) {
        List<String> buddyIds = new ArrayList<>();
        List<String> buddyImAddresses = new ArrayList<>();
        List<String> buddyNames = new ArrayList<>();
        for (Buddy buddy : buddies) {
            buddyIds.add(buddy.getUniqueIdentifier());
            buddyNames.add(buddy.getDisplayName());
            buddyImAddresses.add(buddy.getImAddress());
        }
        Bundle buddyData = new Bundle();
        buddyData.putStringArrayList("BUDDY_IDS", new ArrayList<>(buddyIds));
        buddyData.putStringArrayList("chosen_names", new ArrayList<>(buddyNames));
        buddyData.putStringArrayList("chosen_addresses", new ArrayList<>(buddyImAddresses));

        return buddyData;
    }

    /**
     * A picker whose provider has not been created yet counts as not group-chat capable.
     */
    boolean isGroupChatNotCapable() {
        return mDataProvider == null || mDataProvider.isGroupChatNotCapable();
    }

    void showAllBuddies() {
        if (mDataProvider != null) {
            mDataProvider.setAvailabilityQuery(BuddyAvailability.All);
            refilter();
        }
    }

    void showOnlineBuddies() {
        if (mDataProvider != null) {
            mDataProvider.setAvailabilityQuery(BuddyAvailability.Online);
            refilter();
        }
    }

    void removeAlreadyPresentBuddies(Bundle callParams) {
        List<String> alreadyPresentParticipants = callParams.getStringArrayList("present");
        // A missing or empty "present" list leaves the provider's keys as they were.
        if (mDataProvider != null && alreadyPresentParticipants != null && !alreadyPresentParticipants.isEmpty()) {
            mDataProvider.setAlreadyPresentParticipantKeys(alreadyPresentParticipants);
        }
    }

    /**
     * An explicit max_number_of_choices wins. Otherwise the cap is reduced by those already
     * present: with 3 present the limit is 10 - 3 = 7.
     */
    int calculateParticipantLimit(Bundle callParams) {
        if (callParams.containsKey("max_number_of_choices")) {
            return callParams.getInt("max_number_of_choices");
        }

        List<String> alreadyPresentParticipants = callParams.getStringArrayList("present");
        if (alreadyPresentParticipants != null) {
            return MAX_GROUP_CHAT_PARTICIPANTS - alreadyPresentParticipants.size();
        } else {
            return MAX_GROUP_CHAT_PARTICIPANTS;
        }
    }

    boolean isNetworkAvailable() {
        // Any connection type other than NONE counts as available.
        return mNetworkModule.getConnectionType() != INetworkObserver.ENetworkType.NONE;
    }

    @Override
    public void onBuddyListUpdated() {
        refilter();
    }

    @Override
    public void onBuddyRemoved(@NotNull Buddy buddy) {
        if (mDataProvider != null) {
            // One BUDDY_REMOVED event fires for each row index whose identifier matches, carrying
            // that index.
            for(int i = 0; i < mDataProvider.getItemsCount(); i++) {
                Buddy curBuddy = mDataProvider.getItemAt(i);
                if (Objects.equals(buddy.getUniqueIdentifier(), curBuddy.getUniqueIdentifier())) {
                    firePresenterEvent(BuddyPickerPresenterEvents.BUDDY_REMOVED,i);
                }
            }
        }
    }

    @Override
    public void onBuddyPresenceChanged(Buddy buddy) {
        if (mDataProvider != null) {
            // In Online mode a presence change can add or drop rows, so the whole list is
            // refiltered; otherwise the rows stay and only matching indexes are signalled.
            if(mDataProvider.getAvailabilityQuery() == BuddyAvailability.Online) {
                refilter();
            } else {
                for(int i = 0; i < mDataProvider.getItemsCount(); i++) {
                    Buddy curBuddy = mDataProvider.getItemAt(i);
                    if (Objects.equals(buddy.getUniqueIdentifier(), curBuddy.getUniqueIdentifier())) {
                        firePresenterEvent(BuddyPickerPresenterEvents.PRESENCE_CHANGED,i);
                    }
                }
            }
        }
    }

    @Override
    public void onNetworkConnected(@NotNull INetworkObserver.ENetworkType type, @NotNull INetworkObserver.EMobileType mobileType) {
        refilter();
    }

    @Override
    public void onNetworkDisconnected() {
        // The list is refiltered and the view is then told the connection was lost.
        refilter();
        firePresenterEvent(BuddyPickerPresenterEvents.NETWORK_CONNECTION_LOST);
    }

    public enum BuddyPickerPresenterEvents implements IPresenterEventTypeEnum {
        NETWORK_CONNECTION_LOST,
        PRESENCE_CHANGED,
        SUBMIT,
        BUDDY_REMOVED
    }

    void setBuddyClassFilter(Optional<Class<? extends Buddy>> buddyClassFilter) {
        // Ensures the provider exists, so the next line never sees null.
        createDataProvider();
        mDataProvider.setBuddyClass(buddyClassFilter);
    }

    public void setFirstSelectedBuddy(Buddy buddy) {
        // If the first buddy cannot take part in a group chat, the picker submits at once; a null
        // buddy, or a capable one, is handed to the provider as the first selection.
        if(buddy != null && !getChatApi().isGroupChatCapable(BuddyKeyUtils.getNewBuddyKey(buddy))) {
            firePresenterEvent(BuddyPickerPresenterEvents.SUBMIT);
        } else {
            createDataProvider();
            mDataProvider.setFirstSelectedBuddy(buddy);
        }
    }

}
